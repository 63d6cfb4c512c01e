package com.ixbedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads pictures for list rows off the UI thread and keeps them in memory for the next row that
 * asks. A picture is set only if its view still shows the same address; an address that is not
 * an http(s) URL, or a download that fails, leaves the view as it is.
 */
public class ImageLoader {

	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * The latest address asked for each view. Rows are recycled, so a view may be asked for a new
	 * address before the previous one has arrived.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService;
	private Handler handler;

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());

		// Idle threads end after 30 seconds, so adapters that are built again and again do not
		// keep threads alive.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		executorService = executor;
	}

	public void DisplayImage(String url, ImageView imageView) {
		if (!isWebAddress(url)) {
			// Whatever this view asked for before must not arrive on it now.
			imageViews.remove(imageView);
			return;
		}

		imageViews.put(imageView, url);

		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			executorService.submit(new PhotoLoader(url, imageView));
		}
	}

	private static boolean isWebAddress(String url) {
		if (url == null) {
			return false;
		}
		try {
			String protocol = new URL(url).getProtocol();
			return protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https");
		} catch (MalformedURLException e) {
			return false;
		}
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		return !url.equals(imageViews.get(imageView));
	}

	/**
	 * Returns null when the download or the decoding fails. Nothing is logged, because the address
	 * carries the device id and secret.
	 */
	private Bitmap getBitmap(String url) {
		InputStream is = null;
		try {
			is = new URL(url).openStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utils.CopyStream(is, os);
			byte[] data = os.toByteArray();
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			memoryCache.clear();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	class PhotoLoader implements Runnable {

		private String url;
		private ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (imageViewReused(url, imageView)) {
				return;
			}

			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!imageViewReused(url, imageView)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
