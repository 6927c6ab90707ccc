package com.torleren.android.helpers;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.UUID;

/**
 * Uploads files (profile photos) to storage; the listeners run on the main thread, the success
 * one with the snapshot that gives the file's download URL.
 */
public class FirebaseStorageHelper {
    public static void UploadFile(String path, OnSuccessListener<UploadTask.TaskSnapshot> onSuccess, OnFailureListener onFailure) {
        File file = new File(path);
        // A unique name for each upload
        String name = UUID.randomUUID() + "_" + file.getName();
        FirebaseStorage.getInstance().getReference()
                .child("images/" + name)
                .putFile(Uri.fromFile(file))
                .addOnSuccessListener(onSuccess)
                .addOnFailureListener(onFailure);
    }
}
