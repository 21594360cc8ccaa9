/*
 * Shows a form for editing one contact's name and number, and can delete that contact after the
 * user confirms. onCreateView reads a serialized Contact from the arguments and refreshes it
 * through the content resolver. initView then fills the two fields and attaches watchers that
 * enable the ok button only while the field just edited is non-empty. On ok, getNewContact builds
 * a copy with the edited name and number, a worker thread writes it through ContactDB, and the
 * fragment pops itself off the back stack. Deleting removes the contact from ContactDB and from
 * the system raw contacts that share its ID.
 */
package com.dorvanor;

import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.utils.ButtonListener;
import com.dorvanor.utils.DialogNotification;
import com.dorvanor.utils.Log2;

public class EditContactFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "EditContactFragment" ;
	private EditText firstName, number;
	private ImageView delete;
	private TextView ok;
	private View view;
	/**
	 * contact is the loaded original and newContact is the edited copy built on ok; the update
	 * calls receive both of them.
	 */
	private Contact contact,newContact;
	/**
	 * Parsed from the contact's ID string in onCreateView; it becomes the selection argument when
	 * raw contacts are deleted.
	 */
	private int  contactID;
	private String newSipOrNumberToAdd;
	private TextView btn_delete;
	private Context context;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// initView reads this contact's name and number, so the arguments must carry a "Contact"
		// entry.
		contact = null; 
		if (getArguments() != null) {
			if (getArguments().getSerializable("Contact") != null) {
				contact = (Contact) getArguments().getSerializable("Contact");			
				// The ID must be an integer string, or parseInt throws NumberFormatException.
				contactID = Integer.parseInt(contact.getID());
				contact.refresh(getActivity().getContentResolver());			
			}		
			if (getArguments().getString("NewSipAdress") != null) {
				newSipOrNumberToAdd = getArguments().getString("NewSipAdress");
				Log2.i(TAG, newSipOrNumberToAdd);	
			}
		}

		view = inflater.inflate(R.layout.edit_contact, container, false);

		initView();
		return view;
	}


	private void initView(){

		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		ok = (TextView) view.findViewById(R.id.ok);
		ok.setOnClickListener(this);
		firstName = (EditText) view.findViewById(R.id.contactFirstName);
		firstName.setText(contact.getName());
		// Each watcher checks only its own field, so ok follows whichever field changed last:
		// clearing the name disables ok, then typing one digit in the number enables it again.
		firstName.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				if(firstName.getText().length() > 0){
					ok.setEnabled(true);
				}else{
					ok.setEnabled(false);
				}
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		number = (EditText) view.findViewById(R.id.numordelete);
		number.setText(contact.num);
		number.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				if(number.getText().length() > 0){
					ok.setEnabled(true);
				}else{
					ok.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		delete = (ImageView) view.findViewById(R.id.delete);
		delete.setOnClickListener(this);
		btn_delete = (TextView) view.findViewById(R.id.contact_delete_button);
		btn_delete.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			newContact = getNewContact();
			// Both trimmed values are checked again because the watchers can leave ok enabled with
			// the other field empty or holding only spaces; a name of "  " trims to "" and shows
			// the toast without saving.
			if(newContact.num == null || newContact.num.isEmpty() || newContact.name == null || newContact.name.isEmpty()){
				Toast.makeText(getActivity(), "号码或者名字为空了", Toast.LENGTH_SHORT).show();
				Log2.i(TAG,"号码或者名字为空了");
				break;
			}else{
				try {
					new Thread(new Runnable() {					
						@Override
						public void run() {
							// updateContact runs only if updateContact2 returns true, and both run
							// off the UI thread.
							if (ContactDB.Instance().updateContact2(contact, newContact))
								ContactDB.Instance().updateContact(contact, newContact);
						}
					}).start();
				} catch (Exception e) {
					Log2.i(TAG, "修改联系人异常");
				}	
				// The pop happens right away, so the update may still be running after the screen
				// has closed.
				getFragmentManager().popBackStackImmediate();
				break;
			}
		case R.id.delete :
			// Only the number field is cleared; its watcher then disables ok.
			number.setText("");
			break;
		case R.id.cancel :
			getFragmentManager().popBackStackImmediate();
			break;
		case R.id.contact_delete_button :
			// The dialog is kept in a field so that both callbacks can dismiss it.
			dialog = new DialogNotification(getActivity(), "提示", "确定删除该联系人？");
			dialog.setButtonListener(new ButtonListener() {
				@Override
				public void onClickConfirm() {
					if (deleteExistingContact()) {
						Toast.makeText(getActivity(), "删除成功!", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), "删除失败!", Toast.LENGTH_SHORT).show();
					}
					// The contact list is shown again whether the delete succeeded or failed.
					LinphoneActivity.instance().displayContacts(false);
					dialog.dismiss();
				}   
				@Override
				public void onClickCancel() {
					dialog.dismiss();			
				}
			});
			dialog.show();
		default:
			break;
		}
	}

	/**
	 * Takes the trimmed name and number from the fields and copies every other field from the
	 * original; numerosOrAddresses is assigned by reference, so both contacts share the same
	 * object.
	 */
	private Contact getNewContact() {

		Contact mContact = new Contact();
		mContact.id = contact.id;
		mContact.name = firstName.getText().toString().trim();		
		mContact.num = number.getText().toString().trim();

		mContact.photo = contact.photo;
		mContact.photoUri = contact.photoUri;
		mContact.numerosOrAddresses = contact.numerosOrAddresses;
		mContact.friend = contact.friend;

		mContact.sort_key = contact.sort_key;
		return mContact;
		
	}

	/**
	 * Returns true unless a step throws. It removes the contact from ContactDB first, then deletes
	 * every RawContacts row whose CONTACT_ID matches. A delete that matches zero rows still counts
	 * as success.
	 */
	private boolean deleteExistingContact() {
		boolean result = true ;
		final String[] selectionArgs = {String.valueOf(contactID)};
		try {
			ContactDB.Instance().removeContact(contact);	
			context.getContentResolver().delete(
					ContactsContract.RawContacts.CONTENT_URI,
					ContactsContract.RawContacts.CONTACT_ID + " = ?",
					selectionArgs);
		} catch (Exception e) {
			Log2.i(TAG, "删除联系人异常");
			e.printStackTrace();
			result = false;
		}	
		return result;
	}
	private DialogNotification dialog;
}
