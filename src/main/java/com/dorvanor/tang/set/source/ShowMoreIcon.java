/*
 * Loads icon bitmaps for the "more" page through up to three layers: a memory map of soft
 * references, PNG files in the app cache's moreicon folder named by the MD5 of the URL, and a
 * network download. A memory hit calls back at once on the calling thread. Otherwise a new thread
 * reads the file or downloads, stores the result in the enabled caches and posts the callback to
 * the main thread. The callback receives null when every source failed.
 */
package com.dorvanor.tang.set.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.dorvanor.tang.db.HttpUtilsaa;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.utils.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载"更多"里的图标: 后台线程下载, 在主线程回调
 */
public class ShowMoreIcon {
	private static final String TAG = "ShowMoreIcon";
	/**
	 * Static holder, replaced by each constructor call.
	 */
	public static ShowMoreIcon instance;
	private File cacheDir;
	/**
	 * Bound to the main looper, so posted callbacks run on the UI thread whichever thread made the
	 * request.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Soft references let the system reclaim bitmaps when memory runs low; a cleared entry reads
	 * as null and falls through to the file or the network.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public ShowMoreIcon(Context context) {
		cacheDir = new File(context.getApplicationContext().getCacheDir(), "moreicon");
		instance = this;
	}

	public interface ImageCallback {
		void onImageLoaded(Bitmap bitmap, String imageUrl);
	}

	/**
	 * @param useMemory 使用内存缓存
	 * @param useFile 使用文件缓存(应用的 cache 目录)
	 * @param refresh 不读缓存, 重新下载
	 */
	public void downloadImage(final String imageUrl, final boolean useMemory,
			final boolean useFile, boolean refresh, final ImageCallback callback) {
		// refresh skips reading both caches but still writes fresh results into the enabled ones.
		if (!refresh && useMemory && imageCache.containsKey(imageUrl)) {
			Bitmap bitmap = imageCache.get(imageUrl).get();
			if (bitmap != null) {
				callback.onImageLoaded(bitmap, imageUrl);
				return;
			}
		}
		// Hashing turns any URL into a 32-hex-digit file name with no slashes.
		final File file = new File(cacheDir, MD5.toMD5(imageUrl));
		final boolean readFile = !refresh && useFile;
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				// decodeFile returns null for an unreadable or damaged file, which then leads to a
				// download.
				if (readFile && file.exists()) {
					bitmap = BitmapFactory.decodeFile(file.getPath());
				}
				if (bitmap == null) {
					bitmap = download(imageUrl);
					// Only downloaded bitmaps are saved; one read from the file is not rewritten.
					if (bitmap != null && useFile) {
						saveFile(bitmap, file);
					}
				}
				if (bitmap != null && useMemory) {
					imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					public void run() {
						callback.onImageLoaded(result, imageUrl);
					}
				});
			}
		}.start();
	}

	private Bitmap download(String imageUrl) {
		try {
			InputStream is = HttpUtilsaa.getStreamFromURL(imageUrl);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			Log2.e(TAG, "图标下载失败:" + imageUrl);
			return null;
		}
	}

	private void saveFile(Bitmap bitmap, File file) {
		try {
			// Creates the folder on the first save.
			cacheDir.mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			Log2.e(TAG, "图标缓存失败:" + file);
		}
	}
}
