package debugger;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;

import device.Device;

/** Tests against the stand-in device: a device on a free loopback port and a debugger window connected to it. */
public abstract class DeviceTestBase {

	protected Device m_device;
	protected MainPanel m_panel;

	@After
	public void tearDown() throws Exception {
		if (m_panel != null)
			SwingUtilities.invokeAndWait(() -> m_panel.dispose());
		if (m_device != null)
			m_device.close();
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50))
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	}

	public static <T extends Component> T find(Container c, Class<T> type) {
		return find(c, type, t -> true);
	}

	/** The first component of that type, depth first, that matches. */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child)))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, match) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Waits for a dialog showing a component of that type, and returns the component. */
	public static <T extends Component> T inDialog(String what, Class<T> type) throws Exception {
		List<T> found = new ArrayList<>();
		waitFor(what, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, type) != null)
					return found.add(find((JDialog) w, type));
			return false;
		});
		return found.get(0);
	}

	public static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** A device on a free loopback port, and a MainPanel connected to it as ConnectionDialog makes one. */
	protected MainPanel connect(String... settings) throws Exception {
		String[] args = java.util.Arrays.copyOf(new String[] { "-port", "0", "-identifier", "TestDevice" }, 4 + settings.length);
		System.arraycopy(settings, 0, args, 4, settings.length);
		m_device = new Device(args);
		m_device.start();
		int port = m_device.port();
		return open(new Connector(new DeviceInfos("127.0.0.1", port), "127.0.0.1", port, null), "TestDevice (127.0.0.1:" + port + ")");
	}

	/** A MainPanel on the connector's connection, once its title reads "GLF Debugger - " + title. */
	protected MainPanel open(Connector connector, String title) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_panel = new MainPanel(connector, connector.connect(), true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waitFor(title, () -> ("GLF Debugger - " + title).equals(m_panel.getTitle()) && find(m_panel.getContentPane(), JTabbedPane.class).getTabCount() > 0);
		SwingUtilities.invokeAndWait(() -> {}); // buildUI, under way on the Swing thread, has registered every module
		// the synchronization buildUI started holds the connection (getClient() is null, a packet sent meanwhile is
		// dropped) until it ends, and it ends by writing its outcome in the Resource Files tab's summary
		Module files = m_panel.getModule("FILESYS");
		waitFor("the synchronization at connect", () -> find(files, JLabel.class, l -> l.getText().startsWith("Synchronization ")) != null);
		return m_panel;
	}
}
