// Stand-in for Firebase Storage (its server is not served): a small working replacement. The
// bucket is a local folder that the setting firebase.storageBucket names (target/storage by
// default); uploads copy files into it, and download URLs are file: URLs of the stored files.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storageBucket", "target/storage")), "");
    }
}
