/*
 * Adds little-endian readers, each of which builds its value one byte at a time, lowest byte
 * first, plus a reader for zero-terminated UTF-8 strings.
 */
package debugger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataInputStreamLE extends DataInputStream {

	public DataInputStreamLE(InputStream in) {
		super(in);
	}

	public long readLongLE() throws IOException {
		long value = 0;
		value |= readUnsignedByte();
		// The cast to long comes before the shift; an int shift of 32 or more would wrap, because
		// the shift distance is taken mod 32.
		value |= (long) readUnsignedByte() << 8;
		value |= (long) readUnsignedByte() << 16;
		value |= (long) readUnsignedByte() << 24;
		value |= (long) readUnsignedByte() << 32;
		value |= (long) readUnsignedByte() << 40;
		value |= (long) readUnsignedByte() << 48;
		value |= (long) readUnsignedByte() << 56;
		return value;
	}

	public int readIntLE() throws IOException {
		int value = 0;
		value |= readUnsignedByte();
		value |= readUnsignedByte() << 8;
		value |= readUnsignedByte() << 16;
		value |= readUnsignedByte() << 24;
		return value;
	}

	public int readShortLE() throws IOException {
		int value = 0;
		value |= readUnsignedByte();
		// The result is unsigned, 0 to 65535; bytes FF FF give 65535, not -1.
		value |= readUnsignedByte() << 8;
		return value;
	}

	public float readFloatLE() throws IOException {
		int value = readIntLE();
		return Float.intBitsToFloat(value);
	}

	/**
	 * One static buffer is shared by every instance, and readString locks on it so concurrent
	 * readers do not mix their bytes.
	 */
	static byte[] s_stringBuffer = new byte[50 * 1024];

	public String readString() throws IOException {
		synchronized (s_stringBuffer) {
			int len = 0;
			byte value = readByte();
			while (value != 0) {
				s_stringBuffer[len++] = value;
				value = readByte();
			}
			// A string whose terminator comes first decodes as "".
			if (len > 0)
				return new String(s_stringBuffer, 0, len, "UTF-8");
			else
				return "";
		}
	}
}
