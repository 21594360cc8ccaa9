/*
 * Parses the server's JSON replies, using one shared instance. Most methods return the reply's
 * numeric result code and, on success, copy fields into the shared UserConfig. When the JSON
 * cannot be parsed, they return -104. Methods for list replies return a Map keyed by strings, or
 * null on a parse error. parserquerytxt also updates static fields of LinphoneActivity and can
 * call downloadmp3, which fetches a sound file into external storage on the calling thread.
 */
package com.dorvanor.utils;

import android.os.Environment;
import android.util.Log;

import com.dorvanor.LinphoneActivity;
import com.dorvanor.tang.set.Misc;
import com.dorvanor.tang.set.UserConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析库
 */
public class JsonParser {
	/**
	 * Taken once from UserConfig.getInstance() when the singleton is built.
	 */
	private UserConfig config;
	private static JsonParser mJsonParser;
	
	private JsonParser() {
		this.config = UserConfig.getInstance();
	}
	
	public static JsonParser getInstance(){
		if (mJsonParser == null) {
			mJsonParser = new JsonParser();
		}
		return mJsonParser;
	}

	/**
	 * 解析登录信息
	 * @param json
	 * @return
	 */
	public int parserLogin(String json) {
		// "result" is read as a string and converted with Integer.parseInt. A non-numeric value
		// throws NumberFormatException to the caller, since only JSONException is caught. uid is
		// stored only when the result is 0.
		try {
			JSONObject jo = new JSONObject(json);
			int r = Integer.parseInt(jo.getString("result"));
			if (r == 0) {
				config.uid = jo.getString("uid");
			}
			return r;
		} catch (JSONException e) {
		}
		// -104 marks a reply that could not be parsed as JSON.
		return -104;
	}
	/**
	 * 解析设置密码信息
	 * @param json
	 * @return
	 */
	public int parserAmendPassword(String json){
		try {
			JSONObject jo = new JSONObject(json);
			// Only returns the code; no config field changes.
			return Integer.parseInt(jo.getString("result"));
		} catch (JSONException e) {
		}
		return -104;		
	}
	
	/**
	 * 解析余额和可用时长
	 * @param json
	 * @return
	 */
	public int parserBalance(String json){
		try {
			JSONObject jo = new JSONObject(json);
			// Defaults to -11 when "result" is missing or not a number.
			int result = jo.optInt("result", -11);
			// Reset first, so a failed reply, or one without packages, leaves 0, "" and 0 rather
			// than stale values.
			config.month_left_time = 0;
			config.exp_time = "";
			config.product = 0;
			if (result == 0) {
				String temp = jo.getString("validate");
				config.validate = temp;
				temp = jo.getString("balance");
				config.balance = temp;
				// 解析可用余额的多个产品
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.optJSONArray("package");

				if (jsonArray != null && !"".equals(jsonArray)) {
					// Each package overwrites the same three fields, so the last one wins. With
					// two packages whose month_left_time is 30 and 60, config ends with 60.
					for (int i = 0; i < jsonArray.length(); i++) {
						String month_left_time = jsonArray.getJSONObject(i).getString("month_left_time");
						String exp_time = jsonArray.getJSONObject(i).getString("exp_time");
						String product = jsonArray.getJSONObject(i).getString("product");
						config.month_left_time = Integer.parseInt(month_left_time);
						config.exp_time = exp_time;
						config.product = Integer.parseInt(product);
					}
				}
			}
			return result;
		} catch (JSONException e) {
		}
		return -104;
	}
	
	/**
	 * 设备更换和添加信息解析
	 * @param json
	 * @return
	 */
	public int parserChangeNumber(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			// Same handling as parserLogin: uid is saved only when the result is 0.
			int r = Integer.parseInt(jo.getString("result"));
			if (r == 0) {
				config.uid = jo.getString("uid");
			}
			return r;
		} catch (JSONException e) {
		}
		return -104;
	}
	
	/**
	 * 查询密码和可用时长
	 * @param json
	 * @return
	 */
	public int parserFindPassword(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			int r = Integer.parseInt(jo.getString("result"));
			if (r == 0) {
				String querypwd = jo.getString("pwd");
				// The pwd value is passed through Misc.cryptDataByPwd before being stored in
				// config.querypwd.
				querypwd = Misc.cryptDataByPwd(querypwd);
				config.querypwd = querypwd;
			}
			return r;
		} catch (JSONException e) {
		}
		return -104;
	}
	
	/**
	 * 解析联系客服
	 * @param json
	 * @return
	 */
	public int parserAicallService(String json){
		int result;
		try {
			JSONObject jsonResult = new JSONObject(json);
			result = Integer.parseInt(jsonResult.getString("result"));
			if (result == 0) {
				// Fetches UserConfig.getInstance() again into a local variable that hides the
				// field of the same name.
				UserConfig config = UserConfig.getInstance();
				config.update_addr = jsonResult.getString("update_addr");
				config.service_phone = jsonResult.getString("service_phone");
				JSONArray jsonArray = jsonResult.getJSONArray("syslist");
				// Grows the array only when it is missing or too short, to at least 5 slots. Null
				// with 3 entries gives 5 slots, and 7 entries give 7. A longer existing array is
				// reused, so slots past msgCount keep their old ids.
				if (config.advertise_id == null || config.advertise_id.length < jsonArray.length()) {
					config.advertise_id = new String[Math.max(5, jsonArray.length())];
				}
				config.msgCount = jsonArray.length();
				for (int i = 0; i < config.msgCount; i++) {
					config.advertise_id[i] = jsonArray.getJSONObject(i).getString("id");
				}
				result = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -104;
		}
		return result;
	}
	
	/**
	 * 解析广告
	 * @param json
	 * @return
	 */
	public String parserAdvertise(String json) {
		// Stays null when the result is non-zero or the JSON cannot be parsed.
		String content = null;
		try {
			JSONObject jo = new JSONObject(json);
			int doresult = Integer.parseInt(jo.getString("result"));
			if (doresult == 0) {
				content = jo.getString("content");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 解析广告文字、客服电话和提示音
	 */
	public Map<Object, Object>  parserquerytxt(String json) {//解析广告文字
		 // err_code is always put into the map on success. text and url are added only when it is
		 // 0, and null is returned if any expected key is missing.
		 int err_code;
		 Map<Object,Object>map=new HashMap<Object, Object>();
		

				try {
					JSONObject jo = new JSONObject(json);
				    err_code = jo.getInt("err_code");
				    if(err_code==0)
				    {
				        ArrayList<String>sometext=new ArrayList<String>();
					    ArrayList<String>someurl=new ArrayList<String>();
				    	JSONObject data = jo.getJSONObject("data");
						JSONArray sound = data.getJSONArray("sound");
						JSONArray kefu=data.getJSONArray("hotline");
						for(int a=0;a<kefu.length();a++)
				    	{
							// Every hotline entry overwrites LinphoneActivity.kefu, so the last
							// one is kept.
							JSONObject kefunum = kefu.getJSONObject(a);		
							String kefuphone = kefunum.getString("content");
							if(kefuphone!=null)
							{
								LinphoneActivity.kefu=kefuphone;
							}
				    		
				    	}
						for(int k=0;k<sound.length();k++)
						{
							 JSONObject soundurl = sound.getJSONObject(k);		
							 String updatesound=soundurl.getString("content");
							// Downloads when the content is non-empty and either differs from the
							// current LinphoneActivity.sound or the current value equals "123".
							// The download runs synchronously inside this parse call.
							if((!(updatesound.equals(LinphoneActivity.sound))||LinphoneActivity.sound.equals("123"))&&!(updatesound.equals("")))
							{
								LinphoneActivity.sound=updatesound;
								this.downloadmp3(LinphoneActivity.sound);
								Log.w("看看你有没下载", "这里这里");
							}
							
							
						}
						JSONArray txt=data.getJSONArray("txt");
						
						for(int j=0;j<txt.length();j++)
				    	{
				    		// text and url are added together, so index i in both lists refers to
				    		// the same entry.
				    		JSONObject content = txt.getJSONObject(j);		
							String contenttext = content.getString("content");
							String contenturl=content.getString("url");
							sometext.add(contenttext);
							someurl.add(contenturl);
				    	}
						map.put("text", sometext);
						map.put("url", someurl);
				    }
					map.put("err_code", err_code);
					return map;

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return null;
	}
	/**
	 * where selects one element of the "pic" array. Its "content" and "url" arrays are read in
	 * parallel, so url needs at least as many items as content, or a JSONException makes the
	 * result null.
	 */
	public Map<Object,Object> parserquerypic(String json,int where) {//解析广告图片
		int err_code;
		Map<Object,Object>map=null;
		
		try {
			 map=new HashMap<Object,Object>();
			JSONObject jo = new JSONObject(json);
		    // data and pic are parsed before err_code is checked, so an error reply without them
		    // returns null instead of a map holding err_code.
		    err_code = jo.getInt("err_code");
		    JSONObject data = jo.getJSONObject("data");
			JSONArray pic = data.getJSONArray("pic");
			JSONObject content=pic.getJSONObject(where);
			JSONArray picture=content.getJSONArray("content");
			JSONArray url=content.getJSONArray("url");
			ArrayList<String>urlarray=new ArrayList<String>();
			ArrayList<String>urlLink=new ArrayList<String>();
			for(int j=0;j<picture.length();j++)
	    	{
	
				urlarray.add(picture.getString(j));	
				urlLink.add(url.getString(j));
	    	}
			if(err_code!=0)
			{
				map.put("err_code", err_code);
				return map;
			}else
			{
				map.put("err_code", err_code);
				map.put("content", urlarray);
				map.put("url", urlLink);
			}
			return map;

		} catch (JSONException e1) {
			map=null;
		}
		return map;
		
   }
	public void downloadmp3(String mp3url)//下载mp3文件
	{
		 String urlDownload = mp3url;
		    // 创建目录路径
		    String dirName = Environment.getExternalStorageDirectory()
		            + "/data/";// 保存的目录路径
		    File f = new File(dirName);
		    if (!f.exists()) {
		        // mkdir creates only the last directory level; the external storage root must
		        // already exist.
		        f.mkdir(); // 若不存在当前目录则创建
		    }

		    // 进行读取操作
		    String newFilename = urlDownload.substring(urlDownload
		            .lastIndexOf("/") + 1);// 获取保存到本地的文件名称
		    // Builds the local path from the last URL segment: ".../x/ring.mp3" becomes "<external
		    // storage>/data/ring.mp3".
		    newFilename = dirName + newFilename;
		    File file = new File(newFilename);
		    if (file.exists()) {
		        // Deleted first so the download replaces the file instead of mixing with it.
		        file.delete();// 若已经存在就删除文件
		    }

		    // 开始进行下载
		    try {
		        URL url = new URL(urlDownload);
		        URLConnection con = url.openConnection();// 建立与网络连接
		        // Only printed; it is -1 when the server gives no length, and the copy below does
		        // not depend on it.
		        int contentLength = con.getContentLength();// 获取文件的长度
		        System.out.println("长度 :" + contentLength);// 打印一下长度看是否有问题

		                // 获取输入输出字节流对象
		                InputStream is = con.getInputStream();
		                try {
		                    // Copies in 1024-byte chunks until read returns -1. The finally blocks
		                    // close both streams even when an error occurs. Any exception is
		                    // printed and swallowed, and a partly written file may remain.
		                    byte[] bs = new byte[1024];// 创建字节数组传输数据
		                    int len;
		                    OutputStream os = new FileOutputStream(newFilename);
		                    try {
		                        while (true) {
		                           
		                            len = is.read(bs);
		                           
		                            if (len == -1) { // 已经读取到文件结尾
		                                break;
		                            }
		                            os.write(bs, 0, len);// 像本地输出文件中写
		                        }
		                    } finally {
		                        os.close();// 关闭IO流
		                    }
		                } finally {
		                    is.close();
		                }
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	}
	
	/**
	 *  各个列表信息的解析
	 * @param json
	 * @return
	 */
	public Map<Object,Object> parserAboutUs(String json) {
		Map<Object, Object> map = null;
		try {
			map = new HashMap<Object, Object>();
			JSONObject jo = new JSONObject(json);
			int err_code = Integer.parseInt(jo.getString("err_code"));
			// data is kept as the raw string, not parsed further.
			String data = jo.getString("data");
			map.put("err_code", err_code);
			map.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
			map = null;
		}
		return map;
	}
	
	/**
	 *  帮助中心信息的解析
	 * @param json
	 * @return
	 */
	public Map<Object,Object> parserHelpCenter(String json) {
		Map<Object, Object> map = null;
		try {
			map = new HashMap<Object, Object>();
			JSONObject jo = new JSONObject(json);
			int err_code = Integer.parseInt(jo.getString("err_code"));
			JSONArray data = jo.getJSONArray("data");
			// Parallel arrays sized to the data array, so title[i] and content[i] come from the
			// same entry.
			String[] title = new String[data.length()];
			String[] content = new String[data.length()];
			for (int i = 0; i < data.length(); i++) {
				title[i] = data.getJSONObject(i).getString("title");
				content[i] = data.getJSONObject(i).getString("content");
			}
			map.put("err_code", err_code);
			map.put("title", title);
			map.put("content", content);
		} catch (JSONException e) {
			map = null;
		}
		return map;
	}

}
