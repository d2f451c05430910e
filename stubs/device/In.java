/* Stand-in for the game on its device: little-endian reader over the payload of a packet from the debugger. */
package device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class In {

	ByteBuffer m_buf;

	public In(byte[] payload) {
		m_buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
	}

	public int intLE() {
		return m_buf.getInt();
	}

	public long longLE() {
		return m_buf.getLong();
	}

	public float floatLE() {
		return m_buf.getFloat();
	}

	public boolean bool() {
		return m_buf.get() != 0;
	}

	/** The debugger sends the low 8 bits of each char, then 0. */
	public String string() {
		StringBuilder sb = new StringBuilder();
		for (byte b = m_buf.get(); b != 0; b = m_buf.get())
			sb.append((char) (b & 0xff));
		return sb.toString();
	}

	public byte[] bytes(int count) {
		byte[] data = new byte[count];
		m_buf.get(data);
		return data;
	}

	public int remaining() {
		return m_buf.remaining();
	}
}
