// Stand-in for Firebase Storage's StorageMetadata (not served here): the local folder keeps only
// the bytes, so the builder accepts the content type and cache control and drops them; an upload's
// metadata gives the stored size.
package com.google.firebase.storage;

public class StorageMetadata {

    private long sizeBytes;

    public long getSizeBytes() {
        return sizeBytes;
    }

    static StorageMetadata ofSize(long sizeBytes) {
        StorageMetadata metadata = new StorageMetadata();
        metadata.sizeBytes = sizeBytes;
        return metadata;
    }

    public static class Builder {

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setCacheControl(String cacheControl) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
