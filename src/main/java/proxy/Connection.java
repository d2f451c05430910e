/*
 * Wraps a socket in data streams and starts a reader thread that runs the subclass's run method.
 * m_alive is checked by those reader loops and cleared by close.
 */
package proxy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A bidirectional link between client & service.
 */
 
public abstract class Connection implements Runnable
{	
	Socket				m_socket;
	DataInputStream		m_in;
	DataOutputStream	m_out;
	boolean				m_alive;

	Connection(Socket socket) throws IOException
	{
		m_socket = socket;
		m_alive = true;
		m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream())); 
		m_out = new DataOutputStream(m_socket.getOutputStream()); 
		// The reader thread starts once both streams exist.
		new Thread(this).start();
	}

	public String getHostAddress()
	{
		return m_socket.getInetAddress().getHostAddress();
	}	
	
	public boolean isAlive()
	{
		return m_alive;
	}

	public void close()
	{
		try {
			m_alive = false;
			m_socket.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Frame layout is a big-endian int length, an int id, then the payload; null data sends length
	 * 0 and no payload, so it is 8 bytes in all.
	 */
	protected void writePacket(int id, byte[] data) throws IOException
	{
		m_out.writeInt(data != null ? data.length : 0);
		m_out.writeInt(id);
		if (data != null) {
			m_out.write(data);
		}
	}
}
