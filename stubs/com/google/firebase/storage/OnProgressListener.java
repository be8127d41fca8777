// Stand-in for Firebase Storage's OnProgressListener (not served here): called on the main looper
// after each chunk an UploadTask or FileDownloadTask copies.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
