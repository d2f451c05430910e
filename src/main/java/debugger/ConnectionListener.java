/*
 * Binds a server socket to the given port, so a bind failure reaches the constructor's caller. It
 * then accepts clients forever on its own thread and passes each socket to the finder frame.
 * Accept errors are printed, and the loop goes on.
 */
package debugger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionListener implements Runnable
{
	ServerSocket m_socket;
	DeviceFinderFrame m_finder;
	
	public ConnectionListener(DeviceFinderFrame finder, int port) throws IOException
	{
		m_finder = finder;
		m_socket = new ServerSocket(port);
		System.out.println("Listening on port " + port);
		new Thread(this).start();
	}
	
	public void run()
	{
		while(true)
		{
			try
			{
				Socket socket = m_socket.accept();
				System.out.println("Client connected");
				m_finder.acceptConnection(socket);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
	}
	

}
