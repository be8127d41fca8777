/*
 * Copies an object by writing it to an in-memory byte array and reading it back. Every object
 * reachable from it must be Serializable, and any failure comes out as a RuntimeException.
 */
package com.br.tallania.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Deep copies through Java serialisation, so transient fields come back with their defaults.
 */
public class SerialUtils {

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T cloneObject(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the buffered stream before toByteArray reads the bytes; without it
            // the copy could come back truncated.
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
