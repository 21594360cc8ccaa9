/*
 * Parses the server's JSON replies, storing results in the UserConfig singleton or in a returned
 * map. The int parsers return 0 on success, the reply's non-zero result code otherwise, and -104
 * when the reply cannot be parsed. The map parsers return null on failure and otherwise always
 * carry the status code. parserquerytxt also updates static fields on LinphoneActivity and may
 * call downloadmp3, which fetches a file over the network on the calling thread.
 */
package com.dorvanor.tang.set;

import android.os.Environment;
import android.util.Log;

import com.dorvanor.LinphoneActivity;
import com.dorvanor.tang.db.Packagebean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	private UserConfig config;

	public JsonParser() {
		config = UserConfig.getInstance();
	}

	public int parserLogin(final String json) {
		int doresult;
		JSONObject jo;
		try {
			jo = new JSONObject(json);
			// result arrives as a string and is converted with parseInt; on 0 the uid from the
			// reply is stored on the config.
			int result = Integer.parseInt(jo.getString("result"));
			if (result == 0) {
				config.uid = jo.getString("uid");
				doresult = 0;
			} else {
				doresult = result;
			}
		} catch (JSONException e) {
			doresult = -104;
		}
		return doresult;
	}

	public int parserAmendPassword(final String json) {
		try {
			JSONObject jo = new JSONObject(json);
			int result = Integer.parseInt(jo.getString("result"));
			return result;
		} catch (JSONException e) {
		}
		return -104;
	}

	public int parserBalance(final String json) {
		int doresult;
		JSONObject jo;
		try {
			jo = new JSONObject(json);
			// A missing result key yields -11 rather than an exception, and that value is returned
			// as the code.
			int result = jo.optInt("result", -11);
			// The package fields are cleared before the result check, so even a failed reply
			// leaves them at 0 and empty.
			config.month_left_time = 0;
			config.exp_time = "";
			config.product = 0;

			if (result == 0) {
				String temp = jo.getString("validate");
				config.validate = temp;
				temp = jo.getString("balance");
				config.balance = temp;

				JSONArray jsonArray = new JSONObject(json).optJSONArray("package");

				if (jsonArray != null && !"".equals(jsonArray)) {
					// Each entry overwrites the same three fields, so with several packages only
					// the last one remains.
					for (int i = 0; i < jsonArray.length(); i++) {
						String month_left_time = jsonArray.getJSONObject(i).getString("month_left_time");
						String exp_time = jsonArray.getJSONObject(i).getString("exp_time");
						String product = jsonArray.getJSONObject(i).getString("product");
						config.month_left_time = Integer.parseInt(month_left_time);
						config.exp_time = exp_time;
						config.product = Integer.parseInt(product);
					}
				}

				doresult = 0;
			} else {
				doresult = result;
			}
		} catch (Exception e) { // 没有应答时 json 为 null
			doresult = -104;
		}

		return doresult;
	}

	public int parserChangeNumber(final String json) {
		int resultCode;
		JSONObject changeResultJson;

		try {
			changeResultJson = new JSONObject(json);
			int result = Integer.parseInt(changeResultJson.getString("result"));
			if (result == 0) {
				config.uid = changeResultJson.getString("uid");
				resultCode = 0;
			} else {
				resultCode = result;
			}

		} catch (JSONException e) {
			resultCode = -104;
		}
		return resultCode;
	}

	public int parserFindPassword(final String json) {
		int doresult;
		JSONObject jo;
		try {
			jo = new JSONObject(json);
			int result = Integer.parseInt(jo.getString("result"));
			if (result == 0) {
				String querypwd = jo.getString("pwd");
				// The returned password goes through Misc.cryptDataByPwd before being stored, so
				// querypwd holds the mapped form.
				querypwd = Misc.cryptDataByPwd(querypwd);
				config.querypwd = querypwd;
				doresult = 0;
			} else {
				doresult = result;
			}

		} catch (JSONException e) {
			doresult = -104;
		}
		return doresult;
	}

	public int parserAicallService(final String json) {
		JSONObject jo;
		try {
			jo = new JSONObject(json);
			int result = Integer.parseInt(jo.getString("result"));
			if (result == 0) {
				UserConfig config = UserConfig.getInstance();
				config.update_addr = jo.getString("update_addr");
				config.service_phone = jo.getString("service_phone");
				JSONArray jsonArray = jo.getJSONArray("syslist");
				// The id array is reallocated only when it is missing or too short, and then to at
				// least 5 slots: 3 ids into a null array give length 5, and 7 ids into a 5-slot
				// array give length 7.
				if (config.advertise_id == null || config.advertise_id.length < jsonArray.length()) {
					config.advertise_id = new String[Math.max(5, jsonArray.length())];
				}
				// msgCount marks how many slots are current; slots past it may keep ids from an
				// earlier reply.
				config.msgCount = jsonArray.length();
				for (int i = 0; i < config.msgCount; i++) {
					config.advertise_id[i] = jsonArray.getJSONObject(i).getString("id");
				}
				return 0;
			} else {
				return result;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -104;
		}
	}

	public String parserAdvertise(final String json) {
		JSONObject jo;
		// Stays null for a non-zero result or an unparseable reply, so callers must check it.
		String msg = null;
		try {
			jo = new JSONObject(json);
			int result = Integer.parseInt(jo.getString("result"));
			if (result == 0) {
				msg = jo.getString("content");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	public Map<Object, Object> parserquerytxt(final String str) {
		JSONObject mJsonObjectRoot;
		Map<Object, Object> map = new HashMap<Object, Object>();
		try {
			mJsonObjectRoot = new JSONObject(str);
			int err_code = mJsonObjectRoot.getInt("err_code");

			if (err_code == 0) {
				ArrayList<String> sometext = new ArrayList<String>();
				ArrayList<String> someurl = new ArrayList<String>();
				JSONObject data = mJsonObjectRoot.getJSONObject("data");
				JSONArray sound = data.getJSONArray("sound");
				JSONArray kefu = data.getJSONArray("hotline");
				// Every hotline entry overwrites LinphoneActivity.kefu and the kefu key, leaving
				// the last entry's content.
				for (int a = 0; a < kefu.length(); a++) {
					JSONObject kefunum = kefu.getJSONObject(a);
					String kefuphone = kefunum.getString("content");
					if (kefuphone != null) {
						LinphoneActivity.kefu = kefuphone;
						map.put("kefu", kefuphone);
					}
				}
				for (int k = 0; k < sound.length(); k++) {
					JSONObject soundurl = sound.getJSONObject(k);
					String updatesound = soundurl.getString("content");
					// A download starts only for non-empty content that differs from the current
					// sound, or when the current value is the literal 123.
					if (!updatesound.equals(LinphoneActivity.sound) || LinphoneActivity.sound.equals("123")) {
						if (!updatesound.equals("")) {
							LinphoneActivity.sound = updatesound;
							downloadmp3(LinphoneActivity.sound);
							Log.w("JsonParser看看你有没下载", "JsonParser这里这里");
						}
					}
				}
				JSONArray txt = data.getJSONArray("txt");
				for (int j = 0; j < txt.length(); j++) {
					JSONObject content = txt.getJSONObject(j);

					String contenttext = content.getString("content");
					String contenturl = content.getString("url");

					// The text and url lists are filled in step, so index i of one matches index i
					// of the other.
					sometext.add(contenttext);
					someurl.add(contenturl);
				}

				map.put("text", sometext);
				map.put("url", someurl);
			}
			// err_code is present in every returned map; text, url and kefu appear only when it is
			// 0.
			map.put("err_code", err_code);
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}

	public Map<Object, Object> parserquerypic(final String str, int where) {

		JSONObject mJsonObjectRoot;
		Map<Object, Object> map = null;

		try {
			map = new HashMap<Object, Object>();
			mJsonObjectRoot = new JSONObject(str);
			int err_code = mJsonObjectRoot.getInt("err_code");
			// data and pic are read before err_code is checked, so a reply without them returns
			// null even with a non-zero code.
			JSONObject data = mJsonObjectRoot.getJSONObject("data");

			JSONArray picarray = data.getJSONArray("pic");
			// where selects one entry of the pic array; an index out of range throws, and the
			// method then returns null.
			JSONObject content = picarray.getJSONObject(where);
			JSONArray picture = content.getJSONArray("content");
			JSONArray url = content.getJSONArray("url");

			ArrayList<String> urlarray = new ArrayList<String>();
			StringBuffer urlLink = new StringBuffer();

			for (int j = 0; j < picture.length(); j++) {
				urlarray.add(picture.getString(j));
				if (url.length() > j && !url.getString(j).equals("") && url.getString(j).length() >= 4) {
					urlLink.append(url.getString(j));
					urlLink.append(",");
				} else {
					urlLink.append("nullValue");
					urlLink.append(",");
				}
			}

			// 去掉末尾多余的逗号
			if (urlLink.length() > 0) {
				urlLink = urlLink.deleteCharAt(urlLink.length() - 1);
			}
			String urlString = urlLink.toString();

			if (urlString.contains("[")) {
				urlString = urlString.replace("[", "");
			}
			if (urlString.contains("]")) {
				urlString = urlString.replace("]", "");
			}

			map.put("err_code", err_code);

			if (err_code == 0) {
				map.put("content", urlarray);
				map.put("url", urlString);
			}

		} catch (Exception e) { // 没有应答时 json 为 null
			map = null;
		}
		return map;

	}

	public void downloadmp3(String mp3url) {

		String urlDownload = mp3url;
		// Files go into a data folder at the external storage root; mkdir creates only that last
		// level.
		String dirName = Environment.getExternalStorageDirectory() + "/data/";
		File f = new File(dirName);
		if (!f.exists())
			f.mkdir();
		String newFilename = urlDownload.substring(urlDownload.lastIndexOf("/") + 1);
		File file = new File(f, newFilename);
		try {
			File parent = file.getCanonicalFile().getParentFile();
			// A name that resolves outside the folder, such as .. from a URL ending in /.., stops
			// the download here.
			if (parent == null || !parent.equals(f.getCanonicalFile())) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		newFilename = file.getPath();
		if (file.exists()) {
			file.delete();
		}
		try {
			URL url = new URL(urlDownload);
			URLConnection con = url.openConnection();
			int contentLength = con.getContentLength();
			System.out.println("长度 :" + contentLength);
			InputStream is = con.getInputStream();
			try {
				byte[] bs = new byte[1024];
				int len;
				OutputStream os = new FileOutputStream(newFilename);
				try {
					// Copies in 1 KB chunks; both streams are closed in finally blocks even when a
					// read or write fails.
					while ((len = is.read(bs)) != -1) {
						os.write(bs, 0, len);
					}
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Map<Object, Object> parserAboutUs(final String json) {
		Map<Object, Object> map = null;

		try {
			map = new HashMap<Object, Object>();
			JSONObject jsonObject = new JSONObject(json);
			// err_code is stored as a string in the reply and parsed here; data is kept as a raw
			// string.
			int err_code = Integer.parseInt(jsonObject.getString("err_code"));
			String data = jsonObject.getString("data");
			map.put("err_code", err_code);
			map.put("data", data);
		} catch (Exception e) { // 没有应答时 json 为 null

			e.printStackTrace();
			map = null;
		}
		return map;
	}

	public Map<Object, Object> parserHelpCenter(final String json) {
		Map<Object, Object> map = null;
		try {
			map = new HashMap<Object, Object>();
			JSONObject jsonObject = new JSONObject(json);
			int err_code = Integer.parseInt(jsonObject.getString("err_code"));
			JSONArray data = jsonObject.getJSONArray("data");
			// title and content are parallel arrays sized to the data array, with index i taken
			// from the same entry.
			String[] title = new String[data.length()];
			String[] content = new String[data.length()];
			for (int i = 0; i < data.length(); i++) {
				title[i] = data.getJSONObject(i).getString("title");
				content[i] = data.getJSONObject(i).getString("content");

			}
			map.put("err_code", err_code);
			map.put("title", title);
			map.put("content", content);

			return map;
		} catch (Exception e) { // 没有应答时 json 为 null
			map = null;

		}
		return map;
	}

	public Map<Object, Object> parserPackage(final String json) {
		Map<Object, Object> map = null;

		try {
			map = new HashMap<Object, Object>();

			/* 声明套餐列表 */
			List<Packagebean> list = new ArrayList<Packagebean>();

			JSONObject jsonObject = new JSONObject(json);

			// This reply uses status instead of err_code, and status is put in the map for any
			// value.
			int status = jsonObject.getInt("status");
			map.put("status", status);
			// data is read before the status check, so a reply without it returns null even for a
			// non-zero status.
			JSONArray data = jsonObject.getJSONArray("data");
			if (status == 0) {
				for (int i = 0; i < data.length(); i++) {
					Packagebean p = new Packagebean();
					JSONObject j = data.getJSONObject(i);
					p.id = j.getString("id");
					p.p_name = j.getString("p_name");
					p.p_number = j.getString("p_number");
					p.p_time = j.getString("p_time");
					p.price = j.getString("price");
					list.add(p);
				}
				// packagelist is added only for status 0; other statuses return the map with
				// status alone.
				map.put("packagelist", list);
				return map;
			} else {
				return map;
			}

		} catch (JSONException e) {
			map = null;
		}
		return map;
	}

}
