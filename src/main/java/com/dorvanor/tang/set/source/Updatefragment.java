/*
 * Downloads the file named by MSG.update_addr into the external Download folder, shows its
 * progress in a small dialog, then opens the Android package installer on it. onCreateView sets up
 * the views and a main-thread Handler, then starts a worker thread that runs downLoadFile. The
 * worker and the dialog share state through the islive flag, the icall file and Handler messages.
 * Progress messages carry speed in obj, percent in arg1 and elapsed seconds in arg2. A message
 * with arg1 of 100 triggers install and what 404 closes the dialog with an error toast.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.R;
import com.dorvanor.tang.db.MSG;
import com.dorvanor.utils.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Updatefragment extends DialogFragment {
	private static final String TAG = "Updatefragment";
	/**
	 * Resolved once when the class loads; downLoadFile creates this directory if it is absent and
	 * writes the download here.
	 */
	public static final String rootDirectry = Environment
			.getExternalStorageDirectory().getPath() + "/Download";
	private ProgressBar progressBar;
	private TextView downloadingInfo;
	public View view;
	private InputStream inputStream;
	private HttpURLConnection connection;
	private FileOutputStream fos;
	private String fileName;
	private Handler mHandler;
	private String urlsb;
	private MSG msg;
	private Runnable mrunnable;
	private Thread td;
	private File icall;
	/**
	 * Set true in onCreateView and false in onDestroy; the worker checks it before starting and on
	 * every read, so closing the dialog stops the copy.
	 */
	private boolean islive;
	private static final String QQMusicUri = "http://dldir1.qq.com/music/clntupate/QQMusic.apk";;

	@Override
	public void onStop() {
		mHandler.removeCallbacks(td);
		Log.w("ONSTOP", "就是这里的stop");
		super.onStop();
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacks(td);
		Log.w("ONPAUSE", "就是这里的pause");
		super.onPause();

	}

	@Override
	public void onDestroy() {
		islive = false; // 不在下载
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Converts 210 by 110 density-independent units to pixels with rounding; at density 2.0
		// this gives 420 by 220.
		float scale = getActivity().getResources().getDisplayMetrics().density;
		int w = (int) (210 * scale + 0.5f);
		int h = (int) (110 * scale + 0.5f);

		getDialog().getWindow().setLayout(w, h);
		super.onResume();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.download, null);
		progressBar = (ProgressBar) view.findViewById(R.id.download_progressbar);
		downloadingInfo = (TextView) view.findViewById(R.id.progress_text);
		urlsb = MSG.update_addr; 
		 Log2.i(TAG, urlsb);
		 islive = true;
		// Keeps the text after the last slash, so an address ending in /pkg/app.apk saves as
		// app.apk; fileName stays null for an empty address.
		if (urlsb != null && !urlsb.equals(""))
			fileName = urlsb.substring(urlsb.lastIndexOf("/") + 1,
			        urlsb.length());

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				downloadingInfo.setText(msg.obj + "KB/S" + "  " + msg.arg1
				        + "%" + " " + formatTime(msg.arg2));

				// The worker sets icall before sending the 100 percent message, so the installer
				// receives the finished file.
				if (msg.arg1 == 100) {
					dismiss();
					InstallApk(icall);
				}
				if (msg.what == 404) {
					dismiss();
					Toast.makeText(
					        getActivity(),
					        "非常抱歉，更新包的url错误，可以去扫描二维码，重新下载安装！",
					        Toast.LENGTH_SHORT).show();
				}

			}
		};
		startDownLoad();
		return view;
	}

	/**
	 * Seconds under a minute print as e.g. 45s; 125 prints as 2min 5s.
	 */
	public static String formatTime(int time) {
		return time < 60 ? (time + "s") : ((time / 60) + "min " + (time % 60) + "s");
	}

	public void startDownLoad() {
		mrunnable = new Runnable() {
			@Override
			public void run() {
				if (islive)
					icall = downLoadFile();
				return;

			}
		};

		td = new Thread(mrunnable);
		td.start();
	}

	public void InstallApk(File file) {

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
		        "application/vnd.android.package-archive");
		startActivity(intent);
	}

	public File downLoadFile() {

		File tmpFile = new File(rootDirectry);

		if (!tmpFile.exists()) {
			tmpFile.mkdir();
		}
		// Removes an older copy so the stream writes a fresh file and file.length() measures only
		// this download.
		File file = new File(rootDirectry + "/" + fileName);
		if (file.exists()) {
			file.delete();
		}
		try {
			URL myUrl = new URL(urlsb);
			connection = (HttpURLConnection) myUrl.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
				int size = connection.getContentLength();
				// The progress bar counts bytes, not percent; an unknown length gives -1 here.
				progressBar.setMax(size);
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				connection.connect();
				Long starttime = System.currentTimeMillis();
				while (islive) {
					if (inputStream != null) {
						int numRead = inputStream.read(buffer);
						if (numRead <= 0) {
							break;
						} else {
							fos.write(buffer, 0, numRead);
							progressBar.setProgress((int) file.length());
							Long stoptime = System.currentTimeMillis();
							Long time = (stoptime - starttime) / 1000; // 单位是秒
							// Sends nothing in the first second or once the file reaches size.
							// Example: 512000 of 1024000 bytes after 10 s gives 50 percent at 50
							// KB/S.
							if (time != 0 && file.length() < size) { // 100% 在下载完后发
								Message msg = new Message();
								int baifenbi = (int) (file.length() * 100 / size);
								// 当前进度所在的百分比 使用长整型。
								int speed = (int) (file.length() / 1024 / time);
								// 这只速度：KB/S
								int spendTime = (int) (stoptime - starttime) / 1000;
								// 已用去时间： s
								msg.obj = speed;
								msg.arg1 =baifenbi;
								msg.arg2 =spendTime;
								// 发给mHandler
								mHandler.sendMessage(msg);
							}

						}
					}
				}

				connection.disconnect();
				fos.close();
				inputStream.close();
				// Counts as done when the server gave no length or every expected byte arrived,
				// and only if the dialog is still alive.
				if (islive && (size <= 0 || file.length() >= size)) { // 下载完：先给 icall 再发 100%，mHandler 收到就安装
					icall = file;
					int spendTime = (int) ((System.currentTimeMillis() - starttime) / 1000);
					// obtainMessage puts 100 in arg1, elapsed seconds in arg2 and KB per second in
					// obj; the divisor is at least 1 to avoid dividing by zero.
					mHandler.sendMessage(mHandler.obtainMessage(0, 100, spendTime,
							file.length() / 1024 / Math.max(spendTime, 1)));
				}
			} else {
				// Any status other than 200 is reported as 404 after one second.
				Message msg = new Message();
				msg.what = 404;
				mHandler.sendMessageDelayed(msg, 1000);
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			mHandler.sendEmptyMessage(404);
		} catch (IOException e) {
			// Closes whatever was opened before the failure, then reports it as 404.
			e.printStackTrace();
			if (connection != null) connection.disconnect();
			try {
				if (fos != null) fos.close();
				if (inputStream != null) inputStream.close();
			} catch (IOException e2) {
			}
			mHandler.sendEmptyMessage(404); // 关掉对话框并提示
		}

		return file;
	}
}
