/*
 * Bundles the ImageView to fill, the image URL to download and the file path for saving it.
 */
package plugin.sharedsongs.downloadutils;

import android.widget.ImageView;

public class DownloadImageQuery {
	ImageView img;
	String imageUrl;
	String fileUrl;
	public DownloadImageQuery(ImageView img, String imageUrl, String fileUrl) {
		this.img = img;
		this.imageUrl = imageUrl;
		this.fileUrl = fileUrl;
	}
}
