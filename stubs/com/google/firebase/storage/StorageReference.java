// Stand-in for Firebase Storage's StorageReference (not served here): a path below the local
// storage folder (see FirebaseStorage).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StorageReference {

    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The metadata is not kept (see StorageMetadata). */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(this, new ByteArrayInputStream(bytes));
    }

    public UploadTask putStream(InputStream stream) {
        return new UploadTask(this, stream);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(this, destinationFile);
    }

    /** Fails with FileNotFoundException when there is no such object. */
    public Task<Void> delete() {
        return file().delete() ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new FileNotFoundException(path));
    }

    File file() {
        return new File(root, path);
    }
}
