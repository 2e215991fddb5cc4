// Stand-in for Firebase Storage's upload task (not served); part of the FirebaseStorage
// replacement. The upload itself is a play-services Task of this snapshot.
package com.google.firebase.storage;

public class UploadTask {

    public static class TaskSnapshot {
        private final StorageReference storage;

        TaskSnapshot(StorageReference storage) {
            this.storage = storage;
        }

        /** Where the file was stored. */
        public StorageReference getStorage() {
            return storage;
        }
    }
}
