/*
 * Tests the Macro tab against the device's log. The first test adds a local macro, records two
 * lines of typed input, checks the saved file, plays it back and checks the order of the played
 * lines and the progress bar. The second test switches to remote mode, loads through the
 * RemoteFilePickerDialog listing the storage's macros folder, and checks the picked macro's entry.
 * Buttons with no text are found by the file name at the end of their ImageIcon description.
 */
package debugger.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import debugger.DeviceTestBase;

/** The Macro tab recording and playing macros on the stand-in device. */
public class MacroTest extends DeviceTestBase {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** The button showing /<icon>.png. */
	static JButton iconButton(Container c, String icon) {
		// Buttons whose icon is not an ImageIcon are skipped; the match needs the description to
		// end in a slash, the name and ".png", for example "/record.png".
		return find(c, JButton.class, b -> b.getIcon() instanceof ImageIcon && ((ImageIcon) b.getIcon()).getDescription().endsWith("/" + icon + ".png"));
	}

	MacroPanel tab() throws Exception {
		// The tab is fetched once it is registered under "MACRO".
		waitFor("the Macro tab", () -> m_panel.getModule("MACRO") != null);
		return (MacroPanel) m_panel.getModule("MACRO");
	}

	@Test
	public void recordedMacroIsSavedAndPlaysBack() throws Exception {
		connect("-storage", m_tmp.newFolder("storage").getPath());
		MacroPanel tab = tab();
		File file = new File(m_tmp.getRoot(), "typed.macro");
		List<String> log = new CopyOnWriteArrayList<>();
		m_device.addLogListener(log::add);
		// what "new..." does once its file chooser named the file
		SwingUtilities.invokeAndWait(() -> tab.addToList(tab.new Macro(file.getPath(), false), MacroPanel.TOINSERT));

		SwingUtilities.invokeAndWait(() -> iconButton(tab, "record").doClick());
		waitFor("the recording", () -> log.contains("recording macro typed.macro"));
		m_device.input("first line");
		// The pause separates the two lines in time, which the progress check after playback
		// relies on.
		Thread.sleep(200);
		m_device.input("second line");
		SwingUtilities.invokeAndWait(() -> iconButton(tab, "stop").doClick());
		// Each recorded line is a number, a tab and the typed text, in the order typed.
		waitFor("the macro saved", () -> new String(Files.readAllBytes(file.toPath())).matches("\\d+\tfirst line\n\\d+\tsecond line\n"));

		SwingUtilities.invokeAndWait(() -> iconButton(tab, "play").doClick());
		// The play click sets PLAYING before it returns, so this is checked with no wait.
		assertEquals(MacroPanel.State.PLAYING, tab.m_state);
		waitFor("the end of the macro", () -> log.contains("macro typed.macro played") && tab.m_state == MacroPanel.State.STOPPED);
		// The played lines must appear in the log in the order they were recorded.
		assertTrue(log.toString(), log.indexOf("macro typed.macro: first line") < log.indexOf("macro typed.macro: second line"));
		JProgressBar progress = find(tab, JProgressBar.class);
		// After the 200 ms pause, the bar ends at 200 or more, one below its maximum.
		assertTrue(progress.getValue() >= 200);
		assertEquals(progress.getMaximum() - 1, progress.getValue());
	}

	@Test
	public void remoteListComesFromTheMacrosFolder() throws Exception {
		File storage = m_tmp.newFolder("storage");
		// Two macro files, each a single line with time 0 and the text go.
		new File(storage, "macros").mkdirs();
		for (String name : new String[] { "walk.macro", "jump.macro" })
			Files.write(new File(storage, "macros/" + name).toPath(), "0\tgo\n".getBytes());
		connect("-storage", storage.getPath());
		MacroPanel tab = tab();
		SwingUtilities.invokeAndWait(() -> {
			find(tab, JCheckBox.class).setSelected(false); // isLocalMode
			for (Component c : tab.getComponents())
				if (c instanceof JButton && "load...".equals(((JButton) c).getText()))
					((JButton) c).doClick();
		});
		RemoteFilePickerDialog[] picker = new RemoteFilePickerDialog[1];
		// The predicate stores the dialog it finds as a side effect; the non-null test only keeps
		// the assignment inside the boolean expression.
		waitFor("the remote macros", () -> Arrays.stream(Window.getWindows())
				.anyMatch(w -> w.isShowing() && w instanceof RemoteFilePickerDialog && (picker[0] = (RemoteFilePickerDialog) w) != null));
		List<Object> names = new CopyOnWriteArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < picker[0].m_list.getModel().getSize(); i++)
				names.add(picker[0].m_list.getModel().getElementAt(i));
			// The names come sorted, jump before walk, so index 1 picks walk.macro.
			picker[0].m_list.setSelectedIndex(1);
			picker[0].m_ok.doClick();
		});
		assertEquals(Arrays.asList("jump.macro", "walk.macro"), names);
		ListModel<?> list = find(tab, JList.class).getModel();
		// A remote macro is listed with the "(r) " prefix.
		waitFor("the picked macro listed", () -> list.getSize() == 1 && list.getElementAt(0).toString().equals("(r) walk.macro"));
	}
}
