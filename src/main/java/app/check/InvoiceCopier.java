/*
 * Deep-copies any Serializable object by writing it to an in-memory byte array and reading a new
 * graph back; the caller casts the Object result.
 */
package app.check;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class InvoiceCopier {

    /**
     * Deep copy through Java serialization, so every nested object (client, items, payment) is a
     * new instance.
     */
    public static Object copy(Serializable source) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(source);
            // Closing flushes the object stream, so the array holds the whole graph before it is
            // read back.
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A nested object that cannot be serialized fails here as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
