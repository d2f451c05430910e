/*
 * Writes a small .gprof XML capture to a temporary file and opens it with debugger.Main's
 * -loadprof option. It then finds the window titled with the file's path and checks its
 * ProfilerPanel: the frame and thread counts, the statistics totalled over all frames, and that
 * the timeline refits its view after a resize. event() builds the XML group for one event.
 */
package debugger.profiler;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The -loadprof job: debugger.Main opens a saved .gprof file in a profiler window. */
public class LoadProfileTest
{
	/**
	 * One event group holding begin, end and depth as ints, plus an empty description and a
	 * timeevent of 0.
	 */
	static String event(String name, long begin, long end, int depth)
	{
		return "<group name=\"" + name + "\"><int name=\"begin\" value=\"" + begin + "\"/><int name=\"end\" value=\"" + end
			+ "\"/><int name=\"depth\" value=\"" + depth + "\"/><string name=\"desc\" value=\"\"/><int name=\"timeevent\" value=\"0\"/></group>";
	}

	@Test
	public void loadprofShowsFramesThreadsAndStatistics() throws Exception
	{
		File file = File.createTempFile("capture", ".gprof");
		file.deleteOnExit();
		try (FileWriter out = new FileWriter(file))
		{
			// Two frames and one background thread. The first frame holds Update 0–1000 with Draw
			// 200–700 nested at depth 1, the second frame holds Update 1000–1800, and the thread
			// holds Loader 100–600.
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><profiler>"
				+ "<group name=\"properties\"><string name=\"device\" value=\"test\"/></group><group name=\"profilerEvents\">"
				+ "<group name=\"frame\">" + event("Update", 0, 1000, 0) + event("Draw", 200, 700, 1) + "</group>"
				+ "<group name=\"frame\">" + event("Update", 1000, 1800, 0) + "</group>"
				+ "<group name=\"thread\">" + event("Loader", 100, 600, 0) + "</group>"
				+ "</group></profiler>");
		}

		// Called directly; the window lookup right after expects main to have built the window
		// already.
		debugger.Main.main(new String[] {"-loadprof", file.getPath()});

		JFrame frame = null;
		// Each frame titled with the file path is taken in turn, so the last match wins.
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals(file.getPath()))
				frame = (JFrame) f;
		// The profiler panel is expected to be the first child of the window's content pane.
		final ProfilerPanel panel = (ProfilerPanel) frame.getContentPane().getComponent(0);
		assertEquals(2, panel.m_frames.size());
		assertEquals(1, panel.m_threadData.length);

		final Map<String, Float> inclusive = new HashMap<String, Float>();
		final Map<String, Float> exclusive = new HashMap<String, Float>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				panel.setStatisticsType(ProfilerPanel.StatisticsType.TOTAL_ALL_FRAMES);
				for (ProfilerPanel.CombinedStat stat : panel.m_combinedStatsTableModel.m_rows)
				{
					inclusive.put(stat.m_inclusive.m_name, stat.m_inclusive.m_total);
					exclusive.put(stat.m_exclusive.m_name, stat.m_exclusive.m_total);
				}
			}
		});
		// Update's inclusive total is 1000 + 800 = 1800; its exclusive total drops Draw's 700 −
		// 200 = 500, giving 1300. Loader lasts 600 − 100 = 500.
		assertEquals(1800f, inclusive.get("Update"), 0);
		assertEquals(1300f, exclusive.get("Update"), 0);
		assertEquals(500f, inclusive.get("Draw"), 0);
		assertEquals(500f, inclusive.get("Loader"), 0);

		// with Auto Scale the timeline fits its view again once the window is resized
		final JFrame window = frame;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				// validate() lays the window out at once on the Swing thread, so the timeline's
				// new size is known before the check below.
				window.setSize(1300, 768);
				window.validate();
			}
		});
		TimelinePanel timeline = panel.m_timelinePanel;
		// The shown time span times the scale must equal the parent's width minus 5 pixels, within
		// 1 pixel.
		assertEquals(timeline.getParent().getWidth() - 5, (timeline.m_maximumTime - timeline.m_minimumTime) * timeline.m_scale, 1);
		frame.dispose();
	}
}
