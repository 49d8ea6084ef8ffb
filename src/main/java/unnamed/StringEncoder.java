package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Re-encodes UTF-8 text for ByteArrayDataOutput.
 */
public final class StringEncoder {

	/**
	 * The bytes DataOutput.writeUTF puts after its length: each char of the text as one byte when
	 * it is 1 to 0x7F, two bytes when it is 0 or up to 0x7FF, three bytes otherwise.
	 */
	public static byte[] encodeUtf(byte[] utf8) throws UnsupportedEncodingException {
		String text = new String(utf8, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// 0 takes the two-byte form C0 80, as writeUTF does, so no zero byte appears.
			if ((c >= 0x01) && (c <= 0x7F)) {
				out.write(c);
			} else if (c <= 0x7FF) {
				out.write(0xC0 | (c >> 6));
				out.write(0x80 | (c & 0x3F));
			} else {
				// A supplementary char arrives as two surrogates, each encoded alone in three
				// bytes, 6 in all.
				out.write(0xE0 | (c >> 12));
				out.write(0x80 | ((c >> 6) & 0x3F));
				out.write(0x80 | (c & 0x3F));
			}
		}
		return out.toByteArray();
	}

	/**
	 * The text as UTF-16: big-endian for width 2, little-endian for width 1, led by the byte order
	 * mark when bom is set.
	 */
	public static byte[] encodeUtf16(byte[] utf8, int width, boolean bom) throws UnsupportedEncodingException {
		String text = (bom ? "\uFEFF" : "") + new String(utf8, "UTF-8");
		// Two bytes per char: "Hi" with the mark gives 6 bytes.
		byte[] result = new byte[text.length() * 2];
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Width 2 puts the high byte first, so the mark is FE FF; any other width puts the low
			// byte first.
			result[2 * i + (width == 2 ? 0 : 1)] = (byte) (c >> 8);
			result[2 * i + (width == 2 ? 1 : 0)] = (byte) c;
		}
		return result;
	}
}
