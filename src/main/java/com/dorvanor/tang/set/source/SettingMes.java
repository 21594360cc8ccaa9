/*
 * Shows a help-center expandable list of titles and their contents. Entries are cached in
 * preferences `"test1"` as `group0…`/`child0…` with the count under `group_lenth`. `onCreateView`
 * shows the cached entries at once and starts a background fetch. On `err_code` 0 the fetch
 * rewrites the cache and posts `CHANGE`, so the handler rebuilds the adapter on the UI thread. The
 * back label returns to the settings fragment.
 */
package com.dorvanor.tang.set.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorvanor.FragmentsAvailable;
import com.dorvanor.LinphoneActivity;
import com.dorvanor.R;
import com.dorvanor.adapter.MyAdapter;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.JsonParser;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.UserConfig;

import java.util.Map;

public class SettingMes extends Fragment implements ExpandableListView.OnGroupClickListener {
	private View view;
	private SharedPreferences myShared;
	private SharedPreferences.Editor editor;
	private String text = "";
	private String[] group;
	private String[] child;
	private ExpandableListView help_center;
	private LayoutInflater mInflater;
	private Handler mHandler;
	protected static final int CHANGE = 0;
	private TextView help_back;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		view = inflater.inflate(R.layout.zc_dialog_help_1, container, false);
		help_back = (TextView) view.findViewById(R.id.help_back);
		help_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps back to the settings screen through the activity's shared instance.
				LinphoneActivity.instance().changeCurrentFragment(
						FragmentsAvailable.SETTINGS, null);
			}
		});
		myShared = getActivity().getSharedPreferences("test1",
				Context.MODE_PRIVATE);
		editor = myShared.edit();
		//value的值存放在文件夹sharepreference中，通过editor类来完成对文件中值的读写；
		initHandler(); // 先有 mHandler，帮助信息的线程才能发消息
		getHelpInformationTask();
		// The handler and `init()` both run on the UI thread, so a `CHANGE` posted by the fetch is
		// handled only after `onCreateView` returns and `help_center` is set.
		init();
		return view;

	}

	public void initHandler() {

		// Bound to the UI thread's looper, so `setAdapter` runs there even though the message
		// comes from the fetch thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == CHANGE) {
					setAdapter();
				}
				super.handleMessage(msg);
			}
		};

	}

	public void init() {

		help_center = (ExpandableListView) view.findViewById(R.id.help_center);
		// A null indicator removes the default expand arrow from group rows.
		help_center.setGroupIndicator(null);
		help_center.setOnGroupClickListener(this);
		setAdapter();

	}

	public void setAdapter() {

		// A count of 0, as on first launch, leaves the list without an adapter. A missing entry
		// key reads as "00".
		int group_lenth = myShared.getInt("group_lenth", 0);
		child = new String[group_lenth];
		group = new String[group_lenth];
		if (group_lenth > 0) {
			for (int i = 0; i < group_lenth; i++) {
				child[i] = myShared.getString("child" + i, "00");
				group[i] = myShared.getString("group" + i, "00");
			}

			MyAdapter adapter = new MyAdapter(child, group, mInflater);
			help_center.setAdapter(adapter);
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {

		// Returning false lets the list do its own expand and collapse.
		return false;
	}

	public void getHelpInformationTask() {
		Runnable myrunnable = new Runnable() {

			@Override
			public void run() {

				HttpUtils http = new HttpUtils();

				UserConfig config = UserConfig.getInstance();
				String keys[] = { "phone", "code" };
				String values[] = { config.phone,
						MD5.toMD5(config.phone + "CODE_SALT_PLACEHOLDER") };
				String re = http.getJson(
						"http://biz.api.example/expapi.php",
						keys, values, 1);

				Map<Object, Object> result = new JsonParser()
						.parserHelpCenter(re);
				if (result != null) {
					int msg = (Integer) result.get("err_code");
					if (msg == 0) {
						// `content` must have at least as many entries as `title`, since both are
						// read at each title index.
						group = (String[]) result.get("title");
						child = (String[]) result.get("content");
						// Three titles, for example, write `group0`-`group2` and
						// `child0`-`child2`. Entries left over from a longer earlier list stay
						// stored, but the new count stops them from being read.
						for (int i = 0; i < group.length; i++) {
							editor.putString("child" + i, child[i]);
							editor.putString("group" + i, group[i]);
							editor.commit();
						}
						// The count is written after the entries it covers.
						editor.putInt("group_lenth", group.length);
						editor.commit();
						Message message = mHandler.obtainMessage(CHANGE);
						mHandler.sendMessage(message);
					}
					if (msg == 1) {
						String s = (String) result.get("data");
					}
				}
			}
		};

		Thread mytd = new Thread(myrunnable);
		mytd.start();
	}
}
