/*
 * Loads one remote image per call into an ImageView. DisplayImage tags the view with the URL and
 * shows the placeholder. It then starts a LoadImage task, which downloads and decodes the image
 * off the UI thread. The result is applied only if the view's tag still names that URL.
 */
package nordetix.iner.lazyloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import pl.telmetix.R;

/**
 * Loads list thumbnails off the UI thread. The ImageView shows a placeholder until its image
 * arrives; a failed load leaves the placeholder.
 */
public class ImageLoader {

	// Each ImageView brings its own context, so the one given here is not kept.
	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView) {
		// A recycled row may be asked for another image before this one arrives: the tag says
		// which one it wants now.
		imageView.setTag(url);
		imageView.setImageResource(R.drawable.thumb_placeholder);
		// A new download on every call; this class caches nothing.
		new LoadImage(url, imageView).execute();
	}

	private static class LoadImage extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;

		LoadImage(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream is = new URL(url).openStream();
				try {
					// decodeStream gives null for data it cannot decode, which leaves the
					// placeholder.
					return BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A bitmap for a URL the view no longer wants is dropped, so a recycled row never
			// shows the previous row's image.
			if (bitmap != null && url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
