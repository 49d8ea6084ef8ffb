package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StringUtils {

	public static final StringBuffer outBuffer = new StringBuffer();

	public static final StringBuffer wordBuffer = new StringBuffer();

	public static final char[] SEPARATORS = new char[] { ' ', '.', ',' };

	static {
		new Boolean(true);
		new Boolean(false);
	}

	/**
	 * Input "a;b" gives {"a","b",null}: the array always has one extra trailing null slot, and
	 * empty fields are kept.
	 */
	public static String[] splitSemicolon(String input) {

		String[] row;

		char characters[] = input.toCharArray();
		StringBuffer collector = new StringBuffer();
		Vector vector = new Vector();
		int i = 0;
		while (i < characters.length) {

			if (characters[i] != ';')
				collector.append(characters[i]);
			else {
				vector.addElement(collector.toString());
				collector.delete(0, collector.length());
			}

			i++;
		}

		vector.addElement(collector.toString());

		// Never true, since one element is always added above.
		if (vector.size() == 0)
			return null;
		row = new String[vector.size() + 1];

		vector.copyInto(row);

		return row;
	}

	/**
	 * Splits on CRLF only; text after the last CRLF is dropped, and null is returned when no line
	 * was collected.
	 */
	public static String[] splitLines(String input) {

		Vector vector = new Vector();

		char[] characters = input.toCharArray();
		int off = 0;

		for (int i = 0; i < characters.length - 1; i++) {
			if (characters[i] == '\r' && characters[i + 1] == '\n') {
				// A CRLF at the very start yields no empty first line.
				if (i != 0)
					vector.addElement(new String(characters, off, i - off));
				off = i + 2;
			}
		}

		if (vector.size() == 0) {
			return null;
		}

		String[] row = new String[vector.size()];
		vector.copyInto(row);

		return row;

	}

	public static String readResource(String arg0) throws IOException {

		int i;
		byte[] b;
		String s;
		StringDecoder decoder;
		InputStream stream;

		stream = arg0.getClass().getResourceAsStream(arg0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			while ((i = stream.read()) != -1) {
				out.write(i);
			}
		} finally {
			stream.close();
		}
		b = out.toByteArray();

		decoder = new StringDecoder(b);
		s = decoder.decode(false, b.length);

		return s;
	}

	/**
	 * Replaces /mybtname, /rmtbtname, /my1stname, /mylastname and /mynickname case-insensitively;
	 * unknown /words are kept as written.
	 */
	public static String formatTemplate(String arg0, String arg1,
			String arg2, String arg3, String arg4, String arg5) {

		outBuffer.delete(0, outBuffer.length());
		wordBuffer.delete(0, outBuffer.length());

		outBuffer.append(arg0);
		// The appended space ends a trailing token so it is still replaced; trim removes it
		// afterward.
		outBuffer.append(' ');

		arg0 = outBuffer.toString();
		outBuffer.delete(0, outBuffer.length());

		char[] chars = arg0.toCharArray();

		boolean b = false;

		for (int i = 0; i < chars.length; i++) {

			if (b)
				if (isWordDelimiter(chars[i])) {
					arg0 = wordBuffer.toString();
					wordBuffer.delete(0, wordBuffer.length());
					if (arg0.equalsIgnoreCase("mybtname"))
						outBuffer.append(arg1);
					else if (arg0.equalsIgnoreCase("rmtbtname"))
						outBuffer.append(arg2);
					else if (arg0.equalsIgnoreCase("mylastname"))
						outBuffer.append(arg4);
					else if (arg0.equalsIgnoreCase("my1stname"))
						outBuffer.append(arg3);
					else if (arg0.equalsIgnoreCase("mynickname"))
						outBuffer.append(arg5);
					else {
						outBuffer.append('/');
						outBuffer.append(arg0);
					}

					// The delimiter that ended the token is kept, e.g. "hi /mybtname." becomes "hi
					// Bob." for arg1 "Bob".
					outBuffer.append(chars[i]);
					wordBuffer.delete(0, wordBuffer.length());
					b = false;
				} else
					wordBuffer.append(chars[i]);
			else if (chars[i] == '/')
				b = true;
			else
				outBuffer.append(chars[i]);

		}

		arg0 = outBuffer.toString();
		arg0 = arg0.trim();

		return arg0;
	}

	/**
	 * True for space, period and comma only.
	 */
	private static final boolean isWordDelimiter(char arg0) {
		int i = 0;
		for (; i < SEPARATORS.length; i++)
			if (arg0 == SEPARATORS[i])
				return true;

		return false;
	}

}
