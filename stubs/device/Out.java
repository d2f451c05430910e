/* Stand-in for the game on its device: little-endian writer of the payload of a packet to the debugger. */
package device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Out {

	ByteArrayOutputStream m_buf = new ByteArrayOutputStream();

	public Out intLE(int v) {
		for (int i = 0; i < 32; i += 8)
			m_buf.write(v >> i);
		return this;
	}

	public Out longLE(long v) {
		return intLE((int) v).intLE((int) (v >> 32));
	}

	public Out floatLE(float v) {
		return intLE(Float.floatToRawIntBits(v));
	}

	public Out bool(boolean v) {
		m_buf.write(v ? 1 : 0);
		return this;
	}

	/** The debugger reads UTF-8 bytes up to a 0. */
	public Out string(String s) {
		bytes(s.getBytes(StandardCharsets.UTF_8));
		m_buf.write(0);
		return this;
	}

	public Out bytes(byte[] data) {
		m_buf.write(data, 0, data.length);
		return this;
	}

	public byte[] toBytes() {
		return m_buf.toByteArray();
	}
}
