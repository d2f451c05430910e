/*
 * Covers a session's saved state and the Disconnect menu. The first test connects with a data
 * folder that lists two modules and a host name containing an ampersand, saves the state with the
 * device's saveState, opens it in a new MainPanel, and compares identity, module names and paths,
 * title and first tab. The second test watches the device log to check that Disconnect, with Auto
 * Reconnect ticked, is followed by a fresh connection.
 */
package debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A session's saved state, and the Disconnect and Auto Reconnect menus. */
public class SessionTest extends DeviceTestBase {

	@Rule
	public TemporaryFolder m_temp = new TemporaryFolder();

	@Test
	public void saveThenLoadStateGivesIdentityAndModulesDisconnected() throws Exception {
		File data = m_temp.newFolder("data");
		// modules.txt lists two entries, each a module class followed by its jar path, one per
		// line.
		Files.copy(new File("stubs/device/data/scopes.txt").toPath(), new File(data, "scopes.txt").toPath());
		Files.write(new File(data, "modules.txt").toPath(), "game.AiModule modules/ai.jar\ngame.NetModule modules/net.jar\n".getBytes());
		// A host name with a space and an ampersand checks that these characters survive the XML
		// state file and come back unchanged.
		connect("-data", data.getPath(), "-hostName", "box & co", "-renderer", "GLES");
		waitFor("the module list", () -> m_panel.m_moduleNames != null && m_panel.m_moduleNames.length == 2);

		File state = m_temp.newFile("state.xml");
		try (OutputStream out = new FileOutputStream(state)) { // what Device > Save State... writes
			m_panel.m_device.saveState(m_panel, out);
		}
		MainPanel[] loaded = new MainPanel[1];
		// The panel is built on the event thread, and checked exceptions are wrapped so that
		// invokeAndWait rethrows them inside an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> { // what -loadstate (and the finder's Load State...) opens
			try {
				loaded[0] = new MainPanel(null);
				loaded[0].loadState(state.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			DeviceInfos a = m_panel.m_device, b = loaded[0].m_device;
			// Seven fields are joined into one string so a single assertion compares them all, and
			// any mismatch shows both whole strings.
			assertEquals(a.m_identifier + a.m_hostName + a.m_address + a.m_port + a.m_renderer + a.m_platform + a.m_version,
					b.m_identifier + b.m_hostName + b.m_address + b.m_port + b.m_renderer + b.m_platform + b.m_version);
			assertEquals("box & co", b.m_hostName);
			assertArrayEquals(m_panel.m_moduleNames, loaded[0].m_moduleNames);
			assertArrayEquals(new String[] { "modules/ai.jar", "modules/net.jar" }, loaded[0].m_modulePaths);
			// A loaded state is never connected, so its title ends in (Disconnected).
			assertEquals("GLF Debugger - TestDevice (Disconnected)", loaded[0].getTitle());
			assertEquals("Memory Profiler", find(loaded[0].getContentPane(), JTabbedPane.class).getTitleAt(0));
		} finally {
			// The loaded window is disposed even when an assertion fails.
			SwingUtilities.invokeAndWait(() -> loaded[0].dispose());
		}
	}

	@Test
	public void disconnectWithAutoReconnectReconnectsToTheDevice() throws Exception {
		connect();
		String connected = m_panel.getTitle();
		// The log listener runs on the device's side while this thread polls, so the list must
		// allow concurrent reads and writes.
		List<String> log = new CopyOnWriteArrayList<>();
		m_device.addLogListener(log::add);
		SwingUtilities.invokeAndWait(() -> menu("Disconnect").doClick()); // Auto Reconnect is ticked by default
		waitFor("the window to show the disconnect", () -> m_panel.getTitle().endsWith("(Disconnected)"));
		waitFor("a new connection", () -> log.stream().anyMatch(l -> l.startsWith("debugger connected")));
		waitFor("the window to show the connection again", () -> m_panel.getTitle().equals(connected));
		// The listener was added after the first connection, so any "debugger connected" line
		// found before the disconnect would mean the connection seen came too early; the assertion
		// needs the disconnect logged first.
		int disconnected = log.indexOf("debugger disconnected");
		assertTrue(log.toString(), disconnected >= 0 && !log.subList(0, disconnected).stream().anyMatch(l -> l.startsWith("debugger connected")));
	}

	/**
	 * Searches only the direct items of each top-level menu for an exact text match; submenu items
	 * are skipped, and a miss returns null, so the doClick on it throws.
	 */
	AbstractButton menu(String text) {
		for (int i = 0; i < m_panel.getJMenuBar().getMenuCount(); i++)
			for (java.awt.Component c : m_panel.getJMenuBar().getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
		return null;
	}
}
