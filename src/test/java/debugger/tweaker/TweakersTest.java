package debugger.tweaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import debugger.Attribute;
import debugger.AttributeReader;
import debugger.DeviceTestBase;

/** The Tweakers tab against the stand-in device's instances (stubs/device/data/*.xml). */
public class TweakersTest extends DeviceTestBase {

	/**
	 * A fresh folder for each test, holding copied data and exported files.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void instancesBecomePanelsOfTheTweakersTheTypesMapTo() throws Exception {
		connect();
		TweakerPanel hero = panel("Hero"), renderer = panel("Renderer"), overlay = panel("DebugOverlay");
		Map<String, String> classes = new TreeMap<>(), expected = new TreeMap<>();
		for (TweakerPanel p : List.of(hero, renderer, overlay))
			edt(() -> tweakers(p)).forEach((path, t) -> classes.put(path, t.getClass().getSimpleName()));
		// Each entry is "path prefix", and the expected class name is prefix + "Tweaker", so
		// "Movement.speed Float" expects FloatTweaker.
		for (String pair : ("displayName String, invincible Bool, Movement.speed Float, Movement.jumpHeight FloatSlider, "
				+ "Movement.lives IntSlider, Movement.coins Int, Movement.position Vector3d, Movement.Physics.gravity Float, "
				+ "Movement.Physics.drag Vector2d, Movement.Physics.mode IntChoice, Look.tint Color, Look.glow Colorf, "
				+ "Look.outline Vector4d, Look.team Enum, Camera.fov FloatSlider, Camera.projection Matrix, Camera.viewport Rect, "
				+ "Quality.shadows IntList, Quality.vsync Bool, Quality.shaderDefines String, Debug.reloadShaders Button, "
				+ "Debug.dumpTextures IntButton, Debug.screenshot StringButton, Debug.driver Default, showFps Bool, "
				+ "fontSize IntSlider, message String").split(", "))
			expected.put(pair.split(" ")[0], pair.split(" ")[1] + "Tweaker");
		assertEquals(expected, classes);
		JTabbedPane groups = find(hero, JTabbedPane.class);
		// Hero's first three group tabs, in order.
		assertEquals("Player Movement Look", groups.getTitleAt(0) + " " + groups.getTitleAt(1) + " " + groups.getTitleAt(2));
		// The nearest TweakerGroup above the mode tweaker is Physics, nested inside Movement.
		assertEquals("Physics", edt(() -> SwingUtilities.getAncestorOfClass(TweakerGroup.class, tweakers(hero).get("Movement.Physics.mode")).getName()));
		assertTrue("a window instance opens detached", manager().isDetached(overlay));
		assertFalse(manager().isDetached(hero));
	}

	@Test
	public void changedValuesAreSetOnTheDeviceAndComeBackInValues() throws Exception {
		connect();
		List<String> log = new CopyOnWriteArrayList<>();
		// Device log lines arrive on another thread, so a copy-on-write list lets the wait read
		// them safely while they are added.
		m_device.addLogListener(log::add);
		TweakerPanel hero = panel("Hero");
		Map<String, Tweaker> t = edt(() -> tweakers(hero));
		SliderTweaker lives = (SliderTweaker) t.get("Movement.lives");
		ChoiceTweaker mode = (ChoiceTweaker) t.get("Movement.Physics.mode");
		StringTweaker name = (StringTweaker) t.get("displayName");
		edt(() -> {
			lives.m_slider.setValue(7 * 256); // a range below 256 is scaled by 256
			mode.m_comboBox.setSelectedIndex(2);
			name.m_value.setText("Zoë");
			// postActionEvent fires the field's action listeners, as pressing Enter would.
			name.m_value.postActionEvent();
			return null;
		});
		waitFor("the device to log the values", () -> log.containsAll(List.of("tweaker Hero: Movement.lives = 7",
				"tweaker Hero: Movement.Physics.mode = 2", "tweaker Hero: displayName = Zoë")));
		edt(() -> { // the debugger forgets them; only the device's VALUES can bring them back
			lives.m_att.m_value = "3";
			mode.m_att.m_value = "1";
			name.m_att.m_value = "Hero";
			for (Tweaker each : List.of(lives, mode, name))
				each.updateValue();
			m_panel.showComponent(hero);
			button(hero, "Auto Refresh").doClick();
			return null;
		});
		waitFor("VALUES with the new values", () -> edt(() -> lives.m_slider.getValue() == 7 * 256
				&& mode.m_comboBox.getSelectedIndex() == 2 && name.m_value.getText().equals("Zoë")));
	}

	@Test
	public void colorPickedInTheChooserIsTheValueSetAndShown() throws Exception {
		connect();
		List<String> log = new CopyOnWriteArrayList<>();
		m_device.addLogListener(log::add);
		TweakerPanel hero = panel("Hero");
		ColorfTweaker glow = (ColorfTweaker) edt(() -> tweakers(hero)).get("Look.glow");
		// invokeLater, because the button opens a modal chooser that would block invokeAndWait.
		SwingUtilities.invokeLater(() -> glow.m_button.doClick());
		JColorChooser chooser = inDialog("the color chooser", JColorChooser.class);
		edt(() -> {
			chooser.setColor(Color.BLUE);
			button(SwingUtilities.getWindowAncestor(chooser), "OK").doClick();
			return null;
		});
		// Blue is logged as the float components 0.0, 0.0, 1.0 and alpha 1.0.
		waitFor("the device to log the picked color", () -> log.contains("tweaker Hero: Look.glow = 0.0, 0.0, 1.0, 1.0"));
		assertEquals("R=0.0 G=0.0 B=1.0 A=1.0", edt(() -> glow.m_value.getText()));
	}

	@Test
	public void changedStructureRebuildsThePanelAndChangedValueUpdatesInPlace() throws Exception {
		// The stub data is copied into the temporary folder so the test can edit the files without
		// touching the stubs.
		Path data = m_tmp.newFolder("data").toPath(), source = new File("stubs/device/data").toPath();
		try (var files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(source))
					Files.copy(p, data.resolve(source.relativize(p).toString()));
		}
		connect("-data", data.toString());
		TweakerPanel overlay = panel("DebugOverlay"); // detached, and polled when Auto Refresh is ticked
		edt(() -> {
			button(overlay, "Auto Refresh").doClick();
			return null;
		});
		Tweaker fontSize = edt(() -> tweakers(overlay).get("fontSize"));
		Path xml = data.resolve("DebugOverlay.xml");
		String text = Files.readString(xml);
		// Step 1 sets the modification time 5 s ahead; only the value of fontSize changes.
		rewrite(xml, text.replace("value=\"14\"", "value=\"20\""), 1);
		waitFor("the new value", () -> "20".equals(edt(() -> tweakers(overlay).get("fontSize").m_att.m_value)));
		// A changed value updates the existing tweaker in place rather than replacing it.
		assertSame(fontSize, edt(() -> tweakers(overlay).get("fontSize")));
		// Adding an attribute changes the structure; step 2 sets the time 10 s ahead, later than
		// the first rewrite.
		rewrite(xml, text.replace("value=\"14\"", "value=\"20\"").replace("</attributes>",
				"  <float name=\"opacity\" value=\"0.5\" range=\"[0, 1]\"/>\n</attributes>"), 2);
		waitFor("the new tweaker", () -> edt(() -> tweakers(overlay).containsKey("opacity")));
		// A rebuilt panel holds new tweaker objects, even for unchanged attributes.
		assertNotSame(fontSize, edt(() -> tweakers(overlay).get("fontSize")));
	}

	@Test
	public void exportReadsBackAsTheSameTree() throws Exception {
		connect();
		TweakerPanel renderer = panel("Renderer");
		File out = new File(m_tmp.getRoot(), "Renderer.xml");
		SwingUtilities.invokeLater(() -> button(renderer, "Export...").doClick());
		JFileChooser chooser = inDialog("the save dialog", JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
			return null;
		});
		// An empty task returns only once the dialog's pending work on the Swing thread, including
		// writing the file, has run.
		edt(() -> null); // the file is written when the dialog returns
		// The exported tree must dump exactly like the stub file it came from.
		assertEquals(dump(AttributeReader.read(new FileInputStream("stubs/device/data/Renderer.xml"))),
				dump(AttributeReader.read(new FileInputStream(out))));
	}

	@Test
	public void searchFindsTheTweakerByItsDottedPath() throws Exception {
		connect();
		TweakerPanel hero = panel("Hero");
		panel("Renderer");
		JComponent search = (JComponent) find(manager(), JSplitPane.class).getRightComponent();
		JTextField keywords = find(search, JTextField.class);
		JTable results = find(search, JTable.class);
		edt(() -> {
			keywords.setText("Mode");
			// Each key listener is called directly with a release of 'e', the last letter of the
			// keywords.
			for (KeyListener l : keywords.getKeyListeners())
				l.keyReleased(new KeyEvent(keywords, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_E, 'e'));
			return null;
		});
		// "Mode" matches only Movement.Physics.mode, which shows the search ignores case.
		assertEquals(1, results.getRowCount());
		assertEquals("Movement.Physics.mode", results.getValueAt(0, 0));
		edt(() -> {
			// Selecting the result switches the main tabs to Tweakers and Hero's groups to
			// Movement.
			results.setRowSelectionInterval(0, 0);
			return null;
		});
		JTabbedPane main = find(m_panel.getContentPane(), JTabbedPane.class), groups = find(hero, JTabbedPane.class);
		assertEquals("Tweakers", main.getTitleAt(main.getSelectedIndex()));
		assertEquals("Movement", groups.getTitleAt(groups.getSelectedIndex()));
	}

	@Test
	public void stringEditorCopiesOnlyASelection() throws Exception {
		connect();
		TweakerPanel renderer = panel("Renderer");
		StringTweaker defines = (StringTweaker) edt(() -> tweakers(renderer).get("Quality.shaderDefines"));
		java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
		debugger.GenericTextPane pane = edt(() -> {
			// The clipboard is seeded first, so any copy would replace "kept".
			clipboard.setContents(new java.awt.datatransfer.StringSelection("kept"), null);
			defines.m_button.doClick();
			// The editor is the showing StringAttributeEditor window; null is returned if none is
			// showing.
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof debugger.StringAttributeEditor && w.isShowing())
					return find((debugger.StringAttributeEditor) w, debugger.GenericTextPane.class);
			return null;
		});
		try {
			edt(() -> { // Ctrl+C with nothing selected
				pane.select(0, 0);
				for (KeyListener l : pane.getKeyListeners())
					l.keyPressed(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c'));
				return null;
			});
			// With nothing selected, Ctrl+C must leave the clipboard unchanged.
			assertEquals("kept", clipboard.getData(java.awt.datatransfer.DataFlavor.stringFlavor));
		} finally {
			// The editor window is closed even when the check fails.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		}
	}

	TweakerManagerPanel manager() {
		return (TweakerManagerPanel) m_panel.getModule("TWEAKERS");
	}

	TweakerPanel panel(String instance) throws Exception {
		TweakerPanel[] panel = new TweakerPanel[1];
		// Panels appear once the device's instances arrive, so the lookup is repeated; the last
		// panel with that instance name wins.
		waitFor("instance " + instance, () -> edt(() -> {
			for (TweakerPanel p : manager().m_tweakerPanels.values())
				if (p.m_instanceName.equals(instance))
					panel[0] = p;
			return panel[0] != null;
		}));
		return panel[0];
	}

	/** The panel's tweakers by dotted path, as the search finds them. */
	static Map<String, Tweaker> tweakers(TweakerPanel panel) {
		TweakerManagerPanel.SearchQuery all = new TweakerManagerPanel.SearchQuery();
		all.m_keywords = new String[] { "" };
		panel.findTweakers(all);
		Map<String, Tweaker> tweakers = new TreeMap<>();
		// Results are keyed by location, so a repeated location keeps the last tweaker.
		for (TweakerManagerPanel.SearchResult r : all.m_result)
			tweakers.put(r.m_location, r.m_tweaker);
		return tweakers;
	}

	/** A new content for the file, with a modification time later than any before. */
	static void rewrite(Path file, String text, int step) throws Exception {
		// The content is written to a sibling and moved over the file in one atomic step, so the
		// file never holds partial content.
		Path tmp = file.resolveSibling("next.tmp");
		Files.writeString(tmp, text);
		// step × 5000 ms into the future: step 1 gives +5 s and step 2 gives +10 s, so each
		// rewrite is newer than the one before, even within the same second.
		tmp.toFile().setLastModified(System.currentTimeMillis() + step * 5000);
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static String dump(Attribute a) {
		// Each node becomes "type name=value range desc editable" followed by its children's dumps
		// in braces, so a leaf ends in "{}".
		String s = a.m_type + " " + a.m_name + "=" + a.m_value + " " + a.m_range + " " + a.m_desc + " " + a.m_editable + "{";
		for (int i = 0; i < a.getChildCount(); i++)
			s += dump((Attribute) a.getChildAt(i));
		return s + "}";
	}

	@SuppressWarnings("unchecked")
	static <T> T edt(Callable<T> c) throws Exception {
		// The array carries the result out of the Runnable. A checked exception is wrapped in
		// RuntimeException, and the unchecked cast means the caller's type must match what the
		// Callable returns.
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T) result[0];
	}
}
