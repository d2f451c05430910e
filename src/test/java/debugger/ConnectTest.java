/*
 * Connection tests against the device that DeviceTestBase starts. They cover the tabs a connected
 * MainPanel shows, the error a ConnectionDialog reports when no port answers, and a call stack
 * symbol request sent through the common module and answered back to the module that asked.
 */
package debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import device.Game;

/** Connecting the debugger to the stand-in device. */
public class ConnectTest extends DeviceTestBase {

	@Test
	public void connectShowsDeviceIdentityAndTabs() throws Exception {
		JTabbedPane tabs = find(connect().getContentPane(), JTabbedPane.class);
		List<String> titles = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < tabs.getTabCount(); i++)
				titles.add(tabs.getTitleAt(i));
		});
		// containsAll rather than equality, so extra tabs or another order do not fail the test;
		// the failure message lists the titles actually found.
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Memory Profiler", "CPU Profiler",
				"Performance Counters", "Macro", "Tweakers", "Console", "Report")));
	}

	@Test
	public void noDeviceEndsInCantConnect() throws Exception {
		Vector<Connector> connectors = new Vector<>();
		// Two connectors, each to a port that was free a moment ago and has no listener once its
		// probe socket is closed, so the dialog has more than one host to try.
		for (int i = 0; i < 2; i++) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) { // a port nobody listens on once closed
				port = s.getLocalPort();
			}
			connectors.add(new Connector(new DeviceInfos("127.0.0.1", port), "127.0.0.1", port, null));
		}
		ConnectionDialog[] dialog = new ConnectionDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new ConnectionDialog(connectors));
		JOptionPane message = inDialog("the error message", JOptionPane.class);
		assertEquals("Can't connect to host.", message.getMessage());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).setVisible(false));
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
		// The overriding method writes the tag last, so a non-null tag means the other three
		// replies are already set.
		waitFor("the symbols", () -> reply[3] != null);
		assertArrayEquals(new String[] { a.m_name, b.m_name, "?" }, (String[]) reply[0]);
		assertArrayEquals(new String[] { game.m_file, game.m_file, "" }, (String[]) reply[1]);
		assertArrayEquals(new int[] { a.m_line, b.m_line, 0 }, (int[]) reply[2]);
		assertEquals("tag", reply[3]);
	}
}
