package by.talriren.sdk;

import java.io.IOException;
import java.io.Reader;

public class IO {
	/**
	 * Reads all the text of the reader, then closes it.
	 */
	public static String toString(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			int n;
			while ((n = reader.read(buffer)) != -1) {
				text.append(buffer, 0, n);
			}
		} finally {
			reader.close();
		}
		return text.toString();
	}
}
