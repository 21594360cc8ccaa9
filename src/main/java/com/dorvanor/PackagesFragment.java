/*
 * Package list page: creating the view starts PackageTask, which requests the list in the
 * background with the user's uid and an MD5 signature. Back on the main thread, it parses the
 * response with JsonParser.parserPackage and hands the list to the adapter. A status of 0 means
 * success; any other status, or no response at all, shows a failure toast and leaves the list as
 * it was. The back button returns to the charge choice page.
 */
package com.dorvanor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.tang.db.Packagebean;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.JsonParser;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.UserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 套餐列表（只展示，不支付）
 */
public class PackagesFragment extends Fragment {
	private static final String PACKAGE_URL = "http://pay.example/recharge/service/package.php";

	/**
	 * Saved for the adapter's row inflation.
	 */
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so the adapter has zero rows until the task finishes.
	 */
	private List<Packagebean> packages = new ArrayList<Packagebean>();
	private PackageAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.packages, container, false);
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.CHARGE_CHOOSE, null);
			}
		});
		adapter = new PackageAdapter();
		((ListView) view.findViewById(R.id.package_list)).setAdapter(adapter);
		// Runs on every view creation, so each return to the page fetches the list again.
		new PackageTask().execute();
		return view;
	}

	class PackageTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			UserConfig config = UserConfig.getInstance();
			String[] keys = { "uid", "pv", "V", "sign" };
			// The sign field is the MD5 of the uid followed by APP_KEY.
			String[] values = { config.uid, config.pv, config.v, MD5.toMD5(config.uid + config.APP_KEY) };
			return new HttpUtils().getJson(PACKAGE_URL, keys, values, 0);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(String result) {
			// The fragment may be detached by the time the response arrives; the result is then
			// dropped.
			if (getActivity() == null) {
				return;
			}
			Map<Object, Object> map = result == null ? null : new JsonParser().parserPackage(result);
			// The parsed map carries "status" and, on success, "packagelist".
			if (map == null || (Integer) map.get("status") != 0) {
				Toast.makeText(getActivity(), "获取套餐失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// The old list is replaced, not merged, before the adapter is notified.
			packages = (List<Packagebean>) map.get("packagelist");
			adapter.notifyDataSetChanged();
		}
	}

	class PackageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return packages.size();
		}

		@Override
		public Object getItem(int position) {
			return packages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.package_cell, parent, false);
			}
			Packagebean p = packages.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView price = (TextView) convertView.findViewById(R.id.content);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			name.setText(p.p_name);
			// Price and duration are shown as they arrive, with only a label and a unit added.
			price.setText("价格：" + p.price + "元");
			time.setText("时长：" + p.p_time);
			return convertView;
		}
	}
}
