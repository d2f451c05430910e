/*
 * Entry point for the proxy. It starts a DeviceFinder that reports device datagrams back here and
 * listens for finder clients on FINDER_PORT. Unless -p2p is given, it also accepts link clients on
 * LINK_PORT. Finder clients trigger discovery, and each device datagram is sent as text to every
 * open finder connection, with the sender address and the proxyLink flag added.
 */
package proxy;

import debugger.DatagramHandler;
import debugger.DeviceFinder;
import debugger.DeviceInfos;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.Vector;

/**
 * Debugger proxy application.
 */
 
public class Main implements ConnectionHandler, DatagramHandler
{	
	public static final int	FINDER_PORT		= 7930;
	public static final int	LINK_PORT			= 7931;

	private static DeviceFinder			s_deviceFinder;
	
	/**
	 * Guarded by synchronizing on the vector itself, in accept, close and broadcast alike.
	 */
	private static Vector				s_finderConnections = new Vector();  // <Finder.ProxyConnection>
	private static ConnectionListener	s_finderListener;
	private static ConnectionListener	s_linkListener;
	/**
	 * Set from the arguments before the constructor reads it.
	 */
	private static boolean				s_useProxyLink = true;	
	
	public Main() throws Exception
	{
		s_deviceFinder = new DeviceFinder(this);
		s_finderListener = new ConnectionListener(this, FINDER_PORT);
		if (s_useProxyLink)
			s_linkListener = new ConnectionListener(this, LINK_PORT);
	}

	public static void findDevices()
	{
		s_deviceFinder.findDevices();
	}	

	public static void finderConnectionClosed(Finder.ProxyConnection pc)
	{
		synchronized (s_finderConnections) {
			s_finderConnections.remove(pc);
			System.out.println("closed proxy connection");
		}
	}		
	
	public void acceptConnection(ConnectionListener listener, Socket socket) throws IOException
	{
		// Identity comparison with the stored listeners tells which port the socket came in on.
		if (listener == s_finderListener) {
			// made under the lock, so a connection whose reader sees it close at once is added before it is removed
			synchronized (s_finderConnections) {
				Finder.ProxyConnection pc = new Finder.ProxyConnection(socket);
				s_finderConnections.add(pc);
			}
		}
		else if (listener == s_linkListener) {
			new Link(socket);
		}
	}

	public void receivedDatagram(DatagramPacket datagram)
	{
		synchronized (s_finderConnections) {
			try {
				// Decodes exactly getLength bytes as UTF-8, then appends a line of the form
				// ip=host:port, using the datagram's sender and the port from DeviceInfos.
				String data = new String(datagram.getData(), 0, datagram.getLength(), "UTF-8");
				DeviceInfos device = new DeviceInfos(datagram);
				data += "ip="+datagram.getAddress().getHostAddress()+":"+device.getPort()+"\n";
				if (s_useProxyLink)
					data += "proxyLink=1\n";
				for (int i=0; i<s_finderConnections.size(); i++) {
					Finder.ProxyConnection pc = (Finder.ProxyConnection)s_finderConnections.get(i);
					try {
						pc.sendDeviceFound(data);
					}
					catch (IOException e) {
						// one broken finder connection (its reader removes it) must not keep the notice from the others
						e.printStackTrace();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		// "-interface" takes the next argument as the interface name; the bounds check skips it
		// when no name follows.
		for (int i=0; i<args.length; i++) {
			if (args[i].equalsIgnoreCase("-interface") && i+1 < args.length)
			    DeviceFinder.selectNetworkInterface(args[i+1]);
			if (args[i].equalsIgnoreCase("-p2p"))
				s_useProxyLink = false;
		}
		// The constructor starts listener threads, so the process keeps running after main
		// returns.
		new Main();
	}

}
