// Stand-in for com.google.firebase.storage.UploadTask (Firebase Storage): PUTs the file's bytes to
// its storage address on a background thread; the real play-services Task behind it calls the
// success and failure listeners on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the whole file into memory and sends it in one PUT on a new thread; an I/O error or a
 * non-2xx status fails the task. Unlike Firebase's resumable, retried uploads, it offers no pause,
 * cancel or progress, and its download address is the upload address itself, without an access
 * token.
 */
public class UploadTask {
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    UploadTask(final Uri target, final Uri file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    upload(target, readFile(file));
                    source.setResult(new TaskSnapshot(target));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }, "UploadTask").start();
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    private static byte[] readFile(Uri file) throws IOException {
        InputStream in = new FileInputStream(new File(file.getPath()));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void upload(Uri target, byte[] bytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("Storage answered HTTP " + code + " for " + target);
        } finally {
            connection.disconnect();
        }
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        /** The address where the stored file is served back. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
