/*
 * Framed message exchange for device discovery between the debugger and the proxy. The debugger
 * side sends MSG_REQUEST_DEVICES, and the proxy side reacts by starting Main.findDevices. The
 * proxy then sends one MSG_DEVICE_FOUND frame per device report, and the debugger side passes each
 * payload to its DeviceFinderFrame. Both sides read frames in the layout Connection.writePacket
 * writes.
 */
package proxy;

import debugger.DeviceFinderFrame;

import java.io.IOException;
import java.net.Socket;

/**
 * Interface to debugger/DeviceFinder.
 */

public abstract class Finder
{	
	// outgoing message ids
	static final int MSG_REQUEST_DEVICES	= 0;

	// incoming message ids
	static final int MSG_DEVICE_FOUND		= 1;
	
	static class FinderConnection extends Connection
	{
		FinderConnection(Socket socket) throws IOException
		{
			super(socket);
		}

		/**
		 * Any exception, including end of stream when the peer closes, ends the loop; onClose then
		 * runs on this reader thread.
		 */
		public void run()
		{
			try {
				while (m_alive) {
					int count = m_in.readInt();
					int id = m_in.readInt();
					// The peer's length is the array size: zero gives an empty payload, and a
					// negative value throws and ends the connection.
					byte[] data = new byte[count];
					m_in.readFully(data);
					processPacket(id, data);
					Thread.yield();
				}
			}
			catch (Exception e) {
				System.out.println("Connection reset: "+e.toString());
			}
			m_alive = false;
			onClose();
		}

		void processPacket(int id, byte[] data) throws IOException
		{
		}
		
		void onClose() {}
	}	

	public static class ProxyConnection extends FinderConnection
	{
		ProxyConnection(Socket socket)  throws IOException
		{
			super(socket);
		}

		void sendDeviceFound(String data) throws IOException
		{
			// Encoded with the platform default charset.
			byte[] bytes = data.getBytes();
			System.out.println("sendDeviceFound "+data);
			writePacket(MSG_DEVICE_FOUND, bytes);
		}

		void processPacket(int id, byte[] data) throws IOException
		{
			switch (id) {
				case MSG_REQUEST_DEVICES:
					Main.findDevices();
					break;
			}
		}
		
		/**
		 * Takes this connection out of Main's list so no further device reports are sent to it.
		 */
		void onClose()
		{
			Main.finderConnectionClosed(this);
		}		
	}
	
	public static class DebuggerConnection extends FinderConnection
	{
		DeviceFinderFrame	m_finder;

		public DebuggerConnection(DeviceFinderFrame finder, Socket socket) throws IOException
		{
			super(socket);
			m_finder = finder;
		}

		public void requestDevices() throws IOException
		{
			writePacket(MSG_REQUEST_DEVICES, null);
		}
		
		void processPacket(int id, byte[] data) throws IOException
		{
			switch (id) {
				case MSG_DEVICE_FOUND:
					m_finder.receivedProxyDevice(data);
					break;
			}
		}		
	}
}
