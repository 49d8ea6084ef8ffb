package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Turns the bytes of a text resource into a String.
 */
public final class StringDecoder {

	public byte[] data;

	public StringDecoder(byte[] data) {
		this.data = data;
	}

	/**
	 * Decodes the first length bytes: UTF-16 (big-endian) when utf16 is set, UTF-8 otherwise.
	 */
	public final String decode(boolean utf16, int length) throws UnsupportedEncodingException {
		// length counts bytes, not chars: 4 UTF-16 bytes make 2 chars.
		return new String(data, 0, length, utf16 ? "UTF-16BE" : "UTF-8");
	}
}
