// Stand-in for Firebase Cloud Storage: a file in the app's storage folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException(file + " is larger than " + maxDownloadSizeBytes + " bytes"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, bytes);
            return Tasks.forResult(bytes.toByteArray());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Writes at once and ignores the metadata, which Firebase stores with the uploaded object.
     */
    public Task<UploadTask.TaskSnapshot> putStream(InputStream stream, StorageMetadata metadata) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(stream, out);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        // A file that can't be deleted fails with FileNotFoundException here, where Firebase fails
        // with a StorageException.
        return file.delete() ? Tasks.forResult(null) : Tasks.forException(new FileNotFoundException(file.getPath()));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
