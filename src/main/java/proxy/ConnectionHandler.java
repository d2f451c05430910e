/*
 * Receives each accepted socket with its listener, so one handler can serve several ports.
 */
package proxy;

import java.io.IOException;
import java.net.Socket;

/**
 * Callback for incoming connections.
 */

public interface ConnectionHandler
{
	public void acceptConnection(ConnectionListener listener, Socket socket) throws IOException;
}
