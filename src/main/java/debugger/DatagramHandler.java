/*
 * Callback that DeviceFinder's receive thread calls with each datagram.
 */
package debugger;

import java.net.DatagramPacket;

public interface DatagramHandler
{
	public void receivedDatagram(DatagramPacket packet);
}
