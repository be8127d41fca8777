// Stand-in for Firebase Storage's FileDownloadTask (not served here): copies the object's file
// from the local folder to the given file (see StorageTask).
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private final StorageReference ref;

    FileDownloadTask(StorageReference ref, File destination) {
        this.ref = ref;
        start(destination);
    }

    @Override
    InputStream open() throws IOException {
        // A missing object fails the task with FileNotFoundException here, whereas Firebase fails
        // it with a StorageException.
        return new FileInputStream(ref.file());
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

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
