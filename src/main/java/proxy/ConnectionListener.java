/*
 * Opens a server socket on the port and accepts clients forever on its own thread. Each socket is
 * handed to the handler on that thread, so a slow handler delays the next accept.
 */
package proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Waits for a client connection.
 */

public class ConnectionListener implements Runnable
{
	ConnectionHandler	m_handler;
	ServerSocket		m_socket;

	public ConnectionListener(ConnectionHandler handler, int port) throws IOException
	{
		m_handler = handler;
		m_socket = new ServerSocket(port);
		System.out.println("Listening on port "+port);
		new Thread(this).start();
	}

	public void run()
	{
		while (true) {
			try {
				Socket socket = m_socket.accept();
				System.out.println("Client connected");
				m_handler.acceptConnection(this, socket);	
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
