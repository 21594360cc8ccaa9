/*
 * Shows the device contacts in a list, narrows the list as the user searches, and returns the
 * tapped contact's name and number. onCreate loads all contacts from ContactDB and binds them.
 * search replaces both the list and the adapter, and the click handler reads from that current
 * list, so positions match what is on screen. The choice goes back both as an activity result and
 * as a broadcast limited to this package.
 */
package com.dorvanor.tang.set.source;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvanor.Contact;
import com.dorvanor.R;
import com.dorvanor.adapter.ListItemAdapter;
import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.tang.set.Util;
import com.dorvanor.ui.SearchText2;
import com.dorvanor.utils.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActConectPeople extends Activity {
    private SearchText2 search_text;
    private ListItemAdapter adapter;
    private ListView listView;
    private List<Contact> list_all;
    /**
     * Starts as the same object as list_all; search swaps in a filtered copy or restores list_all.
     */
    private List<Contact> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.select_contacts_list);
        listView = (ListView) findViewById(R.id.contactsList);
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setDividerHeight(1);

        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        // The contact list is element 2 of the array from getAllOb, cast unchecked.
        list_all = (List<Contact>) ContactDB.Instance().getAllOb()[2];
        list = list_all;

        // finish does not end onCreate, so the setup below still runs on the empty list.
        if (list.size() == 0) {
            Toast.makeText(this, "对不起,你的通讯录没有联系人", Toast.LENGTH_SHORT).show();
            ActConectPeople.this.finish();
        }

        for (Contact c : list) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", c.name);
            map.put("num", c.num);
            listItem.add(map);
        }
        search_text = (SearchText2) findViewById(R.id.contacts_list_search_text);
        // Passes this activity to the search box.
        search_text.setFragment(this);
        adapter = new ListItemAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads from the current filtered list, which matches the adapter search last set.
                Contact contact = list.get(position);
                // Only dashes are removed, so "+86-138-0000-0000" becomes "+8613800000000" and
                // then "13800000000" below; spaces stay.
                String number = contact.num.replace("-","");
                String name = contact.getName();

                // The empty-number check sits only in the else branch, so a number starting with
                // "+86" is never checked.
                if(number.startsWith("+86")){
                    number = number.substring(3,number.length());
                }else if (Util.isNull(number)) {
                    Toast.makeText(ActConectPeople.this, "抱歉！系统未读取到该联系人电话！",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent("SettingRecomm_ACTION");
                intent.setPackage(getPackageName()); // 联系人只广播给本应用
                intent.putExtra("name",name);
                intent.putExtra("number",number);
                intent.putExtra("resultCode", 2);
                intent.putExtra("requestCode", 0);
                // The result code 10001 goes to a caller that started this activity for a result;
                // the same intent is also broadcast below.
                ActConectPeople.this.setResult(10001,intent);
                ActConectPeople.this.sendBroadcast(intent);
                ActConectPeople.this.finish();
            }
        });
    }

    /**
     * Synchronized so two calls do not interleave their rebuilding of list and adapter.
     */
    public synchronized void search(String content) {
        Log2.e("ecall",content);
        if (list_all.size() == 0) {
            return;
        }
        list = new ArrayList<Contact>();
        // A match is a case-sensitive substring of either name or number; for example "13" matches
        // any number containing 13. Empty or null input (per Util.isNull) restores the full list.
        if (!Util.isNull(content)) {
            for (Contact ct : list_all) {
                if (ct.name.indexOf(content) > -1) {
                    if (!list.contains(ct)) {
                        list.add(ct);
                    }
                } else if (ct.num.indexOf(content) > -1) {
                    if (!list.contains(ct)) {
                        list.add(ct);
                    }
                }
            }
        } else {
            list = list_all;
        }
        // A new adapter is made on every search rather than updating the old one.
        adapter = new ListItemAdapter(this, list);
        listView.setAdapter(adapter);
    }
}
