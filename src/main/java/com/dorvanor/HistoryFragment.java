/*
 * Shows the call history as a swipeable list of contact rows. onCreateView loads logs from
 * CallsLogUtils into showAllLogs, while showLogs holds the rows the adapter actually draws.
 * changeData reloads and re-filters by the stored type through setShowLog, which either reuses the
 * full list or builds a filtered copy with setData. Swiping a row deletes that number's logs from
 * CallsLogDB, tapping a row asks before dialing, and tapping the row's icon opens the detail
 * fragment with that row's logs.
 */
package com.dorvanor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.tang.db.CallsLogDB;
import com.dorvanor.tang.db.CallsLogUtils;
import com.dorvanor.tang.db.ContactBean;
import com.dorvanor.tang.db.MyCallsLog;
import com.dorvanor.ui.SwipeMenu;
import com.dorvanor.ui.SwipeMenuCreator;
import com.dorvanor.ui.SwipeMenuItem;
import com.dorvanor.ui.SwipeMenuListView;
import com.dorvanor.utils.ButtonListener;
import com.dorvanor.utils.DialogNotification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	private LayoutInflater mInflater;
	private SwipeMenuListView historyList;
	private CallHistoryAdapter adapter;
	private CallsLogDB mCallsLogDB;
	/**
	 * Logs as last loaded from CallsLogUtils; every filter reads from this list.
	 */
	private LinkedList<ContactBean> showAllLogs;
	/**
	 * Rows currently drawn by the adapter; every click handler indexes into this list by position.
	 */
	private LinkedList<ContactBean> showLogs;
	private DialogNotification dialog;
	//0是全部，其余按通话类型筛选
	private int type=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater=inflater;
		View view= inflater.inflate(R.layout.history, container, false);
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().changeHistory(this);
		}
		adapter=new CallHistoryAdapter();
		mCallsLogDB=new CallsLogDB(getActivity());
		showAllLogs = CallsLogUtils.instance().getCallsLogs();
		// showLogs starts as the same list object as showAllLogs, so removals made through
		// showLogs while type is 0 also change showAllLogs.
		showLogs = showAllLogs;
		type = 0;
		historyList = (SwipeMenuListView)view.findViewById(R.id.historyList);
		historyList.setAdapter(adapter);
		historyList.setOnItemClickListener(this);
		initListView();
		return view;
	}

	private void initListView() {
		try {
			SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem normalSwipeItem = new SwipeMenuItem(getActivity());
					normalSwipeItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
					normalSwipeItem.setWidth(dp2px(90));
					normalSwipeItem.setTitle("Open");
					normalSwipeItem.setTitleSize(18);
					normalSwipeItem.setTitleColor(Color.WHITE);

					SwipeMenuItem deleteSwipeItem = new SwipeMenuItem(getActivity());
					deleteSwipeItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
					deleteSwipeItem.setWidth(dp2px(90));
					deleteSwipeItem.setIcon(R.drawable.ic_delete);
					// The menu holds a single delete item, so the click listener below ignores
					// index.
					menu.addMenuItem(deleteSwipeItem);
				}
			};
			historyList.setMenuCreator(swipeMenuCreator);
			historyList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public void onMenuItemClick(int position, SwipeMenu menu, int index) {
					ContactBean mContactBean = showLogs.get(position);
					// Deletes every stored log for this number. The row is removed and the list
					// redrawn only when the database reports success, so a failed delete leaves
					// the row visible.
					final boolean isdelete = mCallsLogDB.deleteNumAll(mContactBean.contactNumber);
					if (isdelete){
						showLogs.remove(position);
						adapter.notifyDataSetChanged();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void changeData() {
		// Reloads the logs and reapplies the current filter, so a refresh keeps the chosen type.
		showAllLogs = CallsLogUtils.instance().getCallsLogs();
		setShowLog(type);
	}

	/**
	 * Hides the list when showLogs is empty and returns true; otherwise shows it and returns
	 * false.
	 */
	private boolean hideHistoryListAndDisplayMessageIfEmpty(){
		if (showLogs.size() == 0) {
			historyList.setVisibility(View.GONE);
			return true;
		}else{
			historyList.setVisibility(View.VISIBLE);
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is refreshed only when there is something to show.
		if (!hideHistoryListAndDisplayMessageIfEmpty()) {
			adapter.notifyDataSetChanged();
		};
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, v.getId(), 0, getString(R.string.delete));
	}

	@Override
	public void onClick(View v) {}

	/**
	 * Type 0 reuses showAllLogs itself, and types 1 to 3 build a filtered copy with setData. Any
	 * other value keeps the new empty list, which hides the list view. Visibility is updated after
	 * the adapter is notified.
	 */
	private synchronized void setShowLog(int type){
		LinkedList<ContactBean> list = new LinkedList<ContactBean>();
		switch (type) {
		case 0:
			list = showAllLogs;//显示全部
			break;
		case 1:
			list = setData(type);
			break;
		case 2:
			list = setData(type);
			break;
		case 3:
			list = setData(type);
			break;
		default:
			break;
		}
		showLogs = list;
		adapter.notifyDataSetChanged();
		hideHistoryListAndDisplayMessageIfEmpty();
	}
	/**
	 * Builds new ContactBean rows holding only logs whose type equals the argument. It merges by
	 * contact number through map, so each number appears once, in the order its first matching log
	 * is met. For example, with type 1 and a bean whose logs have types 1, 2 and 1, the result is
	 * one copy of that contact with two logs. A bean with no matching logs yields no row, and
	 * source beans are not changed.
	 */
	private LinkedList<ContactBean> setData(int type){
		LinkedList<ContactBean> list=new LinkedList<ContactBean>();
		Map<String,ContactBean> map=new HashMap<String, ContactBean>();
		for (ContactBean b : showAllLogs) {
			String num=b.contactNumber;
			for (MyCallsLog log : b.list) {
				if (log.type==type) {
					if (map.containsKey(num)) {
						ContactBean bean=map.get(num);
						// list.set writes back the same object found by indexOf, so the row keeps
						// the position where it was first added.
						int index=list.indexOf(bean);
						bean.list.add(log);
						list.set(index, bean);
						map.put(num, bean);
					}else {
						ContactBean bean=new ContactBean();
						bean.contactId=b.contactId;
						bean.contactMimeType=b.contactMimeType;
						bean.contactNumber=b.contactNumber;
						bean.contactName=b.contactName;
						bean.contactPhotoPath=b.contactPhotoPath;
						bean.contactPhotoId=b.contactPhotoId;
						bean.contactPhotoBitmap=b.contactPhotoBitmap;
						bean.contactSortKey=b.contactSortKey;
						bean.list.add(log);
						list.add(bean);
						map.put(num, bean);
					}
				}
			}
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		// Only the first log of the row is used for the prompt and for the call.
		final List<MyCallsLog> list_callslog = showLogs.get(position).list;

		dialog = new DialogNotification(getActivity(),"温馨提示","确定呼叫"+list_callslog.get(0).name);
		dialog.setButtonListener(new ButtonListener(){
			@Override
			public void onClickConfirm() {
				// Number and name are read from the row's first log at confirm time.
				String number = list_callslog.get(0).number;
				String username = list_callslog.get(0).name;
				LinphoneActivity.instance().setAddresGoToDialerAndCall(
						number, username, null);
				dialog.dismiss();
			}

			@Override
			public void onClickCancel() {
				dialog.dismiss();
			}
		});
		dialog.show();

	}


	class CallHistoryAdapter extends BaseAdapter {
		

		@Override
		public int getCount() {
			return showLogs.size();
		}

		@Override
		public Object getItem(int position) {
			return showLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view without a ViewHolder tag is treated as fresh and re-inflated.
			if(convertView==null||convertView.getTag()==null){
				convertView=View.inflate(getActivity(), R.layout.history_group, null);
				holder=new ViewHolder();
				holder.contact = (TextView) convertView.findViewById(R.id.sipUri);//联系人姓名
				holder.time = (TextView) convertView.findViewById(R.id.tv_dialer_time);//时间 日期
				holder.tv_dialer_number = (TextView) convertView.findViewById(R.id.tv_dialer_number);//号码
				holder.tv_dialer_location = (TextView) convertView.findViewById(R.id.tv_dialer_location);
				holder.tubiao = (ImageView) convertView.findViewById(R.id.tubiao);//图标
				holder.history_logo = (ImageView) convertView.findViewById(R.id.history_logo);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}

			try {
				ContactBean mContactBean = showLogs.get(position);
				// The title appends the number of logs grouped under this contact, e.g. a name
				// with three logs is followed by (3).
				holder.contact.setText(mContactBean.contactName + " (" + getChildrenCount(position) + ")");
				String str_time ="";
                // The first log decides what is shown: its time text when istoday is set, its date
                // text otherwise.
                if (mContactBean.list.get(0).istoday){
                    str_time = mContactBean.list.get(0).time;
                }else{
                    str_time = mContactBean.list.get(0).date;
                }
				holder.time.setText(str_time);
				holder.tv_dialer_number.setText(mContactBean.contactNumber);

				// random values 1 to 3 pick the matching logo; every other value falls back to the
				// fourth.
				switch (mContactBean.list.get(0).random) {
					case 1:
						holder.history_logo.setBackgroundResource(R.drawable.contacts_logo1);
						break;
					case 2:
						holder.history_logo.setBackgroundResource(R.drawable.contacts_logo2);
						break;
					case 3:
						holder.history_logo.setBackgroundResource(R.drawable.contacts_logo3);
						break;
					default:
						holder.history_logo.setBackgroundResource(R.drawable.contacts_logo4);
						break;
				}



				holder.tubiao.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// showLogs is read at click time using the captured position, so this
						// opens the logs of whichever row holds that position when clicked.
						List<MyCallsLog> list_callslog = showLogs.get(position).list;
						Bundle extras = new Bundle();
						extras.putSerializable("mycallslog", (Serializable)list_callslog);
						LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, extras);
					}
				});
			} catch (Exception e) {
				// Any failure while filling the row, such as a contact whose log list is empty, is
				// printed, and the view is returned still holding what it showed before.
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Number of logs in the row at groupPosition, read from showLogs.
		 */
		public int getChildrenCount(int groupPosition) {
			return showLogs.get(groupPosition).list.size();
		}
	}
	class ViewHolder{
		TextView contact;
		TextView time;
		TextView tv_dialer_number;
		TextView tv_dialer_location;
		ImageView tubiao;
		ImageView history_logo;
	}

	/**
	 * Converts density-independent pixels to pixels for this display, truncating the result, e.g.
	 * 90 dp at density 2.0 becomes 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
