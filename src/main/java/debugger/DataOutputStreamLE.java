/*
 * Writes little-endian ints and floats, zero-terminated strings and raw bytes to a wrapped stream.
 * Each method is synchronized on the instance, so a multi-byte value from one thread is not split
 * by another thread's writes. The two float methods write the same bytes.
 */
package debugger;

import java.io.IOException;
import java.io.OutputStream;

public class DataOutputStreamLE {

	OutputStream m_out;

	DataOutputStreamLE(OutputStream out) {
		m_out = out;
	}

	public OutputStream getOutputStream() {
		return m_out;
	}

	public synchronized void writeIntLE(int value) throws IOException {
		m_out.write(value & 0xff);
		m_out.write((value & 0xff00) >> 8);
		m_out.write((value & 0xff0000) >> 16);
		// The arithmetic shift leaves sign copies in the upper bits, but write(int) keeps only the
		// low 8 bits, which are the top byte.
		m_out.write((value & ~0xffffff) >> 24);
	}

	public synchronized void writeFloattLE(float value) throws IOException {
		writeIntLE(Float.floatToRawIntBits(value));
	}

	public synchronized void writeFloatLE(float value) throws IOException {
		writeIntLE(Float.floatToRawIntBits(value));
	}

    public synchronized void writeString(String str) throws IOException {
		for (int i = 0; i < str.length(); i++)
			m_out.write(str.charAt(i));
		m_out.write(0);
	}

	public synchronized void writeByte(int b) throws IOException {
		m_out.write(b);
	}

	public synchronized void writeBytes(byte[] b) throws IOException {
		m_out.write(b);
	}

	public synchronized void writeBytes(byte[] b, int off, int len) throws IOException {
		m_out.write(b, off, len);
	}
}
