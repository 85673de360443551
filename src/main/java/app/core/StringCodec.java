/*
 * Deflates a string into an in-memory byte array in one call, using the charset the caller names.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class StringCodec {
	/**
	 * Encodes text with the named charset and deflates it in the zlib format that
	 * InflaterInputStream reads.
	 */
	public static byte[] compress(String text, String charsetName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bytes);
		out.write(text.getBytes(charsetName));
		// close finishes the deflate stream and writes its checksum; bytes read before it would be
		// cut short.
		out.close();
		return bytes.toByteArray();
	}
}
