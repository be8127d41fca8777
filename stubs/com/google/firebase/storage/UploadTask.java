// Stand-in for Firebase Storage's UploadTask (not served here): copies the bytes or stream into
// the object's file in the local folder (see StorageTask).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    private final StorageReference ref;
    private final InputStream stream;

    UploadTask(StorageReference ref, InputStream stream) {
        this.ref = ref;
        this.stream = stream;
        start(ref.file());
    }

    @Override
    InputStream open() {
        return stream;
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot(bytesTransferred, totalByteCount);
    }

    public class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        /** A file: URI of the stored object; FirebaseStorage.getReferenceFromUrl takes it back. */
        public Uri getDownloadUrl() {
            return Uri.fromFile(ref.file());
        }

        public StorageMetadata getMetadata() {
            return StorageMetadata.ofSize(bytesTransferred);
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageReference getStorage() {
            return ref;
        }
    }
}
