// Stand-in for Firebase Storage's StorageReference (see FirebaseStorage): putFile copies the bytes behind
// the Uri to <files folder>/storage/<path> and succeeds with a file: download URL to that copy.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path + "/" + name);
    }

    /**
     * The copy finishes before the task is returned, so the task is already complete when callers
     * attach listeners. The real putFile returns an UploadTask that finishes later, after a
     * network upload.
     */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> upload = new TaskCompletionSource<>();
        Application app = ActivityThread.currentApplication();
        File file = new File(app.getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            upload.setResult(new UploadTask.TaskSnapshot(Uri.fromFile(file)));
        } catch (Exception e) {
            upload.setException(e);
        }
        return upload.getTask();
    }
}
