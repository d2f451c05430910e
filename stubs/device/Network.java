/* Stand-in for the game on its device: the NETWORK module (a log event per console line, and game packets over UDP to a peer device). */
package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;

/**
 * After SET_ENABLED 1, the session that sent it gets EVENTS: a log event for each line typed on standard
 * input and, with "-peer address:port", a packet-sent event for the game packet each line becomes.
 * Game packets are UDP on loopback: a device receives them on its served address at the same port number
 * as its TCP port, so "-peer" names the other device as the debugger does (address:TCP port). A packet is
 * the longLE id, then the line in UTF-8. Ids rise per device from port * 1000000 + 1, so two devices
 * on different ports never share one; the receiver reports PACKET_RECEIVED with the id it read.
 * Timestamps are microseconds of the day, so events of several devices sort together.
 */
class Network implements Part {

	static final int SET_ENABLED = 0, EVENTS = 1;
	static final int LOG = 1, PACKET_SENT = 2, PACKET_RECEIVED = 3;

	Device m_device;
	volatile Session m_listener; // the session that enabled the events
	DatagramSocket m_socket; // bound when first needed, once the TCP port is known
	long m_sent;

	Network(Device device) {
		m_device = device;
		device.addInputListener(this::line);
	}

	public String id() {
		return "NETWORK";
	}

	public void packet(Session session, int message, In in) throws IOException {
		if (message == SET_ENABLED) {
			boolean enabled = in.intLE() != 0;
			if (enabled || m_listener == session)
				m_listener = enabled ? session : null;
			socket(); // from now on packets from the peer are reported
		}
	}

	void line(String line) {
		event(LOG, 0, line, new byte[0], now());
		String peer = m_device.setting("peer", null);
		if (peer == null)
			return;
		try {
			int colon = peer.lastIndexOf(':');
			InetAddress to = InetAddress.getByName(peer.substring(0, colon));
			if (!to.isLoopbackAddress())
				throw new IOException("the peer must be a loopback address");
			long id;
			synchronized (this) {
				id = m_device.port() * 1000000L + ++m_sent;
			}
			byte[] text = line.getBytes(StandardCharsets.UTF_8);
			long time = now(); // taken before the packet leaves, so the peer's receive time comes after it
			byte[] data = ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN).putLong(id).put(text).array();
			socket().send(new DatagramPacket(data, data.length, to, Integer.parseInt(peer.substring(colon + 1))));
			event(PACKET_SENT, id, line + " (to " + peer + ")", data, time);
		} catch (IOException | RuntimeException e) {
			System.err.println("device: game packet to " + peer + " not sent: " + e);
		}
	}

	/** The game packet socket: UDP on the served address, at the TCP port's number. */
	synchronized DatagramSocket socket() throws IOException {
		if (m_socket == null) {
			m_socket = new DatagramSocket(new InetSocketAddress(m_device.m_address, m_device.port()));
			m_socket.setSoTimeout(1000);
			Device.daemon("device game packets", this::receive);
		}
		return m_socket;
	}

	void receive() {
		byte[] buf = new byte[65536];
		while (!m_device.m_server.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				m_socket.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				break;
			}
			if (p.getLength() < 8)
				continue;
			ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
			long time = now(), id = b.getLong();
			String text = new String(buf, 8, p.getLength() - 8, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOf(buf, p.getLength());
			event(PACKET_RECEIVED, id, text + " (from " + p.getAddress().getHostAddress() + ":" + p.getPort() + ")", data, time);
		}
		m_socket.close();
	}

	static long now() {
		return LocalTime.now().toNanoOfDay() / 1000;
	}

	void event(int type, long id, String text, byte[] data, long time) {
		Session s = m_listener;
		if (s != null)
			s.send(id(), EVENTS, new Out().intLE(1).intLE(type).longLE(id).string(text)
					.longLE(time).intLE(data.length).bytes(data));
	}
}
