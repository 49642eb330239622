/*
 * Round-trips objects through Java serialization in memory. serialize writes one object graph to a
 * byte array, and deserialize reads it back. Every object in the graph must be Serializable.
 */
package com.fenvelin.libs.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a Serializable object into bytes and back (Java serialization), for sending objects to a
 * wearable.
 */
public class ByteArraySerializer {

	public static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		// Closing flushes the stream's buffered data, which toByteArray would otherwise miss.
		oos.close();
		return bos.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return ois.readObject();
		} finally {
			// The finally block closes the stream even when readObject throws.
			ois.close();
		}
	}
}
