/*
 * Network module for one client: when the connection comes up it sends SET_ENABLED with 1, and it
 * decodes EVENTS packets as a count followed by that many events, each tagged with its client and
 * added to the frame's shared EventPanel. Message ids outside the enum abort parsing with an
 * IOException.
 */
package debugger.network;

import debugger.DataInputStreamLE;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;
import debugger.PacketWriter;

import java.io.IOException;

class NetworkModule extends Module
{
	enum MessageType
	{
		SET_ENABLED, //0
		EVENTS, //1
	};

	MainFrame m_mainFrame;
	Client m_client;

	NetworkModule(MainPanel mainPanel,MainFrame mainFrame,Client client)
	{
		super(mainPanel,"NETWORK","Network","");

		m_mainFrame=mainFrame;
		m_client=client;
	}

	public void onConnectionStateChanged(boolean connected)
	{
		if (connected) 
		{
			sendEnabled(true);
		}
	}

	void sendEnabled(boolean enabled)
	{
		try
		{
			// The wire id is the ordinal, so the enum order fixes the ids: SET_ENABLED is 0 and
			// EVENTS is 1.
			PacketWriter pw=new PacketWriter(MessageType.SET_ENABLED.ordinal());
			pw.writeIntLE(enabled?1:0);
			send(pw);
		} catch (IOException e)
		{
		}
	}
	
	public void parse(Packet packet,DataInputStreamLE in) throws IOException
	{
		if ((packet.m_id<0) || (packet.m_id>=MessageType.values().length))
			throw new IOException("Invalid message type: "+packet.m_id);

		// An incoming SET_ENABLED passes the check but has no case and is ignored.
		switch (MessageType.values()[packet.m_id])
		{
			case EVENTS: 
			{
				int count=in.readIntLE();

				for (int i=0;i<count;i++)
				{
					m_mainFrame.m_eventPanel.addEvent(new Event(m_client,in));
				}
				
				break;
			}
		}
	}
}
