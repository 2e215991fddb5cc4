// Stand-in for Firebase Storage's reference (not served); part of the FirebaseStorage
// replacement: a path in the bucket folder. Work runs in the background; a path with no stored
// file fails.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * Paths map to files under a local folder: putFile copies the file at the Uri's path and returns a
 * plain Task, not Firebase's cancellable UploadTask, and download URLs are local file: URIs.
 */
public class StorageReference {
    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /** For example "songs" then "/a.mid//" gives "/songs/a.mid". */
    public StorageReference child(String pathString) {
        String joined = ("/" + path + "/" + pathString).replaceAll("/+", "/");
        return new StorageReference(bucket, joined.length() > 1 ? joined.replaceAll("/$", "") : joined);
    }

    public String getPath() {
        return path.isEmpty() ? "/" : path;
    }

    private File file() {
        return new File(bucket, path);
    }

    public Task<UploadTask.TaskSnapshot> putFile(final Uri uri) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<UploadTask.TaskSnapshot>() {
            @Override
            public UploadTask.TaskSnapshot call() throws Exception {
                file().getParentFile().mkdirs();
                Files.copy(new File(uri.getPath()).toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
                return new UploadTask.TaskSnapshot(StorageReference.this);
            }
        });
    }

    public Task<Uri> getDownloadUrl() {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<Uri>() {
            @Override
            public Uri call() throws Exception {
                if (!file().isFile()) {
                    throw new FileNotFoundException("Object does not exist at location " + getPath());
                }
                return Uri.fromFile(file().getAbsoluteFile());
            }
        });
    }
}
