package debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import device.Device;

/** The device finder, directly and through proxy.Main (a process of its own, as a user starts it). */
public class FinderTest extends DeviceTestBase {

	// the finder keeps one device per host: no other device may answer on this address meanwhile
	static final String ADDRESS = "127.0.0.1", ID = "FinderTest" + System.nanoTime();

	DeviceFinderFrame m_finder;
	Process m_proxy;
	DeviceInfos m_direct;

	@Before
	public void startDevice() throws Exception {
		DeviceFinder.selectNetworkInterface("127.0.0.1"); // -interface 127.0.0.1: discovery stays on loopback
		m_device = new Device(new String[] { "-address", ADDRESS, "-port", "0", "-identifier", ID, "-hostName", "box",
				"-renderer", "GLES", "-platform", "Console", "-version", "2.5" });
		m_device.start();
		// the finder first: of the sockets sharing the reply port, the one bound last (the proxy's) gets the replies
		SwingUtilities.invokeAndWait(() -> m_finder = new DeviceFinderFrame());
		m_direct = found(false); // the first query's replies are in, so none of them comes after a refresh
	}

	@After
	public void stop() throws Exception {
		if (m_proxy != null)
			m_proxy.destroyForcibly().waitFor(); // its ports are free again
		SwingUtilities.invokeAndWait(() -> m_finder.dispose());
	}

	@Test
	public void discoveryReplyGivesTheDeviceInfosItsFields() throws Exception {
		check(m_direct);
		assertNull(m_direct.getProxyAddress());
	}

	@Test
	public void proxyRelaysTheReplyAndItsAddressOnlyWithTheLink() throws Exception {
		startProxy(false);
		DeviceInfos d = found(true);
		check(d);
		assertEquals("127.0.0.1", d.getProxyAddress());

		m_proxy.destroyForcibly().waitFor();
		waitFor("the finder to drop the dead proxy", () -> m_finder.m_proxyFinderConnection == null);
		startProxy(true);
		d = found(true);
		check(d);
		assertNull(d.getProxyAddress());
	}

	@Test
	public void debuggerThroughTheProxyLinkReachesTheDevice() throws Exception {
		startProxy(false);
		DeviceInfos d = found(true);
		// what a double-click starts: debugger.Main -proxy <proxy> -connect <host> <port>
		open(new Connector(new DeviceInfos(d.getHost(), d.getPort()), d.getHost(), d.getPort(), d.getProxyAddress()),
				ID + " (" + ADDRESS + ":" + m_device.port() + ")");

		List<String> log = new CopyOnWriteArrayList<>();
		m_device.addLogListener(log::add);
		m_panel.getClient().disconnect(); // what Device > Disconnect does: the link closes its device side too
		waitFor("the device to see the debugger go", () -> log.contains("debugger disconnected"));
	}

	void check(DeviceInfos d) {
		assertEquals(ID + "|box|" + ADDRESS + "|" + ADDRESS + "|" + m_device.port() + "|GLES|Console|2.5",
				d.m_identifier + "|" + d.m_hostName + "|" + d.m_address + "|" + d.getHost() + "|" + d.getPort() + "|"
						+ d.m_renderer + "|" + d.m_platform + "|" + d.m_version);
	}

	/** Starts the proxy, types its host in the finder's proxy field and clicks "Refresh Now". */
	void startProxy(boolean p2p) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "proxy.Main", "-interface", "127.0.0.1"));
		if (p2p)
			cmd.add("-p2p");
		m_proxy = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		waitFor("the proxy", () -> {
			try (Socket s = new Socket("127.0.0.1", p2p ? 7930 : 7931)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		for (int i = 0; i < 30; i++) // finders that connect and leave at once: none may keep the rows from the next one
			new Socket("127.0.0.1", 7930).close();
		SwingUtilities.invokeAndWait(() -> {
			JTextField proxy = find(m_finder.getContentPane(), JTextField.class);
			proxy.setText("127.0.0.1");
			proxy.postActionEvent();
		});
		waitFor("the finder's proxy connection", () -> m_finder.m_proxyFinderConnection != null);
		SwingUtilities.invokeAndWait(() -> button(m_finder.getContentPane(), "Refresh Now").doClick());
	}

	/** The row of the test's device, found directly or through the proxy. */
	DeviceInfos found(boolean viaProxy) throws Exception {
		DeviceInfos[] row = new DeviceInfos[1];
		long[] refreshed = { System.currentTimeMillis() };
		waitFor(ID + (viaProxy ? " through the proxy" : ""), () -> {
			// finder and proxy share the reply port: when the finder's own socket got the reply first, its
			// direct row holds the host until the next refresh
			if (viaProxy && System.currentTimeMillis() - refreshed[0] > 1500) {
				refreshed[0] = System.currentTimeMillis();
				SwingUtilities.invokeLater(() -> button(m_finder.getContentPane(), "Refresh Now").doClick());
			}
			try {
				for (int i = 0; i < m_finder.m_deviceInfosTableModel.getRowCount(); i++) {
					DeviceInfos d = m_finder.getDevice(i);
					if (d.m_identifier.equals(ID) && (d.m_proxyFinderConnection != null) == viaProxy)
						row[0] = d;
				}
			} catch (ArrayIndexOutOfBoundsException e) { // the list was refreshed meanwhile
			}
			return row[0] != null;
		});
		return row[0];
	}
}
