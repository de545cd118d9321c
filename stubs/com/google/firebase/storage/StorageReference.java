// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase, not
// served): a path in the bucket. putFile copies the file's bytes to <files dir>/firebase-storage/
// <path> (the app's files dir, found through ActivityThread.currentApplication() since the API
// gives no Context) and answers with a file URL of the copy that ends in a unique token, as the
// real service's download URLs do: file:///.../firebase-storage/users/<uid>/image.jpg?token=<uuid>
// (Glide loads it; the app names its cached copies by the text after the last '='). A file that
// cannot be read fails the task. The Task completes on the main thread after the call returns.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StorageReference {

    private final List<String> path;

    StorageReference(List<String> path) {
        this.path = path;
    }

    /** pathString may hold several segments: "profileImage/image.jpg". */
    public StorageReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new StorageReference(childPath);
    }

    public UploadTask putFile(Uri uri) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        Runnable completion;
        try {
            File copy = new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage");
            for (String segment : path) {
                copy = new File(copy, segment);
            }
            copy(new File(uri.getPath()), copy);
            final Uri downloadUrl = Uri.fromFile(copy).buildUpon()
                    .appendQueryParameter("token", UUID.randomUUID().toString()).build();
            completion = new Runnable() {
                @Override
                public void run() {
                    source.setResult(new UploadTask.TaskSnapshot(downloadUrl));
                }
            };
        } catch (final IOException e) {
            completion = new Runnable() {
                @Override
                public void run() {
                    source.setException(e);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(completion);
        return new UploadTask(source.getTask());
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
