package com.android.ezpark;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from its URL on a background thread and hands it to the callback on the thread
 * that made the loader. A URL that fails to load never calls back, so the view keeps what it shows.
 */
public class AsyncImageLoader {

	public void loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				imageCallback.imageLoaded((Drawable) msg.obj, imageUrl);
			}
		};
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(imageUrl).openStream();
					Drawable drawable = Drawable.createFromStream(is, "src");
					is.close();
					if (drawable != null) {
						handler.sendMessage(handler.obtainMessage(0, drawable));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
