/*
 * A Reader that turns bytes from a stream into chars using one of five encodings: plain single
 * bytes, UTF-16 big or little endian, UTF-8 of up to three bytes, or GBK through a static table
 * loaded by initGBKMap. Every decoder pulls bytes through readByte, which refills the shared
 * buffer from the stream whenever position reaches bufferedSize. The one-argument constructor
 * reads the first block at once and picks the encoding with getCodeType, which also moves position
 * past any byte-order mark. The table must be loaded before GBK text with bytes above 0x80 is
 * decoded.
 */
package cn.gardario.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class InputStreamReader extends Reader {

	public static final int ISO_8859_1 = 0;
	public static final int UNICODEBE = 1;
	public static final int UNICODELE = 2;
	public static final int UTF8 = 3;
	public static final int GBK = 4;

	/**
	 * Shared by every instance; each table entry is two bytes, low byte first.
	 */
	private static byte[] MAP_GB2UC = null;

	private InputStream is;
	private int position = 0;
	private int bufferedSize = 0;
	private byte[] buffer;
	private int enc;

	public InputStreamReader(InputStream is) {
		this.is = is;
		buffer = new byte[4095];
		try {
			bufferedSize = is.read(buffer);
		} catch (Exception e) {
		}
		enc = getCodeType(buffer);
	}

	public InputStreamReader(InputStream is, int enc) {
		this.is = is;
		this.enc = enc;
		buffer = new byte[4095];
	}

	public InputStreamReader(InputStream is, int enc, int bufferSize) {
		this.is = is;
		this.enc = enc;
		buffer = new byte[bufferSize];
	}

	public void close() throws IOException {
		is.close();
		buffer = null;
	}

	public int read(char[] cbuf, int off, int end) throws IOException {

		int len = 0;
		// end becomes an exclusive index, so off 2 with length 5 fills cbuf[2] to cbuf[6].
		end += off;

		switch (enc) {
		case UNICODELE:
			for (len = off; len < end; len++) {
				int c = readUnicodeLE();
				if (c < 0) {
					break;
				}
				cbuf[len] = (char) c;
			}
			break;
		case UNICODEBE:
			for (len = off; len < end; len++) {
				int c = readUnicodeBE();
				if (c < 0) {
					break;
				}
				cbuf[len] = (char) c;
			}
			break;
		case UTF8:
			for (len = off; len < end; len++) {
				int c = readUTF8();
				if (c < 0) {
					break;
				}
				cbuf[len] = (char) c;
			}
			break;
		case GBK:
			for (len = off; len < end; len++) {
				int c = readGBK();
				if (c < 0) {
					break;
				}
				cbuf[len] = (char) c;
			}
			break;
		default:
			for (len = off; len < end; len++) {
				int c = readByte();
				if (c < 0) {
					break;
				}
				cbuf[len] = (char) c;
			}
			break;
		}
		// Returns the count decoded, or -1 when nothing was, as Reader expects at end of stream:
		// off 2 with three chars decoded leaves len 5 and returns 3.
		return len > off ? len - off : -1;
	}

	/**
	 * Counts decoded characters, not bytes.
	 */
	public long skip(long n) throws IOException {
		long len = 0;
		while (len < n) {
			int c = read();
			if (c < 0) {
				break;
			}
			len++;
		}
		return len;
	}

	public int read() throws IOException {

		switch (enc) {
		case UNICODEBE:
			return readUnicodeBE();
		case UNICODELE:
			return readUnicodeLE();
		case UTF8:
			return readUTF8();
		case GBK:
			return readGBK();
		default:
			return readByte();
		}
	}

	public int readUTF8() throws IOException {

		int b;

		b = readByte();
		if (b >= 0) {
			// 110xxxxx starts a two-byte sequence, 1110xxxx a three-byte one; anything else is
			// returned as the byte itself. For E4 B8 AD: 0x4000 | 0x38<<6 | 0x2D = 0x4E2D.
			if (b >> 5 == 0x6) {
				b = (b & 0x1F) << 6 | (readByte() & 0x3F);
			} else if (b >> 4 == 0xe) {
				b = (b & 0x0F) << 12 | (readByte() & 0x3F) << 6
						| (readByte() & 0x3F);
			}
		}
		return b;
	}

	public int readGBK() throws IOException {

		int b;

		b = readByte();
		// Bytes up to 0x80 are returned as they are; a higher lead byte joins its trail byte to
		// form a table index.
		if (b > 0x80) {
			b -= 0x81;
			int b1 = readByte();
			// Each lead row holds 190 trail values from 0x40, with 0x7F skipped. For lead 0x81 and
			// trail 0x41: row 0, offset 1, doubled to byte 2 of the table.
			b = b1 - 0x40 - (b1 > 0x7e ? 1 : 0) + (b * 190);

			b = b << 1;
			if (b > -1 && b < MAP_GB2UC.length - 1) {
				b = (MAP_GB2UC[b] & 0xff) | ((MAP_GB2UC[b + 1] & 0xff) << 8);
			}
		}
		return b;
	}

	/**
	 * The first byte becomes the high 8 bits. getCodeType picks this for a leading FE FF.
	 */
	public int readUnicodeBE() throws IOException {

		int b = readByte();
		if (b >= 0) {
			b = b << 8 | readByte();
		}
		return b;
	}

	public int readUnicodeLE() throws IOException {

		int b = readByte();
		if (b >= 0) {
			// The second byte supplies the high 8 bits.
			b |= readByte() << 8;
		}
		return b;
	}

	/**
	 * Masking to 0..255 keeps -1 free to mean end of stream; a refill that yields no bytes also
	 * returns -1.
	 */
	private int readByte() throws IOException {
		int b = -1;
		if (position < bufferedSize) {
			b = buffer[position++] & 0xff;
		} else {
			bufferedSize = is.read(buffer);
			position = 0;
			if (position < bufferedSize) {
				b = buffer[position++] & 0xff;
			}
		}
		return b;
	}

	/**
	 * Reads as many bytes as available() reports in one call, and closes the stream whether or not
	 * that succeeds.
	 */
	public static void initGBKMap(InputStream gbkmapis) throws IOException {
		try {
			MAP_GB2UC = new byte[gbkmapis.available()];
			gbkmapis.read(MAP_GB2UC);
		} catch (Exception e) {
			MAP_GB2UC = null;
			throw e;
		} finally {
			gbkmapis.close();
		}
	}

	/**
	 * FF FE selects little endian, FE FF big endian and EF BB BF UTF-8, each skipping its mark.
	 * Without a mark a valid UTF-8 scan decides, and GBK is the fallback.
	 */
	private int getCodeType(byte[] head) {

		if (head[0] == -1 && head[1] == -2) {
			position = 2;
			return UNICODELE;
		} else if (head[0] == -2 && head[1] == -1) {
			position = 2;
			return UNICODEBE;
		} else if (head[0] == -17 && head[1] == -69 && head[2] == -65) {
			position = 3;
			return UTF8;
		} else if (isUTF8(head)) {
			return UTF8;
		} else {
			return GBK;
		}
	}

	/**
	 * Scans the whole buffer, including any unfilled zero tail. A sequence cut off by the end of a
	 * full buffer goes on in the next block. An all-ASCII buffer is not counted as UTF-8.
	 */
	boolean isUTF8(byte[] str) {

		// Counts the continuation bytes still expected after a lead byte.
		int nBytes = 0;// UFT8可用1-6个字节编码,ASCII用一个字节
		boolean bAllAscii = true; // 如果全部都是ASCII, 说明不是UTF-8
		for (int i = 0; i < str.length; i++) {
			int chr = str[i] & 0xff;
			if ((chr & 0x80) != 0) {
				bAllAscii = false;
			}

			if (nBytes == 0) {
				if (chr >= 0x80) {
					if (chr >= 0xFC && chr <= 0xFD) {
						nBytes = 6;
					} else if (chr >= 0xF8) {
						nBytes = 5;
					} else if (chr >= 0xF0) {
						nBytes = 4;
					} else if (chr >= 0xE0) {
						nBytes = 3;
					} else if (chr >= 0xC0) {
						nBytes = 2;
					} else {
						// A byte from 0x80 to 0xBF cannot start a sequence.
						return false;
					}
					nBytes--;
				}
			} else {
				// Each continuation byte must match 10xxxxxx.
				if ((chr & 0xC0) != 0x80) {
					return false;
				}
				nBytes--;
			}
		}

		if (nBytes > 0 && bufferedSize < str.length) { // 违反规则
			return false;
		}

		if (bAllAscii) { // 如果全部都是ASCII, 说明不是UTF-8
			return false;
		}

		return true;
	}

}
