package debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import device.Device;
import device.Game;

/** Issue 3: connecting the debugger to the stand-in device. */
public class ConnectTest {

	Device m_device;
	MainPanel m_panel;

	@After
	public void tearDown() throws Exception {
		if (m_panel != null)
			SwingUtilities.invokeAndWait(() -> m_panel.dispose());
		if (m_device != null)
			m_device.close();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50))
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	}

	static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** A device on a free loopback port, and a MainPanel connected to it as ConnectionDialog makes one. */
	MainPanel connect() throws Exception {
		m_device = new Device(new String[] { "-port", "0", "-identifier", "TestDevice" });
		m_device.start();
		int port = m_device.port();
		Connector connector = new Connector(new DeviceInfos("127.0.0.1", port), "127.0.0.1", port, null);
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_panel = new MainPanel(connector, connector.connect(), true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		String title = "GLF Debugger - TestDevice (127.0.0.1:" + port + ")";
		waitFor(title, () -> title.equals(m_panel.getTitle()) && find(m_panel.getContentPane(), JTabbedPane.class).getTabCount() > 0);
		return m_panel;
	}

	@Test
	public void connectShowsDeviceIdentityAndTabs() throws Exception {
		JTabbedPane tabs = find(connect().getContentPane(), JTabbedPane.class);
		List<String> titles = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < tabs.getTabCount(); i++)
				titles.add(tabs.getTitleAt(i));
		});
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Memory Profiler", "CPU Profiler",
				"Performance Counters", "Macro", "Tweakers", "Console", "Report")));
	}

	@Test
	public void noDeviceEndsInCantConnect() throws Exception {
		Vector<Connector> connectors = new Vector<>();
		for (int i = 0; i < 2; i++) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) { // a port nobody listens on once closed
				port = s.getLocalPort();
			}
			connectors.add(new Connector(new DeviceInfos("127.0.0.1", port), "127.0.0.1", port, null));
		}
		ConnectionDialog[] dialog = new ConnectionDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new ConnectionDialog(connectors));
		JOptionPane[] message = new JOptionPane[1];
		waitFor("the error message", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (message[0] = find((JDialog) w, JOptionPane.class)) != null)
					return true;
			return false;
		});
		assertEquals("Can't connect to host.", message[0].getMessage());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message[0]).setVisible(false));
		waitFor("the connection dialog to close", () -> !dialog[0].isDisplayable());
	}

	@Test
	public void callStackSymbolsReachTheAskingModule() throws Exception {
		connect();
		Object[] reply = new Object[4];
		Module asker = new Module(m_panel, "ASKER", "Asker", "/icon.png") {
			public void setCallStackSymbols(String[] symbols, String[] files, int[] lines, String tag) {
				reply[0] = symbols;
				reply[1] = files;
				reply[2] = lines;
				reply[3] = tag;
			}
		};
		Game game = m_device.m_game;
		Game.Scope a = game.m_scopes.get(game.m_scopes.size() - 1), b = game.m_scopes.get(3);
		m_panel.getCommonModule().requestCallStackSymbols(new int[] { a.m_address, b.m_address, 12345 }, asker, "tag");
		waitFor("the symbols", () -> reply[3] != null);
		assertArrayEquals(new String[] { a.m_name, b.m_name, "?" }, (String[]) reply[0]);
		assertArrayEquals(new String[] { game.m_file, game.m_file, "" }, (String[]) reply[1]);
		assertArrayEquals(new int[] { a.m_line, b.m_line, 0 }, (int[]) reply[2]);
		assertEquals("tag", reply[3]);
	}
}
