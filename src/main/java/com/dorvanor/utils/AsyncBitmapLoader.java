/*
 * Loads a bitmap for an address from one of three places, in this order: an in-memory map of soft
 * references, a file in /mnt/sdcard/data/ named after the address's last path segment, or the
 * network through HttpUtilsaa. When the bitmap is found in memory or on disk, loadBitmap calls the
 * callback at once and returns the bitmap. Otherwise it returns null and starts a background
 * thread. That thread downloads and decodes the image, stores it in the map and hands it to a
 * Handler, which runs the callback. It then writes the image as a PNG file so that later calls
 * find it on disk.
 */
package com.dorvanor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.dorvanor.tang.db.HttpUtilsaa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncBitmapLoader {
	protected static final String TAG = "AsyncBitmapLoader";
	/**
	 * Keyed by pic_addr. Soft references let the garbage collector reclaim bitmaps when memory is
	 * short, so a present key does not guarantee a usable bitmap.
	 */
	private Map<String,SoftReference<Bitmap>> imageCache = null;                  //用于存储图片的HashMap
 
	private static AsyncBitmapLoader loader = null;
	public AsyncBitmapLoader(){
		// Wrapped as synchronized because the download thread writes entries while callers read
		// them.
		imageCache = Collections.synchronizedMap(new HashMap<String,SoftReference<Bitmap>>());
	}
 
	/**
	 * Creates the shared instance lazily. The constructor is public, so separately built instances
	 * keep separate caches.
	 */
	public static AsyncBitmapLoader getInstance(){
		if(null == loader){
			loader = new AsyncBitmapLoader();
		}
		
		return loader;
	}
	
	/**     
     * loadBitmap(异步加载图片至内存)
	 * @param context 上下文环境
	 * @param imageCallBack 图片操作，刷新UI界面是个接口实现
	 * @param pic_addr 图片地址
     */ 
	@SuppressLint("HandlerLeak")
	public Bitmap loadBitmap(String pic_url,final Context context,final ImageView imageView,final String pic_addr,
			final ImageCallBack imageCallBack){
		// Result is the bitmap when memory or disk has it, with the callback already called. It is
		// null when the image must be downloaded, and then the callback runs later.
		Bitmap bmp = null;
		//1.第一次加载图片至内存从 缓存对象imageCache
		if(imageCache.containsKey(pic_addr)){
			//可重用
			SoftReference<Bitmap> softReference = imageCache.get(pic_addr);
			// If the soft reference was cleared, bmp is null here. The else branch is skipped, so
			// the disk file is not checked and the method falls through to the network.
			bmp = softReference.get();
			if(null != bmp){
				//在缓存中
				imageCallBack.imageLoad(imageView,bmp);
				Log2.i(TAG,"在缓存中");
			    return bmp;
			}
		}else{
			//2.从本地（即缓存图片的地址获取图片)
			bmp = getBitmapFromLocal(pic_addr);
			if(null != bmp){
				//存在本地缓存
				imageCallBack.imageLoad(imageView,bmp);
				Log2.i(TAG,"在本地啊");
			    return bmp;
			}
		}
		
		//3.从网络获取
		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				imageCallBack.imageLoad(imageView,(Bitmap)msg.obj);
           }
	    };
		new Thread(){
			@SuppressLint("SdCardPath")
			public void run(){
				InputStream is = null;
				Log2.i(TAG,"去网络了");
				
				try {
					is = HttpUtilsaa.getStreamFromURL(pic_addr);
				} catch (Exception e) {
					Log2.i(TAG,"网络访问获取图片流数据异常,可能图片地址出错，我打印下："+pic_addr);	
					// If the stream cannot be opened, the thread ends here and the callback is
					// never invoked for this address.
					return;
				}
				//解析为Bitmap
				Bitmap bitmap = BitmapFactory.decodeStream(is);

				//放入缓存对象中
				imageCache.put(pic_addr,new SoftReference<Bitmap>(bitmap));							
						
				//需要显示图片的话
				handler.sendMessage(handler.obtainMessage(0,bitmap));	
				
				//将bitmap存图片到指定路径且创建文件夹 sd目录这里要注意权限
				File dir=new File("/mnt/sdcard/data/");//存放目录
				if(!dir.exists()){//没有文件夹就创建
				dir.mkdirs();
				}
				//创建bitmap图片文件，
				File bitmapFile=new File("/mnt/sdcard/data/"+pic_addr.substring(pic_addr.lastIndexOf("/")+1));
				//如果文件不存在
				if(!bitmapFile.exists()){
					// A failure here is only logged; the FileOutputStream below then either
					// creates the file itself or throws FileNotFoundException.
					try {
						bitmapFile.createNewFile();//如果文件不存在就创建
					} catch (IOException e) {
						Log2.i(TAG,"创建图片文件异常了");	
						e.printStackTrace();
					}
				}
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(bitmapFile);
					// bitmap is null when decodeStream could not decode the data. Then nothing is
					// written, and the file stays empty, so later disk lookups decode to null and
					// go to the network again.
					if(fos != null&&bitmap!=null){
					 // PNG is lossless, so the quality value 100 does not change the output.
					 bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);//压缩bitmap到指定路径
					 Log2.i(TAG,"成功了,缓存到本地了");
					}
					fos.close();//关闭流
					getBitmapFromLocal(pic_addr);
					return;
				} catch (FileNotFoundException e) {
					Log2.i(TAG,"bitmapFile文件不存在，异常了");
					e.printStackTrace();
				} catch (IOException e) {
					Log2.i(TAG,"缓存文件异常");
					e.printStackTrace();
				}
			}
		}.start();
		
		// Null tells the caller that the image will arrive later through imageCallBack.
		return null;
	}
	
	/**
     * 功能描述：图片处理
     * @param bitmap 原始图片
     * @return 处理后的图片
     */
	private static Bitmap matrix(Bitmap bitmap) {
		// Scales both sides by 1.5, so a 100x80 bitmap becomes 150x120. The true flag turns on
		// filtering while scaling.
		Matrix matrix = new Matrix();
		matrix.postScale(1.50f, 1.50f);																				//长和宽放大缩小的比例
		return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
	}
	
	/**
     * 功能描述：回调接口
     */
	public interface ImageCallBack{
		/**
		 * Called with the target view and the bitmap. On the network path the bitmap is null if
		 * decoding failed.
		 */
		public void imageLoad(ImageView imageView,Bitmap bitmap);
	}
	
	/**     
     * getBitmapFromLocal(获取本地图片缓存)
     */
	
	@SuppressLint("SdCardPath")
	public Bitmap getBitmapFromLocal(String pic_addr){
		// lastIndexOf returns -1 when there is no "/", so the whole address becomes the file name.
		String bitmapName = pic_addr.substring(pic_addr.lastIndexOf("/")+1);
		File cacheDir = new File("/mnt/sdcard/data/");
		// listFiles returns null when the directory is missing or unreadable, and the method then
		// returns null.
		File[] cacheFiles = cacheDir.listFiles();
		int i=0;
		if(null != cacheFiles){
			for (; i < cacheFiles.length; i++) {
				if(bitmapName.equals(cacheFiles[i].getName())){
					break;
				}
			}
			
			// i is below the length only if the loop broke on a matching name.
			if(i < cacheFiles.length){
				return BitmapFactory.decodeFile("/mnt/sdcard/data/"+bitmapName);
			}
		}
		return null;
	}
}
