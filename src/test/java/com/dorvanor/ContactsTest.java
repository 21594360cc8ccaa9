/*
 * Robolectric tests that insert contacts into the contacts provider with add, reload ContactDB
 * from it, and check the contacts tab's list, the edit and delete screens, the contact picker
 * opened from the settings recommend dialog, ImageUtils and ContactManager. ContactDB is reached
 * through one shared instance, so reload empties it with setAllNull before loading and Jobs.quiet
 * runs after each test. main registers a new number on every call through the static user counter.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.tang.db.ImageUtils;
import com.dorvanor.tang.set.source.ActConectPeople;
import com.dorvanor.utils.ContactManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * After every test the same Jobs.quiet wait that load uses is run.
	 */
	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	private final ContentResolver resolver = Jobs.app().getContentResolver();

	/**
	 * Inserts an empty raw contact, then a name row and a phone row tied to it, and returns the
	 * raw id. v is reused: the new MIMETYPE replaces the old, and since
	 * StructuredName.DISPLAY_NAME and Phone.NUMBER are both the data1 column, the number replaces
	 * the name while RAW_CONTACT_ID carries over.
	 */
	private long add(String name, String num) {
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
		v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, num);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
		return raw;
	}

	/** Reloads the phone's contacts as the program does (setAllNull, then setContact as App starts it); a load
	 * still under way when setAllNull comes makes the next setContact only clear (ContactDB's retake). */
	private static void load() throws Exception {
		Jobs.quiet(); // the start's own load is over
		reload();
	}

	private static void reload() {
		ContactDB db = ContactDB.Instance();
		db.setAllNull();
		db.setContact(0, 50);
	}

	/** what a contacts provider row holds for contact id: name and number, or null */
	private String stored(long id) {
		// Reads the phone row's display_name and number by contact_id; a null result is how the
		// delete test sees the contact gone.
		Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "display_name", Phone.NUMBER },
				"contact_id = ? AND mimetype = ?", new String[] { "" + id, Phone.CONTENT_ITEM_TYPE }, null);
		String s = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
		c.close();
		return s;
	}

	/**
	 * Each main call registers a different number: the first is 139111700 followed by 10, the next
	 * by 11.
	 */
	private static int user = 0;

	private static LinphoneActivity main() {
		Jobs.registered("139111700" + (10 + user++), "123456");
		return Robolectric.buildActivity(LinphoneActivity.class).setup().get();
	}

	private static Fragment shown(LinphoneActivity a) {
		// Idling runs the main looper's queued work, such as a pending fragment transaction,
		// before the container is read.
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** the visible texts of each row of the list */
	private static List<String> rows(ListView list) {
		// Builds a fresh view per adapter position with getView(i, null, list) rather than reading
		// laid-out children, so every row counts even off screen.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
		return rows;
	}

	/**
	 * Depth first: a view that is not VISIBLE adds nothing along with its children, and each
	 * TextView adds its text plus a space, which rows then trims.
	 */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static ListView contactsTab(final LinphoneActivity a) throws Exception {
		a.findViewById(R.id.contacts).performClick();
		assertTrue(shown(a) instanceof ContactsFragment);
		return (ListView) a.findViewById(R.id.contactsList);
	}

	@Test
	public void loadsThePhonesContactsAndListsThemByLetter() throws Exception {
		LinphoneActivity a = main();
		// Emptying ContactDB first lets the noContact view be checked before any contact exists.
		ContactDB.Instance().setAllNull();
		final ListView list = contactsTab(a);
		assertTrue(a.findViewById(R.id.noContact).isShown());
		add("张三", "13800000001");
		add("bob", "13800000002");
		add("Alice", "13800000003");
		add("8号", "13800000004");
		add("赵四", "13800000005");
		add("+加", "13800000006");
		Jobs.quiet();
		// The reload runs on its own thread, so the test polls the adapter until all six rows are
		// there.
		new Thread() {
			public void run() {
				reload();
			}
		}.start();
		Jobs.until("contacts listed", () -> list.getAdapter().getCount() == 6);
		// A letter shows only on the first row of its group: the digit-led and +-led names share
		// #, and two names share Z.
		assertEquals(List.of("# 8号 13800000004", "+加 13800000006", "A Alice 13800000003", "B bob 13800000002",
				"Z 张三 13800000001", "赵四 13800000005"), rows(list));
		assertFalse(a.findViewById(R.id.noContact).isShown());
	}

	@Test
	public void loadingPagesThroughEveryContact() throws Exception {
		// 160 is not a multiple of the 50 passed to setContact (3 × 50 + 10); equal list and set
		// sizes mean no entry is repeated.
		for (int i = 0; i < 160; i++)
			add("c" + (1000 + i), "138" + (10000000 + i));
		load();
		List<?> all = (List<?>) ContactDB.Instance().getAllOb()[2];
		assertEquals(160, all.size());
		assertEquals(160, new HashSet<Object>(all).size());
	}

	/** contacts added (each on its own thread, as insertContact does) while another thread pages the phone's in */
	@Test
	public void contactsAddedWhileTheLoadPagesThroughAreAllKept() throws Exception {
		for (int i = 0; i < 300; i++)
			add("c" + (1000 + i), "138" + (10000000 + i));
		Jobs.quiet();
		ContactDB.Instance().setAllNull();
		new Thread() {
			public void run() {
				ContactDB.Instance().setContact(0, 50);
			}
		}.start();
		// 300 provider contacts plus 1000 inserted must give 1300 distinct entries, so neither the
		// load nor the inserts may lose or repeat any.
		for (int i = 0; i < 1000; i++) {
			Contact c = new Contact();
			c.name = "n" + i;
			c.num = "139" + (10000000 + i);
			c.sort_key = "N";
			ContactDB.Instance().insertContact(c);
		}
		Jobs.quiet();
		List<?> all = (List<?>) ContactDB.Instance().getAllOb()[2];
		assertEquals(1300, all.size());
		assertEquals(1300, new HashSet<Object>(all).size());
		ContactDB.Instance().setAllNull(); // the list outlives the test
	}

	/**
	 * Native graphics mode draws real pixels, so sameAs compares actual bitmap content.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageUtilsWritesTheTextOnACopyOfThePicture() {
		Bitmap picture = BitmapFactory.decodeResource(Jobs.app().getResources(), R.drawable.contacts_logo1);
		// A copy taken before the call is the reference for both checks: the returned bitmap
		// differs from it and the passed picture still equals it.
		Bitmap before = picture.copy(picture.getConfig(), false);
		Bitmap written = ImageUtils.getBitmap(picture, "8", 10, 30);
		assertFalse(written.sameAs(before));
		assertTrue(picture.sameAs(before));
	}

	private EditText field(LinphoneActivity a, int id) {
		return (EditText) a.findViewById(id);
	}

	private static void openFirst(LinphoneActivity a, ListView list) throws Exception {
		// performItemClick needs a laid-out child view, so the test waits until the list has one.
		Jobs.until("contact listed", () -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(shown(a) instanceof EditContactFragment);
	}

	@Test
	public void editSavesTheNewNameAndNumber() throws Exception {
		long id = add("王五", "13800000011");
		load();
		LinphoneActivity a = main();
		ListView list = contactsTab(a);
		openFirst(a, list);
		assertEquals("王五", field(a, R.id.contactFirstName).getText().toString());
		assertEquals("13800000011", field(a, R.id.numordelete).getText().toString());
		field(a, R.id.contactFirstName).setText("Lily");
		field(a, R.id.numordelete).setText("13900000012");
		a.findViewById(R.id.ok).performClick();
		assertTrue(shown(a) instanceof ContactsFragment);
		final ListView back = (ListView) a.findViewById(R.id.contactsList);
		// The list and the provider are both checked, so the edit must reach the phone's contacts,
		// not just the list.
		Jobs.until("new name listed", () -> rows(back).equals(List.of("L Lily 13900000012")));
		assertEquals("Lily 13900000012", stored(id));
	}

	@Test
	public void editRefusesEmptyFieldsClearsTheNumberAndCancels() throws Exception {
		long id = add("王五", "13800000011");
		load();
		LinphoneActivity a = main();
		openFirst(a, contactsTab(a));
		// A name of only spaces is refused like an empty one.
		field(a, R.id.contactFirstName).setText("  ");
		a.findViewById(R.id.ok).performClick();
		assertEquals("号码或者名字为空了", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.delete).performClick();
		assertEquals("", field(a, R.id.numordelete).getText().toString());
		field(a, R.id.contactFirstName).setText("王六");
		// Resetting toasts makes the next assertion see a toast from this click rather than the
		// earlier one.
		ShadowToast.reset();
		a.findViewById(R.id.ok).performClick();
		assertEquals("号码或者名字为空了", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(a) instanceof EditContactFragment);
		a.findViewById(R.id.cancel).performClick();
		assertTrue(shown(a) instanceof ContactsFragment);
		Jobs.settle(200);
		assertEquals(List.of("W 王五 13800000011"), rows((ListView) a.findViewById(R.id.contactsList)));
		assertEquals("王五 13800000011", stored(id));
	}

	private static Dialog askDelete(LinphoneActivity a) {
		a.findViewById(R.id.contact_delete_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("确定删除该联系人？", ((TextView) d.findViewById(R.id.dialog_tv_content)).getText().toString());
		return d;
	}

	@Test
	public void deleteRemovesTheContactAfterConfirming() throws Exception {
		long gone = add("Ann", "13800000021");
		long kept = add("Ben", "13800000022");
		load();
		LinphoneActivity a = main();
		openFirst(a, contactsTab(a));
		Dialog d = askDelete(a);
		// These are the ids DialogNotification's onClick dispatches on; cancel must only close the
		// dialog and keep the edit screen.
		d.findViewById(R.id.retakepwd_btn_cancel).performClick();
		assertFalse(d.isShowing());
		assertTrue(shown(a) instanceof EditContactFragment);
		d = askDelete(a);
		d.findViewById(R.id.dialog_btn_confirm).performClick();
		assertFalse(d.isShowing());
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, stored(gone)); // deleted when the success shows
		assertTrue(shown(a) instanceof ContactsFragment);
		final ListView list = (ListView) a.findViewById(R.id.contactsList);
		Jobs.until("contact gone", () -> rows(list).equals(List.of("B Ben 13800000022")) && stored(gone) == null);
		assertEquals("Ben 13800000022", stored(kept));
	}

	/**
	 * The recommend dialog, kept so the picked number can later be read from its phone field.
	 */
	private Dialog recomm;

	private ActConectPeople openPicker(LinphoneActivity a) {
		a.changeCurrentFragment(FragmentsAvailable.SETTINGS, null);
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.setting_tuijian).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		recomm = ShadowDialog.getLatestDialog();
		recomm.findViewById(R.id.recommand_btn_friend).performClick();
		// Runs 300 ms of posted main-looper work before the started activity is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// peekNextStartedActivityForResult leaves the request queued, so the test can later hand
		// the result back against it.
		Intent started = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(ActConectPeople.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ActConectPeople.class, started).setup().get();
	}

	@Test
	public void pickerSearchesAndReturnsTheTappedNumber() throws Exception {
		add("张三", "+86138-0000-0031");
		add("李四", "13800000032");
		add("Tom", "13900000033");
		load();
		LinphoneActivity a = main();
		ActConectPeople p = openPicker(a);
		ListView list = (ListView) p.findViewById(R.id.contactsList);
		// Picker rows have no letter headers; the search then filters by number (139 leaves one
		// row) and by name.
		assertEquals(List.of("李四 13800000032", "Tom 13900000033", "张三 +86138-0000-0031"), rows(list));
		EditText search = (EditText) p.findViewById(R.id.contacts_list_search_text);
		search.setText("139");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Tom 13900000033"), rows(list));
		search.setText("张");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("张三 +86138-0000-0031"), rows(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(p.isFinishing());
		Intent result = shadowOf(p).getResultIntent();
		assertEquals("张三", result.getStringExtra("name"));
		// Delivers the picker's result to the main activity for the request it started, as the
		// framework would on return.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(p).getResultCode(), result);
		shadowOf(Looper.getMainLooper()).idle();
		// The number reaches the dialog without the +86 prefix or dashes: +86138-0000-0031 becomes
		// 13800000031.
		assertEquals("13800000031", ((EditText) recomm.findViewById(R.id.recommand_et_phone)).getText().toString());
	}

	@Test
	public void pickerWithNoContactsSaysSoAndCloses() throws Exception {
		load();
		ActConectPeople p = openPicker(main());
		assertEquals("对不起,你的通讯录没有联系人", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
	}

	@Test
	public void contactManagerListsEachContactWithItsNumber() throws Exception {
		long zhang = add("张三", "13800000041");
		long bob = add("bob", "13800000042");
		ContactManager m = ContactManager.getInstance(Jobs.app());
		List<String> want = List.of(zhang + " 张三 13800000041", bob + " bob 13800000042");
		// Calling twice checks that a second call returns the same list, not one grown or emptied
		// by the first.
		for (int call = 0; call < 2; call++) {
			List<String> got = new ArrayList<String>();
			// Each entry is expected as the id add returned, then the contact's text form, name
			// and number.
			for (Contact c : m.getALLContacts())
				got.add(c.id + " " + c);
			assertEquals(want, got);
		}
	}
}
