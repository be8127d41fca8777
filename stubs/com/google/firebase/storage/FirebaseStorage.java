// Stand-in for Firebase Storage's FirebaseStorage (not served here): objects are files in a local
// folder, the system property "firebase.storage.dir" or else <java.io.tmpdir>/firebase-storage,
// read when getInstance() is first called. Download URLs are file: URIs of those files.
package com.google.firebase.storage;

import java.io.File;
import java.net.URI;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File root = new File(System.getProperty("firebase.storage.dir",
            System.getProperty("java.io.tmpdir") + "/firebase-storage"));

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }

    /** Takes a download URL given out by an upload; throws IllegalArgumentException for any other. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String file = new File(URI.create(fullUrl)).getAbsolutePath();
        String base = root.getAbsolutePath() + File.separator;
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException("Not a storage URL: " + fullUrl);
        }
        return new StorageReference(root, file.substring(base.length()));
    }
}
