/*
 * toByteArray writes one object graph with ObjectOutputStream and toObject reads it back with
 * ObjectInputStream. A null from either side marks failure, and toObject passes a null input
 * through as null.
 */
package com.quatelix.ota.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays. Both return null when the conversion fails.
 */
public class RsSerializer {
    private static final String TAG = "RsSerializer";

    public static byte[] toByteArray(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Closing flushes the object stream's buffered data into bos; read before that, the
            // array would be incomplete.
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            // An object that is not Serializable, or holds such a field, ends up here as
            // NotSerializableException.
            RsLog.e(TAG, "toByteArray: " + e.toString());
            return null;
        }
    }

    public static Object toObject(byte[] bytes) {
        if (bytes == null) {
            // A null array, such as the result of a failed toByteArray, gives null without
            // logging.
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The caller must cast the result to the type that was stored.
            Object obj = ois.readObject();
            ois.close();
            return obj;
        } catch (Exception e) {
            RsLog.e(TAG, "toObject: " + e.toString());
            return null;
        }
    }
}
