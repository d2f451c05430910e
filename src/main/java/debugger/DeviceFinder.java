/*
 * Finds devices by multicasting this machine's address and its reply-socket port, as
 * "address:port" text, to a fixed group. A background thread receives each reply on the UDP socket
 * and passes it to the handler. The static interface and address chosen by selectNetworkInterface
 * are shared by all instances and by the static connect methods. They bind the multicast sender
 * and outgoing TCP sockets, and selectNetworkInterface must run before a finder is constructed for
 * its interface to apply.
 */
package debugger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

public class DeviceFinder implements Runnable {

	final static String GROUP = "234.5.6.7";
	final static int MULTICAST_PORT = 4567;
	final static int UDP_PORT = 5678;

	/**
	 * A null value here means the system default is used.
	 */
	static NetworkInterface s_networkInterface = null;
	static InetAddress s_networkInterfaceAddress = null;

	InetAddress m_multiCastGroup;
	MulticastSocket m_multiCastSocket;
	DatagramSocket m_datagramSocket;
	DatagramHandler m_datagramHandler;

	public DeviceFinder(DatagramHandler datagramHandler) {
		m_datagramHandler = datagramHandler;
		try {
			m_multiCastGroup = InetAddress.getByName(GROUP);
			m_multiCastSocket = new MulticastSocket(MULTICAST_PORT);
			if (s_networkInterface != null)
				m_multiCastSocket.setNetworkInterface(s_networkInterface);
			m_datagramSocket = new MulticastSocket(UDP_PORT);
		} catch (IOException e) {
			// without its sockets the finder cannot work: its creator gets the failure
			throw new UncheckedIOException(e);
		}
		// The receive thread starts only once both sockets exist.
		new Thread(this).start();
	}

	public void findDevices() {
		try {
			// Falls back to getLocalHost when no interface address was selected.
			InetAddress ia = s_networkInterfaceAddress != null ? s_networkInterfaceAddress : InetAddress.getLocalHost();
			String str = "" + ia.getHostAddress() + ":" + m_datagramSocket.getLocalPort();
			byte[] msg = str.getBytes();
			DatagramPacket hi = new DatagramPacket(msg, msg.length, m_multiCastGroup, MULTICAST_PORT);
			m_multiCastSocket.send(hi);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Socket connect(DeviceInfos device) throws IOException {
		return connect(device.m_address, device.m_port);
	}

	public static Socket connect(String host, int port) throws IOException {
		if (s_networkInterfaceAddress != null)
			return new Socket(host, port, s_networkInterfaceAddress, 0);
		else
			return new Socket(host, port);
	}

	public void run() {
		try {
			while (true) {
				// A fresh buffer for each datagram lets the handler keep the packet; any part of a
				// datagram past 1000 bytes is dropped by receive.
				byte[] buf = new byte[1000];
				DatagramPacket recv = new DatagramPacket(buf, buf.length);
				m_datagramSocket.receive(recv);
				m_datagramHandler.receivedDatagram(recv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void selectNetworkInterface(String prefix)
			throws Exception {
		System.out.println("selectNetworkInterface:" + prefix);
		Enumeration e = NetworkInterface.getNetworkInterfaces();
		while (e.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) e.nextElement();
			System.out.println(ni.getName() + ":" + ni.getDisplayName());
			Enumeration eia = ni.getInetAddresses();
			while (eia.hasMoreElements()) {
				InetAddress ia = (InetAddress) eia.nextElement();
				System.out.println("   " + ia);
				// This is a substring match on the address text. The first match in enumeration
				// order wins, and with no match the earlier selection is left as it was.
				if (ia.getHostAddress().indexOf(prefix) >= 0) {
					s_networkInterface = ni;
					s_networkInterfaceAddress = ia;
					System.out.println("   found.");
					return;
				}
			}

		}
		System.out.println("using default network interface.");
	}

}
