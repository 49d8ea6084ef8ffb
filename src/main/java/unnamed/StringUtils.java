/*
 * Text helpers for semicolon splitting, CRLF line splitting, loading a resource as decoded text,
 * and filling slash-prefixed placeholders in a message template. formatTemplate builds its result
 * in the two shared static buffers, so concurrent calls would mix their output.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StringUtils {

	public static final StringBuffer outBuffer = new StringBuffer();

	public static final StringBuffer wordBuffer = new StringBuffer();

	public static final char[] SEPARATORS = new char[] { ' ', '.', ',' };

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

		if (vector.size() == 0)
			return null;
		// The array is one slot longer than the number of pieces, so its last element is null;
		// "a;b" gives {"a", "b", null}, and an empty input gives {"", null}.
		row = new String[vector.size() + 1];

		vector.copyInto(row);

		return row;
	}

	public static String[] splitLines(String input) {

		Vector vector = new Vector();

		char[] characters = input.toCharArray();
		int off = 0;

		// Only text terminated by CRLF is kept: "a\r\nb\r\nc" yields {"a", "b"} and drops the
		// unterminated "c". A CRLF at the very start adds no entry, and input with no CRLF returns
		// null.
		for (int i = 0; i < characters.length - 1; i++) {
			if (characters[i] == '\r' && characters[i + 1] == '\n') {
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

	public static String readResource(String path) throws IOException {

		int i;
		byte[] b;
		String s;
		StringDecoder decoder;
		InputStream stream;

		stream = path.getClass().getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole stream is buffered before decoding, and the finally block closes it even if a
		// read fails.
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

	public static String formatTemplate(String text, String localName,
			String remoteName, String firstName, String lastName, String nickname) {

		outBuffer.delete(0, outBuffer.length());
		wordBuffer.delete(0, outBuffer.length());

		outBuffer.append(text);
		// The trailing space ensures a placeholder at the very end still meets a delimiter and is
		// replaced; the trim below removes that space again.
		outBuffer.append(' ');

		text = outBuffer.toString();
		outBuffer.delete(0, outBuffer.length());

		char[] chars = text.toCharArray();

		boolean inWord = false;

		for (int i = 0; i < chars.length; i++) {

			if (inWord)
				if (isWordDelimiter(chars[i])) {
					String word = wordBuffer.toString();
					wordBuffer.delete(0, wordBuffer.length());
					// Names match regardless of case. An unknown token is written back with its
					// slash, so "see /Foo," stays "see /Foo,".
					if (word.equalsIgnoreCase("mybtname"))
						outBuffer.append(localName);
					else if (word.equalsIgnoreCase("rmtbtname"))
						outBuffer.append(remoteName);
					else if (word.equalsIgnoreCase("mylastname"))
						outBuffer.append(lastName);
					else if (word.equalsIgnoreCase("my1stname"))
						outBuffer.append(firstName);
					else if (word.equalsIgnoreCase("mynickname"))
						outBuffer.append(nickname);
					else {
						outBuffer.append('/');
						outBuffer.append(word);
					}

					// The delimiter that ended the token is kept, e.g. "hi /mybtname." becomes "hi
					// Bob." for localName "Bob".
					outBuffer.append(chars[i]);
					wordBuffer.delete(0, wordBuffer.length());
					inWord = false;
				} else
					wordBuffer.append(chars[i]);
			else if (chars[i] == '/')
				inWord = true;
			else
				outBuffer.append(chars[i]);

		}

		text = outBuffer.toString();
		text = text.trim();

		return text;
	}

	/**
	 * Only a space, a period or a comma ends a placeholder; any other character, including '/',
	 * becomes part of it.
	 */
	private static final boolean isWordDelimiter(char c) {
		int i = 0;
		for (; i < SEPARATORS.length; i++)
			if (c == SEPARATORS[i])
				return true;

		return false;
	}

}
