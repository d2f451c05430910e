/*
 * Compares the Memory Profiler tab with the device's game model. Loop sees every frame of the game
 * loop and can park it, so a test can read game.live() and capture a snapshot of the same
 * unchanged heap. click, tick and select drive widgets on the event thread. blocks and allocations
 * render game blocks and snapshot allocations in one shared string form, so the two can be
 * compared as sets. releaseLoop runs after each test and frees a parked loop.
 */
package debugger.memoryProfiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.junit.After;
import org.junit.Test;

import debugger.DeviceTestBase;
import device.Game;

/** The Memory Profiler tab against the stand-in device. */
public class MemoryProfilerTest extends DeviceTestBase {

	/** Sees every frame of the device's game loop, and holds the loop after a frame while asked to. */
	static class Loop implements Game.Listener {
		/**
		 * Frames are added on the game thread and read by the test thread, hence the copy-on-write
		 * list.
		 */
		final List<Game.Frame> m_frames = new CopyOnWriteArrayList<>();
		final Semaphore m_go = new Semaphore(0);
		/**
		 * Written on one thread and read on the other, so volatile keeps each side seeing the
		 * latest value.
		 */
		volatile boolean m_hold, m_held;

		/**
		 * Runs on the game thread after each frame; while m_hold is set, it flags m_held and
		 * blocks until a permit is released by run or releaseLoop.
		 */
		public void frame(Game.Frame f) {
			m_frames.add(f);
			if (m_hold) {
				m_held = true;
				m_go.acquireUninterruptibly();
				m_held = false;
			}
		}

		/**
		 * Returns only once the loop is actually parked, so no frame can change the heap after
		 * this call.
		 */
		void hold() throws Exception {
			m_hold = true;
			waitFor("the game loop to stop", () -> m_held);
		}

		/**
		 * Counts from the frames seen so far: with 12 seen, run(5) waits until there are 17.
		 */
		void run(int frames) throws Exception {
			int n = m_frames.size();
			// The hold is cleared before the release, so the frame that resumes does not park
			// again straight away.
			m_hold = false;
			m_go.release();
			waitFor(frames + " frames", () -> m_frames.size() >= n + frames);
		}
	}

	Loop m_loop = new Loop();
	MemoryProfilerPanel m_memory;

	@After
	public void releaseLoop() {
		// Clearing the hold and releasing many permits lets a parked loop go on, and keeps any
		// later frame from parking.
		m_loop.m_hold = false;
		m_loop.m_go.release(100);
	}

	MemoryProfilerPanel start() throws Exception {
		connect();
		// The listener is added after connecting, so m_frames holds only frames from this point
		// on.
		m_device.m_game.addListener(m_loop);
		return m_memory = (MemoryProfilerPanel) m_panel.getModule("MEMORYMO");
	}

	void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(m_memory, AbstractButton.class, b -> text.equals(b.getText())).doClick());
	}

	void tick(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AbstractButton box = find(m_memory, AbstractButton.class, b -> text.equals(b.getText()));
			if (!box.isSelected())
				box.doClick();
		});
	}

	/**
	 * Rows are added to the current selection, never replacing it; the table is found through its
	 * model.
	 */
	void select(Container c, TableModel model, int... rows) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(c, JTable.class, t -> t.getModel() == model);
			for (int row : rows)
				table.addRowSelectionInterval(row, row);
		});
	}

	void capture() throws Exception {
		// The wait ends when exactly one more snapshot info is listed.
		int n = m_memory.m_snapshotInfos.size();
		click("Capture");
		waitFor("a snapshot", () -> m_memory.m_snapshotInfos.size() == n + 1);
	}

	static Set<String> blocks(Iterable<Game.Block> blocks, Game.Pool pool) {
		Set<String> set = new TreeSet<>();
		for (Game.Block b : blocks)
			if (b.m_pool == pool)
				set.add(Integer.toHexString(b.m_address) + " @" + b.m_time + " " + b.m_size + " " + pool.m_name + "/" + b.m_context + " " + b.m_file + ":" + b.m_line);
		return set;
	}

	/**
	 * Uses the same form as blocks, with the context's full path, so equal sets mean the snapshot
	 * shows exactly the game's live blocks.
	 */
	static Set<String> allocations(MemorySnapshot.Allocator a) {
		Set<String> set = new TreeSet<>();
		for (MemorySnapshot.Allocation x : a.m_allocations)
			set.add(Integer.toHexString(x.m_address) + " @" + x.m_timestamp + " " + x.m_size + " " + a.getFullPath(x.m_context) + " " + x.m_fileName + ":" + x.m_line);
		return set;
	}

	@Test
	public void snapshotListsLiveAllocationsAndCallStack() throws Exception {
		start();
		tick("Record Allocation Call Stack");
		tick("Get Call Stacks");
		// The loop is parked before live() and capture, so both see the same heap.
		m_loop.hold();
		Game game = m_device.m_game;
		List<Game.Block> live = game.live();
		capture();
		select(m_memory, m_memory.m_snapshotTableModel, 0);
		MemorySnapshotPanel selection = m_memory.m_currentSnapshotPanel;
		for (Game.Pool p : game.m_pools) {
			// A snapshot's allocators are indexed by the pool's index.
			MemorySnapshot.Allocator a = selection.m_snapshot.m_allocators[p.m_index];
			assertEquals(p.m_name, a.m_name);
			assertEquals(blocks(live, p), allocations(a));
		}
		Game.Block contacts = live.stream().filter(b -> b.m_context.equals("World/Physics/Contacts")).findFirst().get();
		int row;
		// Steps through rows until the contacts block's address matches; if it is absent, get
		// throws past the last row.
		for (row = 0; ((MemorySnapshot.Allocation) selection.m_allocTableModel.m_allocations.get(row)).m_address != contacts.m_address; row++)
			;
		select(selection, selection.m_allocTableModel, row);
		waitFor("the call stack", () -> selection.m_callStackTableModel.getRowCount() > 0);
		List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
		for (int i = 0; i < contacts.m_stack.length; i++) {
			expected.add(game.symbol(contacts.m_stack[i]).m_name);
			shown.add((String) selection.m_callStackTableModel.getValueAt(i, 0));
		}
		// The stack is listed innermost first, from Contacts out to Frame.
		assertEquals("[Contacts, Solver, Physics, Update, Frame]", expected.toString());
		assertEquals(expected, shown);
	}

	@Test
	public void diffListsAllocationsMadeInBetween() throws Exception {
		start();
		m_loop.hold();
		Game game = m_device.m_game;
		List<Game.Block> before = game.live();
		capture();
		// Five frames run between the two captures, so the heap changes between them.
		m_loop.run(5);
		m_loop.hold();
		List<Game.Block> after = game.live();
		capture();
		select(m_memory, m_memory.m_snapshotTableModel, 0, 1);
		MemoryDiffPanel diff = m_memory.m_memoryDiffPanel;
		for (Game.Pool p : game.m_pools) {
			Set<String> made = blocks(after, p), freed = blocks(before, p);
			// made is after minus before and freed is before minus after; a block that is
			// identical in both sets falls into neither.
			made.removeAll(blocks(before, p));
			freed.removeAll(blocks(after, p));
			assertEquals(made, allocations(diff.m_new.m_allocators[p.m_index]));
			assertEquals(freed, allocations(diff.m_dealloc.m_allocators[p.m_index]));
			if (p.m_index == 0) { // the allocator shown: its TOTAL row counts the new allocations
				assertTrue(made.size() > 0);
				// The last row is the TOTAL row, and its column 1 holds the count as a string.
				assertEquals("" + made.size(), diff.m_contextTableModel.getValueAt(diff.m_contextTableModel.getRowCount() - 1, 1));
			}
		}
	}

	@Test
	public void activityHoldsAllocsAndFreesInOrder() throws Exception {
		start();
		m_memory.requestMemoryMonitorRefresh();
		MemoryActivityPanel activity = m_memory.m_memoryActivityPanel;
		// Activity events are read against the monitor snapshot's allocators, so the snapshot must
		// exist first.
		waitFor("the monitor", () -> activity.m_monitorSnapshot != null);
		click("Start");
		m_loop.run(10);
		click("Stop");
		waitFor("the activity", () -> activity.m_eventTableModel.m_activity.m_events.length > 0);
		List<String> expected = new ArrayList<>(), received = new ArrayList<>();
		for (Game.Frame f : m_loop.m_frames) {
			expected.add("frame");
			for (Game.Event e : f.m_events)
				expected.add((e.m_alloc ? "+" : "-") + Integer.toHexString(e.m_block.m_address) + " " + e.m_block.m_size + " @" + e.m_time
						+ " " + e.m_block.m_pool.m_name + "/" + e.m_block.m_context);
		}
		for (MemoryActivityPanel.ActivityEvent e : activity.m_eventTableModel.m_activity.m_events) {
			MemorySnapshot.Allocator a = activity.m_monitorSnapshot.m_allocators[e.m_allocatorID];
			// Events with both address and timestamp 0 are taken as frame marks; the rest use the
			// same form as the expected strings.
			received.add(e.m_address == 0 && e.m_timestamp == 0 ? "frame" : (e.m_allocation ? "+" : "-") + Integer.toHexString(e.m_address)
					+ " " + e.m_size + " @" + e.m_timestamp + " " + a.getFullPath(e.m_context));
		}
		assertTrue(received.toString(), received.contains("frame") && received.stream().anyMatch(s -> s.startsWith("-")));
		// The first received entry may be a frame mark, which occurs once per frame in expected,
		// so the second entry is located instead and the run starts one place before it.
		int start = expected.indexOf(received.get(1)) - 1;
		assertTrue("the activity is not a run of the device's frames", start >= 0 && start + received.size() <= expected.size());
		assertEquals(expected.subList(start, start + received.size()), received);
		// a row selected, then a new sort (which clears the selection) within the 250 ms before its call stack is asked for
		Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on other threads go to the default handler, which is swapped here to
		// record them.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		try {
			SwingUtilities.invokeAndWait(() -> {
				find(activity, JTable.class, t -> t.getModel() == activity.m_eventTableModel).setRowSelectionInterval(1, 1);
				find(activity, JComboBox.class).setSelectedIndex(3);
			});
			// The sleep outlasts the 250 ms delay, and the empty invokeAndWait then drains events
			// queued before it.
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> {});
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(null, thrown[0]);
	}

	@Test
	public void inclusiveFiguresIncludeGrandchildren() throws Exception {
		start().requestMemoryMonitorRefresh();
		MemorySnapshotPanel monitor = m_memory.m_monitorPanel;
		waitFor("the monitor", () -> monitor.m_snapshot != null);
		Object[] seen = new Object[5]; // expected count, used; shown count, used; grandchildren's count
		SwingUtilities.invokeAndWait(() -> {
			MemorySnapshotPanel.ContextTreeTableModel tree = monitor.m_contextTreeTableModel;
			MemorySnapshot.Allocator a = monitor.m_allocator;
			int count = 0, used = 0, grandchildren = 0;
			for (MemorySnapshot.Context c : a.m_contexts) {
				String path = a.getFullPath(c);
				// The equality covers Game itself and the prefix covers its descendants, while a
				// sibling such as Main/GameX matches neither.
				if (path.startsWith("Main/Game/") || path.equals("Main/Game")) {
					count += c.m_allocationCount;
					used += c.getTotal();
					grandchildren += path.startsWith("Main/Game/Scripts/") ? c.m_allocationCount : 0;
				}
			}
			Object main = tree.getChild(tree.getRoot(), 0); // the allocator's root context
			for (int i = 0; i < tree.getChildCount(main); i++) {
				DefaultMutableTreeTableNode node = (DefaultMutableTreeTableNode) tree.getChild(main, i);
				if (((MemorySnapshot.Context) node.getUserObject()).m_name.equals("Game"))
					System.arraycopy(new Object[] { "" + count, m_panel.formatFloatMB(used), tree.getValueAt(node, 1), tree.getValueAt(node, 2), grandchildren }, 0, seen, 0, 5);
			}
		});
		// There must be grandchildren, or inclusive and child-only figures could not differ.
		assertTrue((Integer) seen[4] > 0);
		assertEquals(seen[0], seen[2]);
		assertEquals(seen[1], seen[3]);
	}

	@Test
	public void largeAllocationCountedInSizeDistribution() throws Exception {
		start();
		capture();
		select(m_memory, m_memory.m_snapshotTableModel, 0);
		MemorySnapshotPanel selection = m_memory.m_currentSnapshotPanel;
		SwingUtilities.invokeAndWait(() -> find(selection, JComboBox.class, c -> c.getItemCount() > 1 && c.getItemAt(1) instanceof MemorySnapshot.Allocator)
				.setSelectedIndex(1));
		MemorySnapshot.Allocator graphics = selection.m_allocator;
		assertEquals("Graphics", graphics.m_name);
		MemorySnapshotPanel.DistributionTableModel d = selection.m_distributionTableModel;
		int counted = 0, atlas = 0;
		for (int row = 0; row < d.getRowCount(); row++) {
			// Rows map through m_mapping to buckets; the bucket with the 1048576 threshold holds
			// the atlas alone.
			counted += d.m_distribution[d.m_mapping[row]];
			atlas += d.m_thresholds[d.m_mapping[row]] == 1048576 ? d.m_distribution[d.m_mapping[row]] : 0;
		}
		// Across the rows shown, every Graphics allocation must be counted exactly once.
		assertEquals(graphics.m_allocations.length, counted);
		assertEquals(1, atlas);
		// Audio (256 KB; blocks of 1 to 4 KB): each size up to 2048 has its 16-byte bucket, and the heap shown is the allocator's
		SwingUtilities.invokeAndWait(() -> find(selection, JComboBox.class, c -> c.getItemCount() > 2 && c.getItemAt(2) instanceof MemorySnapshot.Allocator)
				.setSelectedIndex(2));
		Set<Integer> buckets = new TreeSet<>(), sizes = new TreeSet<>();
		for (int row = 0; row < d.getRowCount(); row++)
			buckets.add(d.m_thresholds[d.m_mapping[row]]);
		for (MemorySnapshot.Allocation x : selection.m_allocator.m_allocations)
			if (x.m_size <= 2048)
				sizes.add((x.m_size + 15) / 16 * 16);
		assertTrue(sizes.size() > 0);
		assertTrue(buckets + " " + sizes, buckets.containsAll(sizes));
		String used = find(selection, JLabel.class, l -> l.getText().startsWith("<html>Used Memory")).getText();
		// The label ends with the allocator's heap size, 262144 (256 KB), formatted the way the
		// panel formats values.
		assertTrue(used, used.endsWith(" / " + m_panel.formatValue(262144)));
	}

	@Test
	public void layoutReachesTheLastRow() throws Exception {
		start();
		tick("Leaks Only");
		capture();
		select(m_memory, m_memory.m_snapshotTableModel, 0);
		MemorySnapshotPanel selection = m_memory.m_currentSnapshotPanel;
		MemoryLayout layout = selection.m_memoryLayout;
		SwingUtilities.invokeAndWait(() -> {
			find(selection, JComboBox.class, c -> c.getItemCount() > 1 && c.getItemAt(1) instanceof MemorySnapshot.Allocator).setSelectedIndex(1);
			find(layout, JComboBox.class).setSelectedIndex(2); // Line Size: 100 KB
		});
		// Graphics leaks its 1 MB atlas alone: 11 rows of 100 KB, each 10 pixels high
		assertEquals(1, selection.m_allocator.m_allocations.length);
		// Eleven rows of 10 pixels need a view at least 110 pixels high.
		assertTrue("" + layout.m_view.getPreferredSize(), layout.m_view.getPreferredSize().height >= 110);
	}

	@Test
	public void diffOfUnreadableSnapshotLeavesNoOldAllocator() throws Exception {
		start();
		capture();
		capture();
		capture();
		select(m_memory, m_memory.m_snapshotTableModel, 0, 1);
		MemoryDiffPanel diff = m_memory.m_memoryDiffPanel;
		// Deleting the third snapshot's file makes any later read of it fail.
		assertTrue(new File(((MemorySnapshot.Info) m_memory.m_snapshotInfos.get(2)).m_fileName).delete());
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(m_memory, JTable.class, t -> t.getModel() == m_memory.m_snapshotTableModel);
			table.setRowSelectionInterval(0, 0);
			table.addRowSelectionInterval(2, 2); // its diff fails to read snapshot 2
			find(diff, JComboBox.class, c -> c.getItemCount() == 2 && "Deallocations".equals(c.getItemAt(1))).setSelectedIndex(1);
		});
		// After the failed diff, the Deallocations view shows no rows kept from the earlier diff
		// of snapshots 0 and 1.
		assertEquals(0, diff.m_contextTableModel.getRowCount());
	}
}
