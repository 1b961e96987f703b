/*
 * Stores invoice signatures as SVG files in Firebase Storage at
 * signatures/<uid>/<invoiceKey>/signature.svg and turns downloaded SVG text into bitmaps.
 * Downloads fetch the bytes, decode them as UTF-8 and render them at 120 px or at a given width,
 * passing null to the callback when the download fails. Uploading first requests deletion of the
 * previous file and writes the new SVG as UTF-8. Only after a successful upload does it save the
 * invoice under users/<uid>/invoices/<invoiceKey> in the Realtime Database. Every call reads the
 * Firebase instances and the signed-in user afresh, so no state is kept between calls.
 */
package app.invoice.store;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.invoice.Invoice;
import app.invoice.util.BitmapTrimmer;

import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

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

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public final class SignatureStorage {
    private final FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }

    private final FirebaseStorage getStorage() {
        return FirebaseStorage.getInstance();
    }

    /**
     * Returns null when no user is signed in.
     */
    private final FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    // Renders the SVG 120 px wide, keeping its aspect ratio
    public final Bitmap svgToBitmap(String svgString) {
        try {
            SVG document = SVG.getFromString(svgString);
            // If the height is 60 and the width is 240, the new height is 120 * 60 / 240 = 30.
            float scaledHeight = ((float) 120 * document.getDocumentHeight() / document.getDocumentWidth());
            document.setDocumentWidth("120");
            document.setDocumentHeight(String.valueOf(scaledHeight));
            // The float height is truncated by the int cast, so 33.7 becomes 33 px.
            Bitmap bitmap = Bitmap.createBitmap((int) document.getDocumentWidth(), (int) document.getDocumentHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            document.renderToCanvas(canvas);
            return BitmapTrimmer.trimBorders(bitmap);
        } catch (SVGParseException e) {
            // passed on unchecked, as callers do not declare it
            throw new IllegalArgumentException(e);
        }
    }

    // Renders the SVG at the given width, keeping its aspect ratio
    public final Bitmap svgToScaledBitmap(String svgString, int width) {
        try {
            SVG document = SVG.getFromString(svgString);
            // With width 300 and a 600 by 200 document, the height is 300 * 200 / 600 = 100.
            float scaledHeight = ((float) width * document.getDocumentHeight() / document.getDocumentWidth());
            document.setDocumentWidth(String.valueOf(width));
            document.setDocumentHeight(String.valueOf(scaledHeight));
            Bitmap bitmap = Bitmap.createBitmap((int) document.getDocumentWidth(), (int) document.getDocumentHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            document.renderToCanvas(canvas);
            return BitmapTrimmer.trimBorders(bitmap);
        } catch (SVGParseException e) {
            // passed on unchecked, as callers do not declare it
            throw new IllegalArgumentException(e);
        }
    }

    public final void downloadSignature(Invoice invoiceModel, Function1 onBitmap) {
        StorageReference root = getStorage().getReference();
        FirebaseUser user = getCurrentUser();
        StorageReference signatureRef = root.child("signatures/" + (user != null ? user.getUid() : null) + '/' + invoiceModel.getInvoiceKey() + "/signature.svg");
        // download limit of 10 MB
        signatureRef.getBytes(10L * 1024 * 1024).addOnCompleteListener((task) -> onBitmapDownloaded(onBitmap, this, task));
    }

    public final void downloadScaledSignature(Invoice invoiceModel, int width, Function1 onBitmap) {
        StorageReference root = getStorage().getReference();
        FirebaseUser user = getCurrentUser();
        StorageReference signatureRef = root.child("signatures/" + (user != null ? user.getUid() : null) + '/' + invoiceModel.getInvoiceKey() + "/signature.svg");
        // download limit of 10 MB
        signatureRef.getBytes(10L * 1024 * 1024).addOnCompleteListener((task) -> onScaledBitmapDownloaded(onBitmap, this, width, task));
    }

    /**
     * Writes the whole invoice model, replacing whatever is stored under that key.
     */
    private final void saveInvoiceRecord(Invoice invoiceModel) {
        DatabaseReference usersRef = getDatabase().getReference().child("users");
        FirebaseUser user = getCurrentUser();
        usersRef.child(String.valueOf(user != null ? user.getUid() : null)).child("invoices").child(invoiceModel.getInvoiceKey()).setValue(invoiceModel);
    }

    public final void uploadSignature(Invoice invoiceModel, String svgString) {
        // A null SVG string does nothing: no delete, upload or record write.
        if (svgString != null) {
            // The delete is started without waiting for it, and the upload then goes ahead.
            deleteSignature(invoiceModel != null ? invoiceModel.getInvoiceKey() : null);
            StorageReference root = FirebaseStorage.getInstance().getReference();
            FirebaseUser user = getCurrentUser();
            StorageReference signatureRef = root.child("signatures/" + (user != null ? user.getUid() : null) + '/' + (invoiceModel != null ? invoiceModel.getInvoiceKey() : null) + "/signature.svg");
            Charset charset = StandardCharsets.UTF_8;
            // UTF-8 here matches the UTF-8 decoding used when the file is downloaded.
            byte[] bytes = svgString.getBytes(charset);
            // Only success has a listener, so the invoice record is saved only once the file is
            // stored, and a failed upload triggers nothing.
            signatureRef.putStream(new ByteArrayInputStream(bytes), (new StorageMetadata.Builder()).setContentType("image/svg+xml").build())
                    .addOnSuccessListener((UploadTask.TaskSnapshot taskSnapshot) -> onSignatureUploaded(this, invoiceModel, taskSnapshot));
        }
    }

    public final void deleteSignature(String invoiceKey) {
        StorageReference root = FirebaseStorage.getInstance().getReference();
        FirebaseUser user = getCurrentUser();
        StorageReference signatureRef = root.child("signatures/" + (user != null ? user.getUid() : null) + '/' + invoiceKey + "/signature.svg");
        // The delete task's outcome is not observed, so deleting a file that does not exist
        // reports nothing.
        signatureRef.delete();
    }

    /**
     * On success the bytes become text and are rendered at 120 px. An SVG that fails to parse
     * throws IllegalArgumentException from here, so the callback is not invoked. A failed download
     * gives the callback null.
     */
    private static final void onBitmapDownloaded(Function1 callback, SignatureStorage storage, Task task) {
        if (task.isSuccessful()) {
            byte[] bytes = (byte[]) task.getResult();
            String svgString = new String(bytes, Charsets.UTF_8);
            callback.invoke(storage.svgToBitmap(svgString));
        } else {
            callback.invoke(null);
        }
    }

    /**
     * Works like onBitmapDownloaded but renders at the requested width.
     */
    private static final void onScaledBitmapDownloaded(Function1 callback, SignatureStorage storage, int width, Task task) {
        if (task.isSuccessful()) {
            byte[] bytes = (byte[]) task.getResult();
            String svgString = new String(bytes, Charsets.UTF_8);
            callback.invoke(storage.svgToScaledBitmap(svgString, width));
        } else {
            callback.invoke(null);
        }
    }

    /**
     * The upload snapshot is unused; the upload's success alone triggers the record write.
     */
    private static final void onSignatureUploaded(SignatureStorage storage, Invoice invoiceModel, UploadTask.TaskSnapshot taskSnapshot) {
        storage.saveInvoiceRecord(invoiceModel);
    }
}
