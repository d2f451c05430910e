/* Stand-in for the game on its device: answers the debugger's discovery queries, on the loopback interface only. */
package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

/**
 * Joins 234.5.6.7:4567 on the loopback interface (several devices share the port). A query's text is
 * "ip:port"; the answer, the device's key=value lines, goes by unicast to that address from the address
 * the device serves. Queries naming a non-loopback address are not answered.
 */
class Discovery implements Runnable {

	static final String GROUP = "234.5.6.7";
	static final int PORT = 4567;

	Device m_device;
	MulticastSocket m_socket;
	DatagramSocket m_reply;

	Discovery(Device device) {
		m_device = device;
		try {
			NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
			m_socket = new MulticastSocket(PORT); // binds with SO_REUSEADDR
			m_socket.setNetworkInterface(lo);
			m_socket.setTimeToLive(0);
			m_socket.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), PORT), lo);
			m_reply = new DatagramSocket(new InetSocketAddress(device.m_address, 0));
			Device.daemon("device discovery", this);
		} catch (IOException e) {
			System.err.println("device: no discovery: " + e);
			close();
		}
	}

	public void run() {
		byte[] buf = new byte[1000];
		try {
			while (true) {
				DatagramPacket query = new DatagramPacket(buf, buf.length);
				m_socket.receive(query);
				String text = new String(buf, 0, query.getLength(), StandardCharsets.ISO_8859_1).trim();
				int colon = text.lastIndexOf(':');
				try {
					// numeric addresses only (no name lookup)
					InetAddress to = text.matches("\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+") ? InetAddress.getByName(text.substring(0, colon)) : null;
					if (to == null || !to.isLoopbackAddress()) {
						System.err.println("device: discovery query not from a loopback address ignored: " + text);
						continue;
					}
					byte[] answer = m_device.infos().getBytes(StandardCharsets.UTF_8);
					m_reply.send(new DatagramPacket(answer, answer.length, to, Integer.parseInt(text.substring(colon + 1))));
				} catch (RuntimeException | IOException e) {
					System.err.println("device: bad discovery query '" + text + "': " + e);
				}
			}
		} catch (IOException e) {
			// socket closed
		}
	}

	void close() {
		if (m_socket != null)
			m_socket.close();
		if (m_reply != null)
			m_reply.close();
	}
}
