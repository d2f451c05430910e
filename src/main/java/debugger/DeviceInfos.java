package debugger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import proxy.Finder;

/**
 * Identity and address of a device, read from its discovery reply (key=value lines), from the
 * same reply relayed by a proxy, from COMMON DEVICE_INFOS, or from a saved state file.
 */
public class DeviceInfos {

	public String m_identifier = "";
	public String m_hostName = "";
	public String m_address = "";
	public String m_renderer = "";
	public String m_platform = "";
	public String m_version = "";
	public String m_host = "";
	public int m_port;
	public Finder.DebuggerConnection m_proxyFinderConnection;

	// set by "proxyLink=1": the device is reached through the proxy's link port
	boolean m_proxyLink;

	public DeviceInfos() {
	}

	public DeviceInfos(String host, int port) {
		m_host = m_address = host;
		m_port = port;
	}

	/**
	 * A discovery reply received from a device: the sender is the device's address.
	 */
	public DeviceInfos(DatagramPacket datagram) {
		m_host = m_address = datagram.getAddress().getHostAddress();
		parse(new String(datagram.getData(), datagram.getOffset(), datagram.getLength(), StandardCharsets.UTF_8));
	}

	/**
	 * A discovery reply relayed by a proxy, which adds the device's address ("ip=") and
	 * "proxyLink=1" when the device must be reached through it.
	 */
	public DeviceInfos(byte[] data, Finder.DebuggerConnection proxyFinderConnection) {
		m_proxyFinderConnection = proxyFinderConnection;
		parse(new String(data, StandardCharsets.UTF_8));
	}

	/**
	 * Reads the key=value lines; unknown keys are ignored.
	 */
	void parse(String infos) {
		String[] lines = infos.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int separator = lines[i].indexOf('=');
			if (separator < 0)
				continue;
			String key = lines[i].substring(0, separator).trim();
			String value = lines[i].substring(separator + 1).trim();

			if (key.equals("identifier"))
				m_identifier = value;
			else if (key.equals("hostName"))
				m_hostName = value;
			else if (key.equals("port"))
				m_port = Integer.parseInt(value);
			else if (key.equals("renderer"))
				m_renderer = value;
			else if (key.equals("platform"))
				m_platform = value;
			else if (key.equals("version"))
				m_version = value;
			else if (key.equals("ip")) {
				// <addr>:<port>; the last ':' so that an IPv6 address stays whole
				int colon = value.lastIndexOf(':');
				m_host = m_address = value.substring(0, colon);
				m_port = Integer.parseInt(value.substring(colon + 1));
			}
			else if (key.equals("proxyLink"))
				m_proxyLink = value.equals("1");
		}
	}

	public String getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	/**
	 * @return the address of the proxy to connect through, or null to connect to the device itself.
	 */
	public String getProxyAddress() {
		if (m_proxyLink && m_proxyFinderConnection != null)
			return m_proxyFinderConnection.getHostAddress();
		return null;
	}

	/**
	 * Writes the device and its module list as XML, in the element style of the profiler files.
	 * The stream is flushed, not closed.
	 */
	void saveState(MainPanel mainPanel, OutputStream stream) throws IOException {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		out.println("<debuggerState>");
		out.println("  <group name=\"device\">");
		writeString(out, "identifier", m_identifier);
		writeString(out, "hostName", m_hostName);
		writeString(out, "address", m_address);
		out.println("    <int name=\"port\" value=\"" + m_port + "\"/>");
		writeString(out, "renderer", m_renderer);
		writeString(out, "platform", m_platform);
		writeString(out, "version", m_version);
		out.println("  </group>");
		out.println("  <group name=\"modules\">");
		if (mainPanel.m_moduleNames != null) {
			for (int i = 0; i < mainPanel.m_moduleNames.length; i++)
				writeString(out, mainPanel.m_moduleNames[i], mainPanel.m_modulePaths[i]);
		}
		out.println("  </group>");
		out.println("</debuggerState>");
		out.flush();
	}

	private static void writeString(PrintWriter out, String name, String value) {
		out.println("    <string name=\"" + Utils.escapeCharacters(name) + "\" value=\"" + Utils.escapeCharacters(value) + "\"/>");
	}

	/**
	 * Reads a state written by saveState into mainPanel and builds its UI from the saved module list.
	 */
	static void load(MainPanel mainPanel, File file) throws Exception {
		StateContentHandler handler = new StateContentHandler();
		XMLReader saxReader = XMLReaderFactory.createXMLReader();
		// Do not resolve external entities
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setContentHandler(handler);
		InputStream in = new FileInputStream(file);
		try {
			saxReader.parse(new InputSource(in));
		} finally {
			in.close();
		}

		mainPanel.m_device = handler.m_device;
		mainPanel.setModuleList(handler.m_names.toArray(new String[0]), handler.m_paths.toArray(new String[0]));
		mainPanel.buildUI();
	}

	static class StateContentHandler extends DefaultHandler {
		DeviceInfos m_device = new DeviceInfos();
		Vector<String> m_names = new Vector<String>();
		Vector<String> m_paths = new Vector<String>();
		String m_group = "";

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			String name = atts.getValue("name");
			String value = atts.getValue("value");

			if (qName.equals("group")) {
				m_group = name;
			} else if (m_group.equals("device")) {
				if (name.equals("identifier"))
					m_device.m_identifier = value;
				else if (name.equals("hostName"))
					m_device.m_hostName = value;
				else if (name.equals("address"))
					m_device.m_host = m_device.m_address = value;
				else if (name.equals("port"))
					m_device.m_port = Integer.parseInt(value);
				else if (name.equals("renderer"))
					m_device.m_renderer = value;
				else if (name.equals("platform"))
					m_device.m_platform = value;
				else if (name.equals("version"))
					m_device.m_version = value;
			} else if (m_group.equals("modules") && qName.equals("string")) {
				m_names.add(name);
				m_paths.add(value);
			}
		}
	}
}
