// Stands in for shutterbug's FetchableImageView (com.applidium.shutterbug.FetchableImageView): an ImageView that shows a
// placeholder, fetches the image at a URL off the UI thread and shows it once it arrives.
package com.applidium.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FetchableImageView extends ImageView {
	private String mUrl;

	public FetchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(String url, int placeholderResId) {
		setImage(url, placeholderResId == 0 ? null : getContext().getResources().getDrawable(placeholderResId));
	}

	/** Shows placeholder now and the URL's image when it has come; a null or empty URL fetches nothing. */
	public void setImage(final String url, Drawable placeholder) {
		mUrl = url;
		setImageDrawable(placeholder);
		if (url == null || url.length() == 0)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = fetch(url);
				if (bmp != null)
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// a later setImage wins over this answer
							if (url.equals(mUrl))
								setImageBitmap(bmp);
						}
					});
			}
		}).start();
	}

	static Bitmap fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("djd", "FetchableImageView: " + url + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
