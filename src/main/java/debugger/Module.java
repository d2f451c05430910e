/*
 * Base panel for one debugger module: it holds the main panel, an id, a title and an icon, and
 * offers empty hooks for packet parsing, reports, key events, properties, connection changes and
 * call-stack symbols for subclasses to override. Outgoing packets go through send, which writes to
 * the main panel's current connection only when there is one.
 */
package debugger;

import java.io.IOException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class Module extends JPanel
{
	public MainPanel m_mainPanel;
	String m_id;
	String m_title;
	ImageIcon m_icon;

	public Module(MainPanel mainPanel, String id, String title, String iconPath)
	{
		m_mainPanel = mainPanel;
		m_id = id;
		m_title = title;
		// Any exception while loading the icon resource leaves m_icon null instead of failing
		// construction.
		try
		{
			m_icon = new ImageIcon(getClass().getResource(iconPath));
		}
		catch (Exception e)
		{
		}
	}
	
	public String getID()
	{
		return m_id;
	}

	public String getTitle()
	{
		return m_title;
	}
	
	public ImageIcon getIcon()
	{
		return m_icon;
	}

	public String getWikiURL()
	{
		return null;
	}
	
	public boolean isConnected()
	{
		return m_mainPanel.getClient() != null;
	}

	public void parse(Packet packet, DataInputStreamLE in) throws IOException
	{
	}
	
	public JPanel getReportPanel()
	{
		return null;
	}
	
	public void generateReport(Report report) throws IOException
	{
	}
	
	public void handleKeyEvent(int keyCode)
	{
	}
	
	public void saveProperties(Properties props)
	{
	}
	
	public void onConnectionStateChanged(boolean connected)
	{
	}
	
	public void setCallStackSymbols(String symbols[], String codeFiles[], int lines[], String tag)
	{
	}
	public void requestCallStackSymbols(int callstack[])
	{
		// The common module receives the call stack together with this module and an empty tag.
		m_mainPanel.getCommonModule().requestCallStackSymbols(callstack, this, "");
	}
	
	public StringEditorHandler getModuleStringEditorHandler(Attribute attr)
	{
		return null;
	}
	
	protected void send(PacketWriter pw)
	{
		// With no connection the packet is dropped, and any error while writing is printed rather
		// than thrown.
		try
		{
			Connection c = m_mainPanel.getClient();
			if (c != null)
				c.writePacket(this, pw);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
