/*
 * Downloads one image and shows it as a circle in an ImageView, then saves a downsampled JPEG copy
 * to a file. doInBackground takes the image URL and file path. onPostExecute runs on the UI
 * thread, and it then hands its slot back to LoadImageManager and asks it to start the next queued
 * download.
 */
package plugin.sharedsongs.downloadutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

	private static final String TAG = "Firebase";
	private String path = "";
	Context context;
	ImageView imageView;
	private BitmapFactory.Options options;
	File file;

	public ImageDownloaderTask(ImageView imageView, Context context) {
		super();
		this.context = context;
		this.imageView = imageView;
		this.options = new BitmapFactory.Options();

	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bmp = null;
		if (params[0] != null)
			this.path = params[0];
		try {
			InputStream in = new URL(params[0]).openStream();
			bmp = BitmapFactory.decodeStream(in);
			// If the stream fails to open, file stays null, but bmp is then null too, so the save
			// step in onPostExecute is skipped.
			file = new File(params[1]);
			in.close();

		} catch (IOException e) {
			Log.d(TAG, "Download Img false " + e.getMessage() + "\nurl: " + params[0]);
		}
		return bmp;
	}


	/**
	 * Doubles the factor while half of each side, divided by it, still reaches the request. For
	 * example, 1000x800 with 120x120 gives 500/400 at 1, 250/200 at 2, and 125/100 at 4, where 100
	 * < 120 stops it and 4 is returned. The parameter order is height, width, reqWidth, reqHeight.
	 */
	public static int calculateInSampleSize(int height, int width,
                                     int reqWidth, int reqHeight) {
		// Raw height and width of image

		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task neither shows nor saves its bitmap, but it still releases its slot
		// below.
		if (isCancelled()) {
			bitmap = null;
		}
		if (imageView != null) {
			// The tag must equal this task's URL, so a view reused for another item in the
			// meantime keeps its newer image.
			if (imageView != null && bitmap != null && this.path != null && imageView.getTag() != null
					&& imageView.getTag().toString().equals(path) && context != null) {
				RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
				roundDrawable.setCircular(true);
				imageView.setImageDrawable(roundDrawable);
			}
			// save image
			try {

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The file is written only with a picture, so no empty copy is saved.
				if (bitmap != null) {
					OutputStream outfile = new FileOutputStream(file);
					// The full bitmap is compressed to JPEG in memory and decoded back with
					// inSampleSize, so the saved file holds the reduced image, not the one shown.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					int height = bitmap.getHeight();
					int width = bitmap.getWidth();
					options.inSampleSize = calculateInSampleSize(height, width, 120, 120);
					bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()), null, options);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outfile);
					// Only the re-decoded copy is recycled, because bitmap now points to it; the
					// original stays in use by the drawable.
					bitmap.recycle();
					outfile.flush();
					outfile.close();
				}
				out.flush();
				out.close();

			} catch (Exception e) {
				Log.d(TAG, "Save Img false " + e.getMessage() + "\nfile: " + file);
			}

		}

		// This returns the slot taken in LoadImageManager.execute, and the cap keeps the counter
		// from rising above the maximum.
		if (LoadImageManager.numTaskLoad <= LoadImageManager.maxNumTaskLoad)
			LoadImageManager.numTaskLoad++;
		LoadImageManager.getInstance().execute();
	}
}
