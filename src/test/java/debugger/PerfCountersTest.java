/*
 * Checks that the Performance Counters module's graphs hold the values the device's game loop
 * produced. enable connects, records frame time and heap totals for each frame through a game
 * listener, and clicks the checkboxes. fromDevice matches the graph samples against that record,
 * and the two tests cover the grouped and ungrouped layouts.
 */
package debugger;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import debugger.perfCounter.CounterPanel;
import device.Game;

/** The Performance Counters tab shows the stand-in device's counters. */
public class PerfCountersTest extends DeviceTestBase {

	static final String[] NAMES = { "Frame.time", "Alloc.bytes", "Alloc.count", "Sent.bytes" };
	final List<int[]> m_frames = new ArrayList<>(); // per frame: frame time, live bytes, live blocks

	/** Connects, sets "Groups", then ticks "Enabled" while recording what the device's loop holds each frame. */
	CounterPanel enable(boolean groups) throws Exception {
		connect();
		waitFor("the counters tab", () -> m_panel.getModule("PERFCNT") != null);
		CounterPanel panel = (CounterPanel) m_panel.getModule("PERFCNT");
		Game game = m_device.m_game;
		// The list is filled by this listener and read by fromDevice on the Swing thread, so both
		// sides lock it.
		game.addListener(f -> {
			long[] heap = game.totals();
			synchronized (m_frames) {
				m_frames.add(new int[] { (int) (f.m_end - f.m_begin), (int) heap[0], (int) heap[1] });
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			// Groups is clicked only when its state differs from the one wanted; Enabled is
			// clicked whenever it is found.
			for (Component c : find(panel, JPanel.class).getComponents())
				if (c instanceof JCheckBox && ((JCheckBox) c).getText().equals("Groups") && ((JCheckBox) c).isSelected() != groups
						|| c instanceof JCheckBox && ((JCheckBox) c).getText().equals("Enabled"))
					((JCheckBox) c).doClick();
		});
		return panel;
	}

	/** The samples end with those of one frame recorded here, for at least 10 frames. */
	boolean fromDevice(int[][] samples) {
		synchronized (m_frames) {
			// e walks back over candidate last frames, stopping at 9 so at least 10 recorded
			// frames end there; j counts how many samples, newest first, equal frames e, e-1, ...
			// in all three series at once.
			for (int e = m_frames.size() - 1, n = samples[0].length; e >= 9; e--) {
				int j = 0;
				while (j < n && j <= e && m_frames.get(e - j)[0] == samples[0][n - 1 - j]
						&& m_frames.get(e - j)[1] == samples[1][n - 1 - j] && m_frames.get(e - j)[2] == samples[2][n - 1 - j])
					j++;
				// Accepted when 10 or more match and the run ends by using up the samples or the
				// recorded frames; with 30 samples and e = 14, j reaching 15 means every recorded
				// frame up to e matched.
				if (j >= 10 && (j == n || j == e + 1))
					return true;
			}
		}
		return false;
	}

	@Test
	public void enabledCountersHoldTheDevicesValues() throws Exception {
		CounterPanel panel = enable(true);
		waitFor("the device's samples", () -> {
			boolean[] ok = new boolean[1];
			SwingUtilities.invokeAndWait(() -> {
				Graph frame = panel.getGraph("Frame"), alloc = panel.getGraph("Alloc");
				// The frame times are the Frame graph's first counter; bytes and count are Alloc's
				// two counters, in the order the assertion after the wait checks.
				ok[0] = frame != null && alloc != null && panel.getGraph("Sent") != null && alloc.getCount() == 2
						&& fromDevice(new int[][] { frame.m_counters.get(0).m_data, alloc.m_counters.get(0).m_data,
								alloc.m_counters.get(1).m_data });
			});
			return ok[0];
		});
		Graph alloc = panel.getGraph("Alloc");
		assertEquals(Arrays.asList("Alloc.bytes", "Alloc.count"),
				Arrays.asList(alloc.m_counters.get(0).m_name, alloc.m_counters.get(1).m_name));
	}

	@Test
	public void groupsOffGivesOneRowPerCounter() throws Exception {
		CounterPanel panel = enable(false);
		JTable table = find(panel, JTable.class);
		waitFor("one row per counter", () -> {
			boolean[] ok = { true };
			SwingUtilities.invokeAndWait(() -> {
				// With groups off, each name in NAMES gets a table row and a graph of its own
				// holding exactly one counter.
				ok[0] = table.getRowCount() == NAMES.length;
				for (String name : NAMES)
					ok[0] &= panel.getGraph(name) != null && panel.getGraph(name).getCount() == 1;
			});
			return ok[0];
		});
	}
}
