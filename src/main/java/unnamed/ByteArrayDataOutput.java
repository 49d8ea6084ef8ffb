/*
 * Collects written values in a growable byte array, writing multi-byte numbers most significant
 * byte first as DataOutput requires. Each write checks for room, calls grow when the data would
 * reach the end of the buffer, then copies the bytes at count and advances it. Strings pass
 * through StringEncoder, and writeUTF puts a two-byte length before the encoded bytes. Callers
 * read the result from the public buffer, and reset lets the same object be reused.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A simple byte array which resizes itself as data is written, exposed
 * through the {@link DataOutput} interface.
 * 
 */
public final class ByteArrayDataOutput implements DataOutput {
	/**
	 * Next write position and number of valid bytes in buffer; the bytes from count to the end are
	 * spare.
	 */
	private int count = 0;

	public byte[] buffer = null;

	public ByteArrayDataOutput() {
		buffer = new byte[512];
		count = 0;
	}

	/**
	 * Grows by at least 512 bytes, or by needed if that is larger, keeping the existing bytes; any
	 * allocation failure, including running out of memory, is reported as IOException.
	 */
	private void grow(int needed) throws IOException {
		try {
			byte[] grown = new byte[buffer.length + Math.max(512, needed)];
			System.arraycopy(buffer, 0, grown, 0, buffer.length);
			buffer = grown;
		} catch (Throwable t) {
			throw new IOException("Cannot allocate buffer. Possibly out of memory");
		}
	}

	/**
	 * Resets the write position so that the object can be reused.
	 * 
	 * @param forcefully
	 *            true to also replace the buffer with a new 512-byte one
	 */
	public final void reset(boolean forcefully) {
		// Without forcefully the old array and its capacity are kept, and later writes overwrite
		// the old bytes.
		if (forcefully) {
			buffer = new byte[512];
		}
		count = 0;
	}

	public final void write(byte[] b, int off, int len) throws IOException {
		// The >= test also grows when the data would exactly fill the buffer, so one byte always
		// stays free. Example: length 512, count 500, len 20 gives grow(9), and the buffer becomes
		// 1024 bytes.
		if (count + len >= buffer.length ) {
			grow(count + len - buffer.length + 1);
		}
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	public final void write(byte[] b) throws IOException {
		if (count + b.length >= buffer.length ) {
			grow(count + b.length - buffer.length + 1);
		}
		System.arraycopy(b, 0, buffer, count, b.length);
		count += b.length;
	}

	public final void write(int b) throws IOException {
		if (count + 1 >= buffer.length) {
			grow(1);
		}
		buffer[count++] = (byte) (0xFF & b);
	}

	public final void writeBoolean(boolean v) throws IOException {
		if (count + 1 >= buffer.length ) {
			grow(1);
		}
		buffer[count++] = (byte) (v ? 1 : 0);
	}

	public final void writeByte(int v) throws IOException {
		if (count + 1 >= buffer.length) {
			grow(1);
		}
		buffer[count++] = (byte) (0xFF & v);
	}

	public final void writeChar(int v) throws IOException {
		if (count + 2 >= buffer.length ) {
			grow(2);
		}
		buffer[count++] = (byte) (0xFF & (v >> 8));
		buffer[count++] = (byte) (0xFF & v);
	}

	/**
	 * Writes the low byte of each char, as DataOutput defines.
	 */
	public final void writeBytes(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			writeByte(s.charAt(i));
		}
	}

	/**
	 * Each char goes out as two bytes, high byte first, through writeChar.
	 */
	public final void writeChars(String s) throws IOException {
		char[] c = s.toCharArray();

		for (int i = 0; i < c.length; i++) {
			this.writeChar(c[i]);
		}
	}

	public final void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	public final void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public final void writeInt(int v) throws IOException {
		if (count + 4 >= buffer.length ) {
			grow(4);
		}
		buffer[count++] = (byte) (0xFF & (v >> 24));
		buffer[count++] = (byte) (0xFF & (v >> 16));
		buffer[count++] = (byte) (0xFF & (v >> 8));
		buffer[count++] = (byte) (0xFF & v);
	}

	public final void writeLong(long v) throws IOException {
		if (count + 8 >= buffer.length ) {
			grow(8);
		}
		// The bytes come out most significant first.
		buffer[count++] = (byte) (0xFF & (v >> 56));
		buffer[count++] = (byte) (0xFF & (v >> 48));
		buffer[count++] = (byte) (0xFF & (v >> 40));
		buffer[count++] = (byte) (0xFF & (v >> 32));
		buffer[count++] = (byte) (0xFF & (v >> 24));
		buffer[count++] = (byte) (0xFF & (v >> 16));
		buffer[count++] = (byte) (0xFF & (v >> 8));
		buffer[count++] = (byte) (0xFF & v);
	}

	/**
	 * endianness picks the width passed to StringEncoder, 2 when true and 1 when false; the
	 * returned value is the length of the encoded array, which is how many bytes were appended.
	 */
	public final int writeUTF16(String str, boolean endianness,
			boolean writeBOM) throws IOException {

		try {
			int width = endianness ? 2 : 1;
			byte[] src = str.getBytes("UTF-8");
			byte[] destination;
			
			destination = StringEncoder.encodeUtf16(src, width, writeBOM);
			write( destination );
			return destination.length;
			
		} catch (java.io.IOException e) {
			// I/O errors pass through unchanged; anything else thrown while encoding is wrapped in
			// an IOException carrying its message.
			throw e;
		} catch (Throwable e) {
			throw new IOException("Error in writeUTF16: " + e.getMessage());
		}
	}

	public final void writeShort(int v) throws IOException {
		if (count + 2 >= buffer.length) {
			grow(2);
		}
		buffer[count++] = (byte) (0xFF & (v >> 8));
		buffer[count++] = (byte) (0xFF & v);
	}

	public final void writeUTF(String str) throws IOException {
		try {
			byte[] src = str.getBytes("UTF-8");
			byte[] array = StringEncoder.encodeUtf(src);
			// The prefix is the encoded array's length, written as two bytes, high byte first,
			// before the bytes themselves.
			writeShort( (short)array.length );
			write( array );
		} catch (java.io.IOException e) {
			throw e;
		} catch (Throwable e) {
			throw new IOException("Error in writeUTF: " + e.getMessage());
		}
	}
}
