package app.invoice.store;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.invoice.Invoice;
import app.invoice.util.BitmapTrimmer;

import functions.l_2;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import v1.g_2;

/**
 * Keeps each invoice's signature as SVG at signatures/<uid>/<invoiceKey>/signature.svg in Firebase
 * Storage, and renders it into bitmaps.
 */
public final class SignatureStorage {
    private final FirebaseDatabase getDatabase() {
        FirebaseDatabase database = FirebaseDatabase.c();
        return database;
    }

    private final FirebaseStorage getStorage() {
        FirebaseStorage storage = FirebaseStorage.f();
        return storage;
    }

    private final FirebaseUser getCurrentUser() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        return auth.f();
    }

    // Renders the SVG 120 px wide, keeping its aspect ratio
    public final Bitmap svgToBitmap(String svgString) {
        g_2 document = g_2.k(svgString);
        // If f() is 60 and g() is 240, the new height is 120 * 60 / 240 = 30.
        float scaledHeight = ((float) 120 * document.f() / document.g());
        document.s("120");
        document.r(String.valueOf(scaledHeight));
        Bitmap bitmap = Bitmap.createBitmap((int) document.g(), (int) document.f(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        document.n(canvas);
        // The trimmed bitmap is returned, not the full canvas.
        Bitmap resizedBitmap = BitmapTrimmer.trimBorders(bitmap);
        return resizedBitmap;
    }

    // Renders the SVG at the given width, keeping its aspect ratio
    public final Bitmap svgToScaledBitmap(String svgString, int width) {
        g_2 document = g_2.k(svgString);
        float scaledHeight = ((float) width * document.f() / document.g());
        document.s(String.valueOf(width));
        document.r(String.valueOf(scaledHeight));
        Bitmap bitmap = Bitmap.createBitmap((int) document.g(), (int) document.f(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        document.n(canvas);
        Bitmap resizedBitmap = BitmapTrimmer.trimBorders(bitmap);
        return resizedBitmap;
    }

    public final void downloadSignature(Invoice invoiceModel, l_2 bitmap) {
        StorageReference root = getStorage().l();
        FirebaseUser user = getCurrentUser();
        // With no signed-in user, string concatenation puts the literal segment "null" in the
        // path.
        StorageReference signatureRef = root.b("signatures/" + (user != null ? user.E0() : null) + '/' + invoiceModel.getInvoiceKey() + "/signature.svg");
        // download limit of 10 MB
        signatureRef.j(10L * 1024 * 1024).addOnCompleteListener((task) -> onBitmapDownloaded(bitmap, this, task));
    }

    public final void downloadScaledSignature(Invoice invoiceModel, int width, l_2 bitmap) {
        StorageReference root = getStorage().l();
        FirebaseUser user = getCurrentUser();
        StorageReference signatureRef = root.b("signatures/" + (user != null ? user.E0() : null) + '/' + invoiceModel.getInvoiceKey() + "/signature.svg");
        // download limit of 10 MB
        signatureRef.j(10L * 1024 * 1024).addOnCompleteListener((task) -> onScaledBitmapDownloaded(bitmap, this, width, task));
    }

    /**
     * Writes the invoice to users/<uid>/invoices/<invoiceKey>. String.valueOf turns a missing user
     * into the segment "null".
     */
    private final void saveInvoiceRecord(Invoice invoiceModel) {
        DatabaseReference usersRef = getDatabase().f().A("users");
        FirebaseUser user = getCurrentUser();
        usersRef.A(String.valueOf(user != null ? user.E0() : null)).A("invoices").A(invoiceModel.getInvoiceKey()).G(invoiceModel);
    }

    /**
     * A null SVG does nothing. The invoice record is saved only after the upload succeeds, and a
     * failed upload is not reported to anyone.
     */
    public final void uploadSignature(Invoice invoiceModel, String svgString) {
        if (svgString != null) {
            deleteSignature(invoiceModel != null ? invoiceModel.getInvoiceKey() : null);
            StorageReference root = FirebaseStorage.f().l();
            FirebaseUser user = getCurrentUser();
            StorageReference signatureRef = root.b("signatures/" + (user != null ? user.E0() : null) + '/' + (invoiceModel != null ? invoiceModel.getInvoiceKey() : null) + "/signature.svg");
            Charset charset = StandardCharsets.UTF_8;
            byte[] bytes = svgString.getBytes(charset);
            // The content type is set so that the stored file is marked as SVG.
            signatureRef.p(new ByteArrayInputStream(bytes), (new StorageMetadata.Builder()).h("image/svg+xml").a())
                    .addOnSuccessListener((UploadTask.TaskSnapshot taskSnapshot) -> onSignatureUploaded(this, invoiceModel, taskSnapshot));
        }
    }

    /**
     * The result of the delete is not observed.
     */
    public final void deleteSignature(String invoiceKey) {
        StorageReference root = FirebaseStorage.f().l();
        FirebaseUser user = getCurrentUser();
        StorageReference signatureRef = root.b("signatures/" + (user != null ? user.E0() : null) + '/' + invoiceKey + "/signature.svg");
        signatureRef.g();
    }

    /**
     * A failed download hands null to the callback, so callers must accept a null bitmap.
     */
    private static final void onBitmapDownloaded(l_2 callback, SignatureStorage storage, Task task) {
        if (task.isSuccessful()) {
            byte[] bytes = (byte[]) task.getResult();
            String svgString = new String(bytes, m7.c_2.b);
            callback.invoke(storage.svgToBitmap(svgString));
        } else {
            callback.invoke(null);
        }
    }

    private static final void onScaledBitmapDownloaded(l_2 callback, SignatureStorage storage, int width, Task task) {
        if (task.isSuccessful()) {
            byte[] bytes = (byte[]) task.getResult();
            String svgString = new String(bytes, m7.c_2.b);
            callback.invoke(storage.svgToScaledBitmap(svgString, width));
        } else {
            callback.invoke(null);
        }
    }

    private static final void onSignatureUploaded(SignatureStorage storage, Invoice invoiceModel, UploadTask.TaskSnapshot taskSnapshot) {
        storage.saveInvoiceRecord(invoiceModel);
    }
}
