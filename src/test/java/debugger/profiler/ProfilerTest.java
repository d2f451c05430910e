package debugger.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import debugger.DeviceTestBase;
import device.Out;

/** The CPU Profiler tab capturing from the stand-in device. */
public class ProfilerTest extends DeviceTestBase {

	/**
	 * The Main thread's scope names, in the order of their nesting in the scopes file.
	 */
	static final List<String> MAIN = Arrays.asList("Frame", "Update", "Sort & Cull <Opaque>");
	ProfilerManagerPanel m_profiler;

	/** A device running the given scopes, and its debugger window showing the CPU Profiler tab. */
	void open() throws Exception {
		File data = Files.createTempDirectory("scopes").toFile();
		// Indentation nests the scopes. The numbers after Frame, Update, Sort & Cull and Job
		// reappear as per-frame inclusive times in ctrlShiftPCapturesTheDeviceScopes, and the
		// alloc line under Job gives the Worker thread its allocations.
		Files.write(new File(data, "scopes.txt").toPath(), ("allocator Heap 1048576\nthread Main 2\n  Frame 2000\n    Update 800\n"
				+ "      Sort & Cull <Opaque> 200\nthread Worker 1\n  Job 600\n    alloc Heap Jobs 256 job.cpp 1 1\n").getBytes());
		connect("-data", data.getPath(), "-fps", "100");
		SwingUtilities.invokeAndWait(() -> { // once the tabs are all built
			m_profiler = (ProfilerManagerPanel) m_panel.getModule("PROFILER");
			m_panel.setVisible(true);
			find(m_panel.getContentPane(), JTabbedPane.class).setSelectedComponent(m_profiler);
		});
		// open() returns only once the profiler has received its four event types.
		waitFor("the event types", () -> m_profiler.m_eventTypesMap.size() == 4);
	}

	void click(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(m_profiler, button).doClick());
	}

	/** Start, some frames of the loop, Stop: the new capture. */
	ProfilerPanel capture(Runnable start, Runnable stop) throws Exception {
		// The list size is read before starting, so the wait below sees exactly one new capture.
		int count = m_profiler.m_profileListModel.size();
		int[] frames = { 0 };
		SwingUtilities.invokeAndWait(start);
		// Frames are counted only from here, after start has run.
		m_device.m_game.addListener(f -> frames[0]++);
		waitFor("frames", () -> frames[0] > 8);
		SwingUtilities.invokeAndWait(stop);
		waitFor("the capture", () -> m_profiler.m_profileListModel.size() == count + 1);
		// An empty task returns only after every task already queued on the Swing thread has run.
		SwingUtilities.invokeAndWait(() -> {}); // END_EVENTS has been handled in full
		return (ProfilerPanel) m_profiler.m_profileListModel.lastElement();
	}

	ProfilerPanel capture() throws Exception {
		// The same P key both starts and stops the capture.
		return capture(() -> m_profiler.handleKeyEvent(KeyEvent.VK_P), () -> m_profiler.handleKeyEvent(KeyEvent.VK_P));
	}

	/**
	 * Distinct names in first-seen order; a frame holding Frame, Update, Sort & Cull, Frame gives
	 * [Frame, Update, Sort & Cull <Opaque>].
	 */
	static List<String> names(List<?> events) {
		List<String> names = new ArrayList<>();
		for (Object e : events)
			if (!names.contains(((Event) e).m_name))
				names.add(((Event) e).m_name);
		return names;
	}

	void untick(String label) throws Exception {
		JTree tree = find(m_profiler, JTree.class);
		SwingUtilities.invokeAndWait(() -> {
			// getRowCount covers only the visible rows, so a type inside a collapsed node would
			// not be found.
			for (int i = 0; i < tree.getRowCount(); i++) {
				TreePath path = tree.getPathForRow(i);
				if (((ProfilerManagerPanel.EventType) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).getText().equals(label)) {
					tree.setSelectionPath(path);
					// Editing the row brings up the editor, whose checkbox click toggles the type;
					// every row with that label is toggled.
					tree.startEditingAtPath(path);
					((ProfilerManagerPanel.FilterTreeCellEditor) tree.getCellEditor()).m_checkBox.doClick();
				}
			}
		});
	}

	@Test
	public void ctrlShiftPCapturesTheDeviceScopes() throws Exception {
		open();
		waitFor("the debugger window to be active", () -> m_panel.isActive());
		// Ctrl+Shift+P is posted to the system event queue, so it passes through the window's
		// normal key dispatch; the same key both starts and stops.
		Runnable key = () -> Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(m_panel, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_P, KeyEvent.CHAR_UNDEFINED));
		ProfilerPanel panel = capture(key, key);
		int frames = panel.m_frames.size();
		// Each frame holds only the Main thread's scopes, in nesting order.
		for (Object frame : panel.m_frames)
			assertEquals(MAIN, names((Vector<?>) frame));
		assertEquals("Worker", panel.m_threadData[0].m_name);
		assertEquals(Arrays.asList("Job"), names(panel.m_threadData[0].m_events));
		// The Worker thread records one Job per frame.
		assertEquals(frames, panel.m_threadData[0].m_events.size());

		Map<String, Float> inclusive = new HashMap<>(), exclusive = new HashMap<>();
		SwingUtilities.invokeAndWait(() -> {
			panel.setStatisticsType(ProfilerPanel.StatisticsType.TOTAL_ALL_FRAMES);
			for (ProfilerPanel.CombinedStat stat : panel.m_combinedStatsTableModel.m_rows) {
				// Dividing each total by the frame count gives the per-frame average.
				inclusive.put(stat.m_inclusive.m_name, stat.m_inclusive.m_total / frames);
				exclusive.put(stat.m_exclusive.m_name, stat.m_exclusive.m_total / frames);
			}
		});
		assertEquals(2000f, inclusive.get("Frame"), 0);
		// Frame's exclusive time drops Update's 800 from 2000, giving 1200; Update's 800 already
		// includes Sort & Cull.
		assertEquals(1200f, exclusive.get("Frame"), 0);
		assertEquals(800f, inclusive.get("Update"), 0);
		assertEquals(200f, inclusive.get("Sort & Cull <Opaque>"), 0);
		assertEquals(600f, inclusive.get("Job"), 0);
	}

	@Test
	public void untickedTypeIsNoLongerRecorded() throws Exception {
		open();
		untick("Update");
		ProfilerPanel panel = capture();
		for (Object frame : panel.m_frames)
			assertEquals(Arrays.asList("Frame"), names((Vector<?>) frame));
		assertEquals(Arrays.asList("Job"), names(panel.m_threadData[0].m_events));
	}

	JFileChooser chooser(String button) throws Exception {
		// invokeLater, because the button opens a modal chooser that would block invokeAndWait
		// until closed; inDialog then finds the open chooser.
		SwingUtilities.invokeLater(() -> button(m_profiler, button).doClick());
		JFileChooser chooser = inDialog("the file chooser", JFileChooser.class);
		return chooser;
	}

	@Test
	public void saveThenLoadGivesTheSameFramesAndEvents() throws Exception {
		open();
		ProfilerPanel saved = capture();
		File file = File.createTempFile("capture", ".gprof");
		file.deleteOnExit();
		JFileChooser save = chooser("Save...");
		SwingUtilities.invokeAndWait(() -> {
			save.setSelectedFile(file);
			save.approveSelection();
		});
		// Saving renames the capture after the file, which marks the save as done.
		waitFor("the file", () -> file.getName().equals(saved.m_name));
		JFileChooser load = chooser("Load...");
		SwingUtilities.invokeAndWait(() -> {
			load.setSelectedFiles(new File[] { file });
			load.approveSelection();
		});
		// The list then holds the saved capture and the loaded one.
		waitFor("the loaded capture", () -> m_profiler.m_profileListModel.size() == 2);
		ProfilerPanel loaded = (ProfilerPanel) m_profiler.m_profileListModel.lastElement();
		// The frames plus the Worker's event list are compared pair by pair on name, begin, end,
		// depth and description.
		List<List<?>> a = new ArrayList<>(saved.m_frames), b = new ArrayList<>(loaded.m_frames);
		a.add(saved.m_threadData[0].m_events);
		b.add(loaded.m_threadData[0].m_events);
		assertEquals(a.size(), b.size());
		for (int i = 0; i < a.size(); i++) {
			assertEquals(a.get(i).size(), b.get(i).size());
			for (int k = 0; k < a.get(i).size(); k++) {
				Event x = (Event) a.get(i).get(k), y = (Event) b.get(i).get(k);
				assertEquals(Arrays.asList(x.m_name, x.m_begin, x.m_end, x.m_depth, x.m_desc),
						Arrays.asList(y.m_name, y.m_begin, y.m_end, y.m_depth, y.m_desc));
			}
		}
	}

	@Test
	public void compareListsTheEventsOfBothCaptures() throws Exception {
		open();
		ProfilerPanel all = capture();
		untick("Update");
		ProfilerPanel frameOnly = capture();
		SwingUtilities.invokeAndWait(() -> {
			find(all, JComboBox.class, c -> "Main".equals(c.getItemAt(0))).setSelectedIndex(1); // the Worker thread's events
			// The first two captures in the list are the ones compared.
			find(m_profiler, JList.class).setSelectionInterval(0, 1);
		});
		click("Compare");
		Frame window = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals("CPU Profiling Comparison"))
				window = f;
		ProfilerComparisonPanel comparison = find(window, ProfilerComparisonPanel.class);
		// Disposed before the checks, which read only the comparison panel's data.
		window.dispose();
		// A set is used for the first capture, so the order of its names does not matter.
		assertEquals(new HashSet<>(MAIN), new HashSet<>(names(comparison.m_timeline.m_data[0].m_events)));
		assertEquals(Arrays.asList("Frame"), names(comparison.m_timeline.m_data[1].m_events));
	}

	@Test
	public void timelineClickSelectsABackgroundThreadEvent() throws Exception {
		open();
		ProfilerPanel panel = capture();
		// With one Job per frame, the Job at index 2 lies in frame 2, the frame selected below.
		Event job = panel.m_threadData[0].m_events.get(2);
		JTable[] table = new JTable[1];
		SwingUtilities.invokeAndWait(() -> {
			panel.setSelectedFrame(2);
			TimelinePanel timeline = panel.m_timelinePanel;
			// x is the job's middle time, offset from the timeline's start and multiplied by its
			// scale.
			int x = (int) ((job.m_begin + job.getDuration() / 2 - timeline.m_minimumTime) * timeline.m_scale);
			int y = TimelinePanel.VGAP * 2 + 2 * TimelinePanel.DEPTH_HEIGHT + TimelinePanel.DEPTH_HEIGHT / 2; // below Main's 3 rows
			timeline.dispatchEvent(new MouseEvent(timeline, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
			table[0] = find(panel, JTable.class, t -> t.getModel() == panel.m_eventTableModel);
		});
		// Both the timeline's selection and the event table's selected row must be the Job.
		assertSame(job, panel.m_timelinePanel.m_eventSelection);
		assertSame(job, panel.m_eventTableModel.m_rows.get(table[0].getSelectedRow()));
	}

	@Test
	public void framesBarSelectsTheSameFrameAgainAndDeletesEveryFrame() throws Exception {
		open();
		ProfilerPanel panel = capture();
		SwingUtilities.invokeAndWait(() -> {
			ProfilerPanel.FramePanel bar = panel.m_framesPanel;
			// 5 / 2 frame widths: with a width of 400 and 10 frames each frame is 40 wide, so x =
			// 100, the middle of frame 2 (80–120).
			int x = bar.getWidth() * 5 / (2 * panel.m_frames.size()); // the middle of frame 2
			// A second click on the same frame keeps it as the only selection rather than clearing
			// it.
			for (int i = 0; i < 2; i++)
				bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, 5, 1, false, MouseEvent.BUTTON1));
			assertEquals(Arrays.asList(2), panel.m_selectedFrames);
			// Every frame is selected, and a Delete key release then deletes them all, which
			// leaves the bar's maximum at 0.
			panel.setSelectedFrames(0, panel.m_frames.size() - 1);
			bar.handleEvent(new KeyEvent(bar, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals(0, panel.m_frames.size());
		assertEquals(0, panel.m_framesPanel.m_max);
	}

	/** Memory ticked while the memory monitor has sent nothing (Monitor Enabled off): the capture is kept, its worker's allocations shown. */
	@Test
	public void memoryRowShowsTheWorkerThreadsAllocations() throws Exception {
		open();
		SwingUtilities.invokeAndWait(() -> button(m_panel.getModule("MEMORYMO"), "Monitor Enabled").doClick());
		click("Memory");
		ProfilerPanel panel = capture();
		// The middle frame is selected so the timeline holds that frame's memory events.
		SwingUtilities.invokeAndWait(() -> panel.setSelectedFrame(panel.m_frames.size() / 2));
		assertTrue(names(panel.m_timelinePanel.m_memoryEvents).contains("[glf] Alloc"));
	}

	/** A session sent by the device: an event naming an address above 0x7FFFFFFF, and a description with an unclosed '{'. */
	@Test
	public void highAddressAndUnclosedBraceAreShown() throws Exception {
		open();
		m_device.send("PROFILER", 3, new Out().intLE(2).intLE(1).intLE(0).intLE(0)); // BEGIN_EVENTS: 1 frame, no thread
		// Two events with no thread: Frame from 0 to 1000 at depth 0, described with an unclosed
		// '{', and [glf] Lock from 100 to 200 at depth 1, described with the address text.
		m_device.send("PROFILER", 4, new Out().intLE(2).string("Frame").longLE(0).longLE(1000).intLE(0).bool(false).string("see {unclosed")
				.string("[glf] Lock").longLE(100).longLE(200).intLE(1).bool(false).string("0x80001000"));
		m_device.send("PROFILER", 6, new Out()); // END_EVENTS
		waitFor("the capture", () -> m_profiler.m_profileListModel.size() == 1);
		SwingUtilities.invokeAndWait(() -> {}); // END_EVENTS has been handled in full
		ProfilerPanel panel = (ProfilerPanel) m_profiler.m_profileListModel.lastElement();
		Vector<?> frame = (Vector<?>) panel.m_frames.get(0);
		// The address text in the description is parsed into the linked event's address.
		assertEquals(0x80001000, ((LinkedEvent) frame.get(1)).m_address);
		int row = panel.m_eventTableModel.m_rows.indexOf(frame.get(0));
		// The Frame row is selected in the event table before its description is read.
		SwingUtilities.invokeAndWait(() -> find(panel, JTable.class, t -> t.getModel() == panel.m_eventTableModel).setRowSelectionInterval(row, row));
		assertTrue(panel.getEventDescription((Event) frame.get(0)).endsWith("see {unclosed"));
	}
}
