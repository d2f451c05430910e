/*
 * Describes how to reach one device. With a proxy address set, it connects to the proxy at
 * proxy.Main.LINK_PORT and first sends the target host (writeUTF) and port (a big-endian int)
 * before returning the socket. Without a proxy, it connects through m_device, and m_host and
 * m_port are not used.
 */
package debugger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Connector {

	DeviceInfos m_device;
	String m_host;
	int m_port;
	String m_proxyAddress;
	
	public Connector(DeviceInfos device, String host, int port, String proxyAddress) {
		m_device = device;
		m_host = host;
		m_port = port;
		m_proxyAddress = proxyAddress;
	}
	
	public Socket connect() throws IOException {
		Socket socket = null;
		if (m_proxyAddress != null) {
			socket = DeviceFinder.connect(m_proxyAddress, proxy.Main.LINK_PORT);
			try {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeUTF(m_host);
				out.writeInt(m_port);
			} catch (IOException e) {
				socket.close(); // the caller never gets this socket
				throw e;
			}
		} else {
			socket = DeviceFinder.connect(m_device);
		}
		return socket;
	}
}
