/*
 * Rebuilds one Java object from serialized bytes; the caller casts the result.
 */
package com.fermax.utils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Utilidades generales.
 */
public class BaseUtils {

    public static Object deserialize(byte[] bytes) throws Exception {
        // The stream is closed on return; a damaged stream or an unknown class throws to the
        // caller.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
