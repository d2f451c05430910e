/*
 * Checks how the Console module routes device log lines. A bracketed prefix picks the tab and an
 * optional colour, unprefixed input goes to Game, device logs go to Device, and <all> repeats each
 * line tagged with its tab name. It also covers /clear and a buffer smaller than one line.
 */
package debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.Test;

/** The Console tab shows the stand-in device's logs. */
public class ConsoleTest extends DeviceTestBase {

	JTabbedPane m_tabs;

	JTextPane pane(String title) {
		int i = m_tabs.indexOfTab(title);
		return i < 0 ? null : find((Container) m_tabs.getComponentAt(i), JTextPane.class);
	}

	String text(String title) throws Exception {
		String[] text = new String[1];
		// Read on the Swing thread; a tab that does not exist yet reads as empty, so waitFor can
		// poll before the tab has been made.
		SwingUtilities.invokeAndWait(() -> text[0] = pane(title) == null ? "" : pane(title).getText());
		return text[0];
	}

	@Test
	public void deviceLogsReachTheirTabsAndAll() throws Exception {
		connect();
		waitFor("the console", () -> m_panel.getModule("CONSOLE") != null);
		m_tabs = find(m_panel.getModule("CONSOLE"), JTabbedPane.class);
		m_device.input("[Net #C00000] packet lost");
		m_device.input("hello");
		m_device.log("value set");
		waitFor("the logs", () -> text("<all>").contains("[Device] value set\n"));
		assertEquals("packet lost\n", text("Net"));
		assertEquals("hello\n", text("Game"));
		assertTrue(text("Device"), text("Device").contains("debugger connected"));
		String all = text("<all>");
		assertTrue(all, all.indexOf("[Net] packet lost\n") < all.indexOf("[Game] hello\n"));
		// The #C00000 in the prefix becomes the foreground of the first character in the Net tab.
		SwingUtilities.invokeAndWait(() -> assertEquals(new Color(0xC00000),
				StyleConstants.getForeground(pane("Net").getStyledDocument().getCharacterElement(0).getAttributes())));

		m_device.input("[Net] /clear");
		waitFor("Net cleared", () -> text("Net").isEmpty());
		assertEquals("hello\n", text("Game"));

		// a 1 KB buffer and a line longer than the console's text: that text goes, the line comes in
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JTextField size = find(m_panel.getModule("CONSOLE"), javax.swing.JTextField.class);
			// The field takes the buffer size in KB; posting its action applies it as pressing
			// Enter would.
			size.setText("1");
			size.postActionEvent();
		});
		String line = "x".repeat(1200);
		m_device.input(line);
		waitFor("the long line", () -> text("Game").equals(line + "\n"));
	}
}
