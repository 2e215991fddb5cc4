/*
 * Holds the target ImageView, the avatar URL and the local file path that AdapterListSong queues
 * for download.
 */
package plugin.firebase.shareSong;

import android.widget.ImageView;

class DownloadQuery {
   ImageView img;
   String imageUrl;
   String fileUrl;
   public DownloadQuery(ImageView img, String imageUrl,String fileUrl){
       this.img=img;
       this.imageUrl=imageUrl;
       this.fileUrl=fileUrl;
   }
}
