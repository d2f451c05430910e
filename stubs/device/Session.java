/* Stand-in for the game on its device: one debugger connection, reading its frames and writing the device's. */
package device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Frame: intLE payloadLength, intLE messageId, 8-byte module id zero-padded, payload. Each frame read
 * goes to the part registered under its module id; frames of unknown modules are dropped.
 */
public class Session implements Runnable {

	Device m_device;
	Socket m_socket;
	OutputStream m_out;
	volatile boolean m_alive = true;

	Session(Device device, Socket socket) throws IOException {
		m_device = device;
		m_socket = socket;
		m_out = new BufferedOutputStream(socket.getOutputStream());
	}

	public boolean isAlive() {
		return m_alive;
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
			byte[] header = new byte[16];
			while (true) {
				in.readFully(header);
				In h = new In(header);
				int length = h.intLE();
				int message = h.intLE();
				int n = 8;
				while (n > 0 && header[8 + n - 1] == 0)
					n--;
				String module = new String(header, 8, n, StandardCharsets.ISO_8859_1);
				if (length < 0)
					throw new IOException("bad payload length " + length);
				byte[] payload = new byte[length];
				in.readFully(payload);
				Part part = m_device.part(module);
				if (part == null)
					continue;
				try {
					part.packet(this, message, new In(payload));
				} catch (Exception e) {
					System.err.println("device: " + module + " message " + message + ": " + e);
				}
			}
		} catch (IOException e) {
			// end of stream or reset: the debugger has gone
		}
		close();
	}

	/** Sends a frame; false when the connection is gone. */
	public synchronized boolean send(String module, int message, Out payload) {
		if (!m_alive)
			return false;
		try {
			byte[] data = payload.toBytes();
			byte[] id = new byte[8];
			byte[] name = module.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(name, 0, id, 0, Math.min(8, name.length));
			m_out.write(new Out().intLE(data.length).intLE(message).bytes(id).bytes(data).toBytes());
			m_out.flush();
			m_device.m_bytesSent.addAndGet(16 + data.length);
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	public void close() {
		m_alive = false;
		try {
			m_socket.close();
		} catch (IOException e) {
		}
		m_device.ended(this);
	}
}
