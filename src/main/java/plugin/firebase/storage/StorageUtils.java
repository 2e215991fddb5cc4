package plugin.firebase.storage;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.Hashtable;

import plugin.sharedsongs.parse.model.SharedSong;
import plugin.utils.listener.ObjectListener;

/**
 * Singleton over Firebase Storage. Uploads take the params "filePath" (the local file) and
 * "storagePath" (where it goes in storage). Each answer is null when the work failed.
 */
public class StorageUtils {
    private static final String TAG = "Firebase";
    private static StorageUtils instance;
    private FirebaseStorage storage = FirebaseStorage.getInstance();

    public static StorageUtils getInstance() {
        if (instance == null) {
            instance = new StorageUtils();
        }
        return instance;
    }

    /**
     * Answers the download URL of the file at path.
     */
    public void getFileURLByPath(String path, final ObjectListener objectListener) {
        Log.d(TAG, "getFileURLByPath: " + path);
        storage.getReference().child(path).getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                objectListener.callback(task.isSuccessful() ? task.getResult().toString() : null);
            }
        });
    }

    /**
     * Answers the storage path of the uploaded song.
     */
    public void uploadSong(Hashtable params, final ObjectListener objectListener) {
        upload(params.get("filePath"), params.get("storagePath")).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                objectListener.callback(task.isSuccessful() ? task.getResult().getStorage().getPath() : null);
            }
        });
    }

    /**
     * Answers the download URL of the uploaded picture.
     */
    public void uploadSharingPicture(Hashtable<Object, Object> params, final ObjectListener objectListener) {
        upload(params.get("filePath"), params.get("storagePath")).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                // getResult throws when the upload failed, which fails the URL task too
                return task.getResult().getStorage().getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                objectListener.callback(task.isSuccessful() ? task.getResult().toString() : null);
            }
        });
    }

    /**
     * Uploads file over the song's violinFile and answers whether it succeeded.
     */
    public void updateSong(File file, SharedSong sharedSong, final ObjectListener objectListener) {
        upload(file.getPath(), sharedSong.getViolinFile()).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                objectListener.callback(task.isSuccessful());
            }
        });
    }

    private Task<UploadTask.TaskSnapshot> upload(Object filePath, Object storagePath) {
        Log.d(TAG, "upload: " + filePath + " to " + storagePath);
        return storage.getReference().child(String.valueOf(storagePath)).putFile(Uri.fromFile(new File(String.valueOf(filePath))));
    }
}
