/*
 * Checks the project's own InputStreamReader, which picks a text encoding from the bytes when none
 * is given. bytes() builds the input as a mark followed by the text in a given charset, and
 * readAll reads it one char at a time until -1.
 */
package cn.gardario.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputStreamReaderTest {

	/**
	 * Mixes Chinese and ASCII, so a wrong decoding changes the result.
	 */
	private static final String TEXT = "中文 text";

	@Test
	public void byteOrderMarksPickTheEncoding() throws Exception {
		// Each case puts that charset's byte-order mark before the text, and the reader must drop
		// it.
		assertEquals(TEXT, readAll(new InputStreamReader(bytes(new byte[] { -1, -2 }, "UTF-16LE"))));
		assertEquals(TEXT, readAll(new InputStreamReader(bytes(new byte[] { -2, -1 }, "UTF-16BE"))));
		assertEquals(TEXT, readAll(new InputStreamReader(bytes(new byte[] { -17, -69, -65 }, "UTF-8"))));
	}

	@Test
	public void textWithoutMarkIsUtf8OrGbk() throws Exception {
		// GBK decoding in this test rests on first loading the table through the static
		// initGBKMap.
		InputStreamReader.initGBKMap(InputStreamReader.class.getResourceAsStream("/gb2uc.map"));

		assertEquals(TEXT, readAll(new InputStreamReader(bytes(new byte[0], "UTF-8"))));
		assertEquals(TEXT, readAll(new InputStreamReader(bytes(new byte[0], "GBK"))));
		// the first block of 4095 bytes ends inside the first Chinese character
		String cut = new String(new char[4094]).replace('\0', 'a') + TEXT;
		assertEquals(cut, readAll(new InputStreamReader(bytes(new byte[0], "UTF-8", cut))));
	}

	@Test
	public void givenEncodingIsNotDetected() throws Exception {
		// Passing a charset skips detection, so the single ISO-8859-1 byte decodes as é.
		Reader reader = new InputStreamReader(bytes(new byte[0], "ISO-8859-1", "é"),
				InputStreamReader.ISO_8859_1);

		assertEquals("é", readAll(reader));
	}

	@Test
	public void readIntoArrayFillsFromOffsetAndSkipCountsChars() throws Exception {
		Reader reader = new InputStreamReader(bytes(new byte[0], "UTF-8"));
		char[] cbuf = new char[6];

		assertEquals(1, reader.skip(1));
		assertEquals(3, reader.read(cbuf, 2, 3));
		// skip(1) passes 中, then three chars land at indexes 2 to 4; later skip(10) stops at the 3
		// chars left, e, x and t.
		assertArrayEquals(new char[] { 0, 0, '文', ' ', 't', 0 }, cbuf);
		assertEquals(3, reader.skip(10));
		assertEquals(-1, reader.read(cbuf, 0, 6));
	}

	private static ByteArrayInputStream bytes(byte[] mark, String charset) throws Exception {
		return bytes(mark, charset, TEXT);
	}

	private static ByteArrayInputStream bytes(byte[] mark, String charset, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(mark);
		out.write(text.getBytes(charset));
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static String readAll(Reader reader) throws Exception {
		StringBuilder text = new StringBuilder();
		int c;
		while ((c = reader.read()) >= 0) {
			text.append((char) c);
		}
		return text.toString();
	}
}
