/*
 * Loads an ad image into an ImageView. Each call starts a new thread that downloads and decodes
 * the image, and a Handler on the main looper sets the bitmap, because views may be changed only
 * on that thread.
 */
package com.fenreren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 广告图片加载：在后台线程下载，在主线程显示
 */
public class BannerLoader {

	/**
	 * @param isBanner  true时加载data.banner，false时加载data.icon
	 */
	public void loadBanner(DianleData data, final ImageView imageView, Context context,
			boolean isBanner) {
		final String imageUrl = isBanner ? data.banner : data.icon;
		// Bound to the main looper rather than the caller's, so the result reaches the UI thread
		// whichever thread calls loadBanner.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					// decodeStream returns null for data it cannot decode, and that null is what
					// gets posted to the view.
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					// 图片加载失败时不显示
				}
			}
		}).start();
	}
}
