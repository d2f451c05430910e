/*
 * Joins one debugger socket to one device socket. The debugger first sends the device address as a
 * UTF string and a port int. The proxy connects there, and from then on each side's thread copies
 * raw bytes to the other side. When either side ends, closeLink closes both, and the other side's
 * blocked read fails so its thread ends too.
 */
package proxy;

import java.io.IOException;
import java.net.Socket;

/**
 * Glues connections of the debugger and the device together.
 */
 
public class Link
{	
	DebuggerConnection	m_debuggerConnection;
	DeviceConnection	m_deviceConnection;

	Link(Socket debuggerSocket) throws IOException
	{
		m_debuggerConnection = new DebuggerConnection(debuggerSocket);
	}

	void closeLink()
	{
		// The device connection exists only after the handshake and connect succeeded, hence the
		// null checks.
		if (m_debuggerConnection != null)
			m_debuggerConnection.close();
		if (m_deviceConnection != null)
			m_deviceConnection.close();
	}	
	
	class DebuggerConnection extends Connection
	{
		DebuggerConnection(Socket socket) throws IOException
		{
			super(socket);
		}

		public void run()
		{
			try { 	
				String ip = m_in.readUTF();
				int port = m_in.readInt();
				System.out.println("Connecting to device "+ip+":"+port);
				m_deviceConnection = new DeviceConnection(new Socket(ip, port));

				// Bytes are forwarded unframed in chunks of up to 512 and flushed at once, so
				// nothing waits in a buffer.
				byte[] buffer = new byte[512];
				int count;
				while (m_alive && (count = m_in.read(buffer)) >= 0) {
					m_deviceConnection.m_out.write(buffer, 0, count);
					m_deviceConnection.m_out.flush();
				}
			}
			catch (IOException e) {
				System.out.println("Connection reset: "+e.toString());
			}
			m_alive = false;
			closeLink();
		}
	}	

	class DeviceConnection extends Connection
	{
		DeviceConnection(Socket socket) throws IOException
		{
			super(socket);
		}

		public void run()
		{
			try { 				
				byte[] buffer = new byte[512];
				int count;
				while (m_alive && (count = m_in.read(buffer)) >= 0) {
					m_debuggerConnection.m_out.write(buffer, 0, count);
					m_debuggerConnection.m_out.flush();
				}
			}
			catch (IOException e) {
				System.out.println("Connection reset: "+e.toString());
			}
			m_alive = false;
			closeLink();
		}
	}	
}
