package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** The text encodings ByteArrayDataOutput and StringUtils.readResource rest on. */
public class EncodingTest {

    private static final String TEXT = "a\u0000é€\uD83D\uDE00z";

    @Test
    public void writeUtfMatchesDataOutput() throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        new DataOutputStream(expected).writeUTF(TEXT);
        ByteArrayDataOutput out = new ByteArrayDataOutput();
        out.writeUTF(TEXT);
        assertArrayEquals(expected.toByteArray(), Arrays.copyOf(out.buffer, expected.size()));
    }

    @Test
    public void utf16ByWidthAndByteOrderMark() throws Exception {
        ByteArrayDataOutput big = new ByteArrayDataOutput();
        assertEquals(TEXT.length() * 2, big.writeUTF16(TEXT, true, false));
        assertArrayEquals(TEXT.getBytes("UTF-16BE"), Arrays.copyOf(big.buffer, TEXT.length() * 2));

        ByteArrayDataOutput little = new ByteArrayDataOutput();
        assertEquals(TEXT.length() * 2 + 2, little.writeUTF16(TEXT, false, true));
        assertArrayEquals(("\uFEFF" + TEXT).getBytes("UTF-16LE"),
                Arrays.copyOf(little.buffer, TEXT.length() * 2 + 2));
    }

    @Test
    public void decodesUtf8AndUtf16() throws Exception {
        byte[] utf8 = (TEXT + "tail").getBytes("UTF-8");
        assertEquals(TEXT, new StringDecoder(utf8).decode(false, utf8.length - 4));
        byte[] utf16 = TEXT.getBytes("UTF-16BE");
        assertEquals(TEXT, new StringDecoder(utf16).decode(true, utf16.length));
    }
}
