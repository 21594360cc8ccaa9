/*
 * Lists contacts grouped by first letter, using three parallel results from ContactDB.getAllOb:
 * the sort keys, a map from each group letter to the position of its first row, and the contacts.
 * While its view exists, the fragment is registered with ContactDB, which calls changeData on
 * updates; that reloads all three results on the main thread and redraws the list. Tapping a row
 * opens the edit page with that Contact.
 */
package com.dorvanor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvanor.tang.db.Common;
import com.dorvanor.tang.db.ContactDB;

import java.util.List;
import java.util.Map;

/**
 * 联系人列表，按首字母分组，每组第一行上方显示字母
 */
public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView contactsList;
	private TextView noContact;
	private ContactsAdapter adapter;
	private List<String> keys;
	private Map<String, Integer> index;
	private List<Contact> contacts;
	/**
	 * Bound to the main looper, so changeData can be called from any thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts_list, container, false);
		contactsList = (ListView) view.findViewById(R.id.contactsList);
		noContact = (TextView) view.findViewById(R.id.noContact);
		adapter = new ContactsAdapter();
		// Data loads before the adapter is attached, because getCount reads contacts, which is
		// null until loadData runs.
		loadData();
		contactsList.setAdapter(adapter);
		contactsList.setOnItemClickListener(this);
		ContactDB.Instance().setContactsFragment(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Unregistering here stops ContactDB from posting reloads into a view that no longer
		// exists.
		ContactDB.Instance().setContactsFragment(null);
		super.onDestroyView();
	}

	/**
	 * ContactDB 的数据变了（常在工作线程里调用）
	 */
	public void changeData() {
		// loadData touches views, so the work is posted to the main thread instead of running on
		// the caller's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loadData();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void loadData() {
		// Index 0 holds sort keys parallel to contacts, index 1 maps a group letter to its first
		// position, and index 2 holds the contacts. keys needs at least as many entries as
		// contacts, because getView reads both at the same position.
		Object[] ob = ContactDB.Instance().getAllOb();
		keys = (List<String>) ob[0];
		index = (Map<String, Integer>) ob[1];
		contacts = (List<Contact>) ob[2];
		// The list and the empty hint are shown alternately, never both.
		noContact.setVisibility(contacts.size() == 0 ? View.VISIBLE : View.GONE);
		contactsList.setVisibility(contacts.size() == 0 ? View.GONE : View.VISIBLE);
	}

	// the letter Common.getContactAbc files a sort key under
	private String letterOf(String key) {
		// "@" and any key matching Common.reg_num fall into the "#" group; anything else is
		// upper-cased, so "b" becomes "B".
		if ("@".equals(key) || key.matches(Common.reg_num)) {
			return "#";
		}
		return key.toUpperCase();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle extras = new Bundle();
		// Passed as a Serializable, so transient fields such as photo don't reach the edit page.
		extras.putSerializable("Contact", contacts.get(position));
		LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.EDIT_CONTACT, extras);
	}

	class ContactsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.contact_cell, parent, false);
			}
			Contact contact = contacts.get(position);
			String letter = letterOf(keys.get(position));
			TextView separator = (TextView) convertView.findViewById(R.id.separator);
			separator.setText(letter);
			// The header shows only on the first row of its group. With index {"A"→0}, rows 0 and
			// 1 keyed "a" show "A" on row 0 only. Integer.valueOf(position).equals avoids unboxing
			// a null when a letter has no map entry.
			separator.setVisibility(Integer.valueOf(position).equals(index.get(letter)) ? View.VISIBLE : View.GONE);
			((TextView) convertView.findViewById(R.id.contact_name)).setText(contact.name);
			((TextView) convertView.findViewById(R.id.contact_num)).setText(contact.num);
			return convertView;
		}
	}
}
