/*
 * Wraps one device connection: it builds a Connector from the device's host, port and proxy
 * address and hands it to a MainPanel subclass whose buildUI registers a single NetworkModule and
 * then reports the connection as up, while onDisconnect clears the panel's m_client and tells the
 * frame.
 */
package debugger.network;

import debugger.Connector;
import debugger.DeviceInfos;
import debugger.MainPanel;

import java.io.IOException;

public class Client
{
	DeviceInfos m_device;
	CustomPanel m_panel;

	MainFrame m_mainFrame;

	Client(MainFrame mainFrame,DeviceInfos device) throws IOException
	{
		Connector connector=new Connector(device,device.getHost(),device.getPort(),device.getProxyAddress());

		m_mainFrame=mainFrame;
		m_device=device;

		m_panel=new CustomPanel(connector);
	}

	Client getClientObject()
	{
		return this;
	}

	class CustomPanel extends MainPanel
	{
		CustomPanel(Connector connector) throws IOException
		{
			super(connector,false);
		}

		public void buildUI()
		{
			clearModules();
			registerModule(new NetworkModule(this,m_mainFrame,getClientObject()));

			onConnectionStateChanged(true);
		}

		public void onDisconnect()
		{
			m_client=null;
			onConnectionStateChanged(false);

			// Runs after the panel is marked disconnected, so the frame drops this client from its
			// list and table, and a later connectDevice for the same host is no longer skipped.
			m_mainFrame.onClientDisconnected(getClientObject());
		}
	}
}
