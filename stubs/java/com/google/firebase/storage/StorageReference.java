// Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage): a path in the
// stand-in server's store.
package com.google.firebase.storage;

import android.net.Uri;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** Uploads a local file (a file: Uri) in the background; listeners run on the main thread. */
    public UploadTask putFile(Uri file) {
        return new UploadTask(Uri.parse(FirebaseStorage.BASE_URL + path), file);
    }
}
