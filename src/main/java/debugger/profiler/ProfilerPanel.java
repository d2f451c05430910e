/*
 * Shows a recorded profile: main-thread frames, each a Vector of depth-tagged Events, plus the
 * events of other threads. These appear in a frame bar chart, a timeline, an event list and
 * per-name statistics tables. setFrames loads the data, fills FramePanel's per-frame time arrays,
 * resets the filters and selects frame 0. Later selection, thread, filter and statistics-mode
 * changes go through updateSelectedFrame, which rebuilds the event table and the timeline threads,
 * then calls updateThreadStats. That call refills the inclusive and exclusive stats, which
 * CombinedStatsTableModel joins row by row. The sorted m_selectedFrames and the timeline's range
 * selection are the shared state that decide which events are counted.
 */
package debugger.profiler;

import debugger.AutoBackgroundTableCellRenderer;
import debugger.AutoColoring;
import debugger.CustomTreeTable;
import debugger.SortableHeaderRenderer;
import debugger.SortableTableModel;
import debugger.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * The timeline calls back into selectionRangeChanged and mouseEventSelection, and the filter panel
 * calls onFilterChanged; all of them end up refreshing views from the same shared selection state.
 */
public class ProfilerPanel
	extends JPanel
	implements TimelinePanel.SelectionListener, FilterPanel.ChangeListener
{
	/**
	 * The ordinal of each constant doubles as the index of the matching cmbStatistics item, both
	 * in setStatisticsType and getStatisticsType, so the constants and the combo items must stay
	 * in the same order.
	 */
	enum StatisticsType
	{
		SELECT_FRAME,
		AVERAGE_ALL_FRAME,
		TOTAL_ALL_FRAMES,
		SELECTED_RANGE
	}

	/**
	 * One display name per StatisticsType, in ordinal order.
	 */
	static final String[] StatisticsNames = new String[]
	{
		"Selected Frame",
		"Average All Frames",
		"Total All Frames",
		"Selected Range"
	};

	ProfilerManagerPanel			m_manager;
	EventTableModel					m_eventTableModel = new EventTableModel();

	/**
	 * Inclusive rows count each event's full duration clamped to the stats window; exclusive rows
	 * count its self time, which is that duration minus the clamped durations of its direct
	 * children.
	 */
	StatsTableModel					m_inclusiveStatsTableModel = new StatsTableModel();
	StatsTableModel					m_exclusiveStatsTableModel = new StatsTableModel();

	CombinedStatsTableModel			m_combinedStatsTableModel = new CombinedStatsTableModel();
	PropertiesTableModel			m_propertiesTableModel = new PropertiesTableModel();
	TimelinePanel					m_timelinePanel = new TimelinePanel();
	FramePanel						m_framesPanel;
	FilterPanel						m_filterPanel;
	JXTreeTable						m_eventTreeTable;

	/**
	 * After setFrames this is the same Vector object as m_mainThreadData.m_frames; each element is
	 * the Vector of Events of one frame, and frame indexes everywhere index into it.
	 */
	Vector							m_frames = new Vector();
	MainThreadInfos					m_mainThreadData;
	/**
	 * Starts as an empty array so that the thread loops do nothing before setFrames runs.
	 */
	ThreadInfos[]					m_threadData = new ThreadInfos[0];
	NumberFormat					m_decimalFomat;
	int								m_selectedFrameBegin = -1;
	/**
	 * Holds the frame index of the last mouse event in FramePanel.handleEvent, so that a drag that
	 * stays over the same frame triggers no new selection.
	 */
	int								m_selectedFrameEnd = -1;
	/**
	 * Frame indexes in ascending order; addSelectedFrame re-sorts after each change, and
	 * isContiguousSelection and the frame label depend on that order.
	 */
	Vector<Integer>					m_selectedFrames = new Vector<Integer>();
	/**
	 * Time in microseconds of the current stats basis (selected frames, range, average or total);
	 * CombinedStatsTableModel divides totals by it for the percent columns.
	 */
	float							m_frameDuration = 0;

	/**
	 * Link text of the event shown in the description label, or null when it has none; a click on
	 * the label hands it to the manager's main panel.
	 */
	String							m_currentHyperlink;

	/**
	 * Creation time of the panel, returned by toString, so lists or combos holding panels show
	 * this text.
	 */
	String							m_name = new Date().toString();

	public ProfilerPanel()
	{
		// Must run first: it creates the tables, combos and labels that the rest of the
		// constructor configures.
		initComponents();

		// add filter panel
		m_filterPanel = new FilterPanel(this);
		// The filter panel receives this panel as its ChangeListener, so checkbox changes come
		// back through onFilterChanged.
		jTabbedPane1.add("Filters", m_filterPanel);

		// setup events table
		tableEvents.setModel(m_eventTableModel);
		tableEvents.setDefaultRenderer(Object.class, new AutoBackgroundTableCellRenderer());
		tableEvents.getColumnModel().getColumn(0).setPreferredWidth(256);
		tableEvents.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events while the user is still dragging the selection are skipped,
				// so the timeline is updated once per finished selection.
				if (e.getValueIsAdjusting()) {
					return;
			    }
			    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			    if (!lsm.isSelectionEmpty()) {
			    	updateTimelineSelection(tableEvents);
			    }
			  }
		});
		// Regaining focus re-applies the table's selected row, so moving between the events table
		// and the stats table restores that table's highlight in the timeline.
		tableEvents.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e)
			{
				updateTimelineSelection(tableEvents);
			}

			public void focusLost(FocusEvent e)
			{
			}
		});

		// setup combined stats table
		tableCombinedStats.setModel(m_combinedStatsTableModel);
		SortableHeaderRenderer.create(tableCombinedStats);
		tableCombinedStats.getColumnModel().getColumn(0).setPreferredWidth(192);
		tableCombinedStats.getColumnModel().getColumn(0).setCellRenderer(new NameTableCellRenderer());
		// Columns 1 to 9 use the bar renderer, which draws a value bar only for Float cells.
		for (int i=1; i<tableCombinedStats.getColumnCount(); i++)
			tableCombinedStats.getColumnModel().getColumn(i).setCellRenderer(new StatTableCellRenderer());
		tableCombinedStats.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
			    }
			    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			    if (!lsm.isSelectionEmpty()) {
			    	updateTimelineSelection(tableCombinedStats);
			    }
			  }
		});
		tableCombinedStats.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e)
			{
				updateTimelineSelection(tableCombinedStats);
			}

			public void focusLost(FocusEvent e)
			{
			}
		});
		// The header of column 0 is a JLabel component; its preferred height of 32 makes the
		// header row tall enough for the two-line html names of the other columns.
		tableCombinedStats.getColumnModel().getColumn(0).setHeaderRenderer(new JComponentTableCellRenderer());
		JLabel label = new JLabel("Name", SwingConstants.CENTER); 
		label.setPreferredSize(new Dimension(1, 32));
		tableCombinedStats.getColumnModel().getColumn(0).setHeaderValue(label);

		// setup timeline panel
		m_timelinePanel.setPreferredSize(new Dimension(100, 100));
		scrollTimeline.setViewportView(m_timelinePanel);
		m_timelinePanel.setSelectionListener(this);
		// Placeholder coloring until setManager swaps in the manager's shared AutoColoring, so
		// name colors match across panels.
		m_timelinePanel.setAutoColoring(new AutoColoring());

		// setup frame panel
		m_framesPanel = new FramePanel();
		jScrollPane5.setViewportView(m_framesPanel);

		// setup floats format
		m_decimalFomat = NumberFormat.getInstance();
		// Between 0 and 3 decimals and no grouping: 1234.5 is shown as "1234.5" and 0.12345 as
		// "0.123".
		m_decimalFomat.setMinimumFractionDigits(0);
		m_decimalFomat.setMaximumFractionDigits(3);
		m_decimalFomat.setGroupingUsed(false);
		lblEventDescription.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Clicks do nothing until setManager has run and the shown event has a link.
				if (m_manager != null && m_currentHyperlink != null) {
					m_manager.m_mainPanel.handleHyperlink(m_currentHyperlink);
				}
			}
		});

		tableProperties.setModel(m_propertiesTableModel);
	}

	public String toString()
	{
		return m_name;
	}

	public void setManager(ProfilerManagerPanel manager)
	{
		m_manager = manager;
		m_timelinePanel.setAutoColoring(manager.m_autoColoring);
	}

	/**
	 * Writes a properties group with one string element per property, then a profilerEvents group
	 * holding one frame group per main-thread frame followed by one thread group per other thread.
	 * Keys and values go through Utils.escapeCharacters so quotes and similar characters cannot
	 * break the attribute syntax, and each Event writes its own element.
	 */
	public void write(PrintWriter out) throws IOException
	{
		out.println("  <group name=\"properties\">");
		for (int i=0; i<m_propertiesTableModel.m_rows.size(); i++)
		{
			Property property = m_propertiesTableModel.m_rows.get(i);
			out.println("    <string name=\"" + Utils.escapeCharacters(property.m_key) + "\" value=\"" + Utils.escapeCharacters(property.m_value) + "\"/>");
		}
		out.println("  </group>");

		out.println("  <group name=\"profilerEvents\">");

		for (int i=0; i<m_frames.size(); i++)
		{
			out.println("    <group name=\"frame\">");

			writeEvents((Vector) m_frames.get(i), out);

			out.println("    </group>");
		}

		for (int i=0; i<m_threadData.length; i++)
		{
			out.println("    <group name=\"thread\">");

			writeEvents(m_threadData[i].m_events, out);

			out.println("    </group>");
		}
		out.println("  </group>");
	}

	private void writeEvents(Vector events, PrintWriter out) throws IOException
	{
		for (int k=0; k<events.size(); k++)
		{
			Event e = (Event) events.get(k);
			e.write(out);
		}
	}

	/**
	 * Sorts the caller's Vector in place into descending order so that higher indexes are removed
	 * first and lower indexes stay valid. For example, with [1, 3], frame 3 is removed and then
	 * frame 1; removing 1 first would shift old frame 3 to index 2. setFrames then rebuilds every
	 * view and selects frame 0.
	 */
	public void removeSelected(Vector selectedFrames)
	{
		Collections.sort(selectedFrames);
		Collections.reverse(selectedFrames);
		
		for (int i=0; i<selectedFrames.size(); i++)
		{
			int index = ((Integer) selectedFrames.elementAt(i)).intValue();
			m_mainThreadData.m_frames.remove(index);
		}
		
		setFrames(m_mainThreadData, m_threadData);
	}

	/**
	 * Loads new data and recomputes everything derived from it. setSize must come before setTimes
	 * because it reallocates the per-frame arrays, which also resets the background times that
	 * updateEvents accumulates at the end.
	 */
	public void setFrames(MainThreadInfos mainThreadData, ThreadInfos[] threadData)
	{
		m_frames = mainThreadData.m_frames;
		m_mainThreadData = mainThreadData;
		m_threadData = threadData;
		m_framesPanel.setSize(m_frames.size());

		// update frame times
		long absoluteMin = Long.MAX_VALUE;
		long absoluteMax = Long.MIN_VALUE;
		// For each frame, the earliest begin and latest end of its events become the frame's time
		// window; absoluteMin and absoluteMax span all frames.
		for (int f=0; f<m_frames.size(); f++)
		{
			Vector events = (Vector) m_frames.get(f);
			long minimumTime = Long.MAX_VALUE;
			long maximumTime = 0;

			for (int i=0; i<events.size(); i++)
			{
				Event event = (Event) events.get(i);
				minimumTime = Math.min(event.m_begin, minimumTime);
				maximumTime = Math.max(event.m_end, maximumTime);
				absoluteMin = Math.min(event.m_begin, absoluteMin);
				absoluteMax = Math.max(event.m_end, absoluteMax);
			}

			m_framesPanel.setTimes(f, minimumTime, maximumTime);
		}
		m_framesPanel.updateStats();
		m_framesPanel.repaint();

		// clear filters
		m_filterPanel.clearFilters();
		// Selects frame 0 alone when any frame exists; with no frames the bounds check in
		// addSelectedFrames leaves the selection empty.
		setSelectedFrames(0, 0);

		// update global frame stats
		float timeMicro = absoluteMax - absoluteMin;
		float timeMillis = timeMicro / 1000;
		float timeSec = timeMillis / 1000;
		lblMax.setText(m_decimalFomat.format(m_framesPanel.m_max / 1000.0f) + " ms");
		lblAvg.setText(m_decimalFomat.format(m_framesPanel.m_avg / 1000.0f) + " ms");
		lblRealTime.setText(m_decimalFomat.format((m_frames.size() > 0 ? timeMillis / m_frames.size() : 0)) + " ms");
		lblFPSAvg.setText(m_decimalFomat.format(m_frames.size() / timeSec));

		// Item 0 is the string "Main" and every later item is a ThreadInfos;
		// getCurrentThreadEvents treats index 0 as the main thread.
		cmbThread.removeAllItems();
		cmbThread.addItem("Main");
		for (int i=0; i<threadData.length; i++)
		{
			cmbThread.addItem(threadData[i]);

			// apply thread filters
			m_filterPanel.updateFilters(threadData[i].m_events);

			// procesar los eventos en segundo plano
			for (int f=0; f<m_frames.size(); f++)
			{
				// Adds, for every frame, the time that this thread's top-level events overlap that
				// frame; the sums are painted as background-task bars.
				m_framesPanel.updateEvents(f, threadData[i].m_events);
			}
		}
	}

	public void setProperties(Vector<Property> properties)
	{
		m_propertiesTableModel.updateData(properties);
	}

	public void updateSize()
	{
		// Re-runs setFrames with the current data so that bar widths are recomputed from the
		// parent's width; this also clears the filters and resets the selection to frame 0.
		// setFrames must have been called before.
		setFrames(m_mainThreadData, m_threadData);
	}

	public void setStatisticsType(StatisticsType statsType)
	{
		// Relies on the ordinal matching the combo index; changing the selection fires the combo's
		// action listener, which refreshes the views.
		cmbStatistics.setSelectedIndex(statsType.ordinal());
	}

	public StatisticsType getStatisticsType()
	{
		return StatisticsType.values()[cmbStatistics.getSelectedIndex()];
	}

	public String getStatisticsLabel()
	{
		return lblFrame.getText();
	}

	protected void setSelectedFrame(int frame)
	{
		// Out-of-range indexes are ignored and leave the current selection untouched.
		if (frame >= 0 && frame < m_frames.size())
		{
			m_selectedFrames.clear();
			m_selectedFrames.add(new Integer(frame));
			// Filter names of the selected frame's events are registered before the refresh, so
			// they can be toggled in the filter panel.
			m_filterPanel.updateFilters(getSelectedFrameEvents());
			updateSelectedFrame();
		}
	}

	protected void addSelectedFrame(int frame, boolean updateValues, boolean removeIfPresent)
	{
		if (frame >= 0 && frame < m_frames.size())
		{
			// The int is autoboxed, so indexOf compares by Integer equality. A frame that is
			// absent is added; a present frame is removed only when removeIfPresent is set, which
			// is how Ctrl-click toggles.
			int index = m_selectedFrames.indexOf(frame);
			if (index < 0) m_selectedFrames.add(new Integer(frame));
			else if (removeIfPresent) m_selectedFrames.remove(index);
			Collections.sort(m_selectedFrames);

			if (updateValues)
			{
				m_filterPanel.updateFilters(getSelectedFrameEvents());
				updateSelectedFrame();
			}
		}
	}

	protected void addSelectedFrames(int begin, int end)
	{
		// The range is inclusive; a range with begin after end or outside the frames is ignored as
		// a whole.
		if (begin >= 0 && end >= begin && end < m_frames.size())
		{
			// Adds frames without updating, so that the filters and views refresh once for the
			// whole range instead of once per frame.
			for (int i=begin; i<=end; i++) addSelectedFrame(i, false, false);
			m_filterPanel.updateFilters(getSelectedFrameEvents());
			updateSelectedFrame();
		}
	}

	protected void setSelectedFrames(int begin, int end)
	{
		// The selection is cleared even when the range turns out to be invalid; for example, (0,
		// 0) with no frames leaves it empty.
		m_selectedFrames.clear();
		addSelectedFrames(begin, end);
	}

	/**
	 * Concatenates the unfiltered events of the selected frames in ascending frame order; callers
	 * apply the filter panel themselves.
	 */
	Vector getSelectedFrameEvents()
	{
		Vector events = new Vector();
		for (int i=0; i<m_selectedFrames.size(); i++)
		{
			int index = m_selectedFrames.elementAt(i).intValue();
			events.addAll((Vector) m_frames.get(index));
		}
		return events;
	}

	/**
	 * True for an empty or single selection; [3, 4, 5] is contiguous and [3, 5] is not. The check
	 * only works because the selection is kept sorted.
	 */
	boolean isContiguousSelection()
	{
		for (int i=1; i<m_selectedFrames.size(); i++)
		{
			if (m_selectedFrames.elementAt(i).intValue()
			!= m_selectedFrames.elementAt(i-1).intValue() + 1)
				return false;
		}
		return true;
	}

	protected void updateSelectedFrame()
	{
		if (m_frames.size() == 0) return;
		// The combo has no selection while setFrames empties and refills it, so no refresh is done
		// in that window.
		if (cmbThread.getSelectedItem() == null) return;

		Vector<Event> events = getCurrentThreadEvents();

		// update events table
		m_eventTableModel.updateData(events);

		// The timeline always gets the filtered main-thread events of the selected frames plus
		// every thread's filtered events, whichever thread the combo shows.
		Vector mainEvents = m_filterPanel.filter(getSelectedFrameEvents());

		// update timeline panel
		ThreadInfos[] info = new ThreadInfos[1 + m_threadData.length];

		// Slot 0 is a new ThreadInfos for the main thread, so slots 1 to n line up with
		// m_threadData.
		info[0] = new ThreadInfos();
		info[0].m_name = "Main";
		info[0].m_events = mainEvents;

		for (int i=0; i<m_threadData.length; i++)
		{
			info[i+1] = new ThreadInfos();
			info[i+1].m_name = m_threadData[i].m_name;
			info[i+1].m_events = m_filterPanel.filter(m_threadData[i].m_events);
		}
		m_timelinePanel.setThreadData(info);

		// update statistics panel
		updateThreadStats(events);
	}

	/**
	 * For Main, this is the selected frames' events. For another thread, a non-empty timeline
	 * range takes precedence and yields the thread's events intersecting it; otherwise it yields
	 * events intersecting any selected frame's time window. The filter panel is applied last in
	 * every case.
	 */
	protected Vector<Event> getCurrentThreadEvents()
	{
		Vector events = null;

		if (cmbThread.getSelectedIndex() == 0)
		{
			events = getSelectedFrameEvents();
		}
		else
		{
			Vector<Event> threadEvents
			= ((ThreadInfos) cmbThread.getSelectedItem()).m_events;

			events = new Vector<Event>();

			Event range = new Event();
			if (m_timelinePanel.getMaximumSelection() > m_timelinePanel.getMinimumSelection()) {
				range.m_begin = m_timelinePanel.getMinimumSelection();
				range.m_end = m_timelinePanel.getMaximumSelection();
				for (int i=0; i<threadEvents.size(); i++) {
					if (threadEvents.get(i).intersects(range)) {
						events.add(threadEvents.get(i));
					}
				}
			}
			else
			{
				for (int j=0; j<m_selectedFrames.size(); j++) {
					int frameIndex = m_selectedFrames.elementAt(j).intValue();
					range.m_begin = m_framesPanel.m_begin[frameIndex];
					range.m_end = m_framesPanel.m_end[frameIndex];
					for (int i=0; i<threadEvents.size(); i++) {
						// The contains check keeps an event that spans two adjacent selected
						// frames from being listed twice.
						if (threadEvents.get(i).intersects(range) && !events.contains(threadEvents.get(i))) {
							events.add(threadEvents.get(i));
						}
					}
				}
			}

		}

		events = m_filterPanel.filter(events);

		return events;
	}

	/**
	 * Picks the stats basis from cmbStatistics, sets m_frameDuration and the frame label, and
	 * fills both stats models. The combined table is then rebuilt.
	 */
	protected void updateThreadStats(Vector mainEvents)
	{
		Vector events = mainEvents;

		StatisticsType statsType = StatisticsType.values()[cmbStatistics.getSelectedIndex()];

		if (statsType == StatisticsType.SELECTED_RANGE)
		{
			m_frameDuration = m_timelinePanel.getMaximumSelection() - m_timelinePanel.getMinimumSelection();
			// An empty range (max not above min) falls back to the selected-frame statistics, so
			// the label never shows a zero-length range.
			if (m_frameDuration > 0) {
				lblFrame.setText("Range Selection " + m_decimalFomat.format(m_frameDuration / 1000.0f) + " ms");
				// Durations are clamped to the range, so an event half inside it counts only its
				// inside part.
				updateStats(events, m_timelinePanel.getMinimumSelection(), m_timelinePanel.getMaximumSelection());
			}
			else statsType = StatisticsType.SELECT_FRAME;
		}
		if (statsType == StatisticsType.SELECT_FRAME)
		{
			m_frameDuration = 0;
			for (int i=0; i<m_selectedFrames.size(); i++) {
				// m_durations holds each frame's duration in µs.
				m_frameDuration += m_framesPanel.m_durations[m_selectedFrames.elementAt(i).intValue()];
			}
			if (m_selectedFrames.size() == 0) {
				// With nothing selected the duration is 0, giving a label such as "Frame 0 / 12 :
				// 0 ms".
				lblFrame.setText("Frame 0 / " + m_frames.size() + " : " + m_decimalFomat.format(m_frameDuration / 1000.0f) + " ms");
			}
			else if (m_selectedFrames.size() == 1) {
				int frameIndex = m_selectedFrames.firstElement().intValue();
				lblFrame.setText("Frame " + frameIndex + " / " + m_frames.size() + " : " + m_decimalFomat.format(m_frameDuration / 1000.0f) + " ms");
			}
			else
			{
				// A contiguous [3, 4, 5] gives "Frames 3-5". Otherwise the first four indexes, an
				// ellipsis and the last are listed: [1, 3, 5, 7, 9, 11] gives "Frames 1, 3, 5, 7,
				// ..., 11", while five items such as [1, 3, 5, 7, 9] are all listed.
				String txt = "Frames ";
				if (isContiguousSelection()) {
					txt += m_selectedFrames.firstElement().intValue()
						+ "-" + m_selectedFrames.lastElement().intValue();
				}
				else	{
					for (int i=0; i<m_selectedFrames.size(); i++) {
						if (i < 4 || i == m_selectedFrames.size() - 1) {
							txt += "" + m_selectedFrames.elementAt(i).intValue();
							if (i < m_selectedFrames.size() - 1) {
								txt += ", ";
							}
						}
						else if (i == 4) {
							txt += "..., ";
						}
					}
				}
				txt += " / " + m_frames.size() + " : " + m_decimalFomat.format(m_frameDuration / 1000.0f) + " ms";
				lblFrame.setText(txt);
			}

			// The window 0 to Long.MAX_VALUE leaves durations unclamped.
			updateStats(events, 0, Long.MAX_VALUE);
		}
		else if (statsType == StatisticsType.AVERAGE_ALL_FRAME)
		{
			m_frameDuration = 0;
			Vector inclusiveStats = new Vector();
			Vector exclusiveStats = new Vector();
			for (int i=0; i<m_frames.size(); i++)
			{
				// Uses only main-thread frames, ignoring the passed events and the thread combo;
				// each pass refills the two models, and their rows are collected before the next
				// frame overwrites them.
				events = m_filterPanel.filter((Vector) m_frames.get(i));
				m_frameDuration += m_framesPanel.m_durations[i];
				updateStats(events, 0, Long.MAX_VALUE);
				// Each updateStats call builds fresh LabelStat objects, so the rows gathered from
				// earlier frames are not changed by later passes.
				inclusiveStats.addAll(m_inclusiveStatsTableModel.m_rows);
				exclusiveStats.addAll(m_exclusiveStatsTableModel.m_rows);
			}
			// After the loop this is the average frame time.
			m_frameDuration /= m_frames.size();
			lblFrame.setText(m_frames.size() + " Frames : " + m_decimalFomat.format(m_frameDuration / 1000.0f) + " ms");

			updateAverageStats(inclusiveStats, m_inclusiveStatsTableModel, m_frames.size());
			updateAverageStats(exclusiveStats, m_exclusiveStatsTableModel, m_frames.size());
		}
		else if (statsType == StatisticsType.TOTAL_ALL_FRAMES)
		{
			m_frameDuration = 0;
			// Sums all frames and all threads, so percentages compare total event time with the
			// summed frame durations.
			events = new Vector();
			for (int i=0; i<m_frames.size(); i++)
			{
				events.addAll(m_filterPanel.filter((Vector) m_frames.get(i)));
				m_frameDuration += m_framesPanel.m_durations[i];
			}
			for (int i=0; i<m_threadData.length; i++)
			{
				events.addAll(m_filterPanel.filter(m_threadData[i].m_events));
			}
			lblFrame.setText(m_frames.size() + " Frames : " + m_decimalFomat.format(m_frameDuration / 1000.0f) + " ms");
			updateStats(events, 0, Long.MAX_VALUE);
		}

		// Must follow the stats updates because it pairs the two models' current rows.
		m_combinedStatsTableModel.updateData();
	}

	/**
	 * Keeps events whose begin or end lies in [minimumTime, maximumTime). With a window of [100,
	 * 200), events 50-150 and 150-250 are kept, while 50-250 begins and ends outside and is not.
	 */
	protected Vector filterEvents(Vector events, long minimumTime, long maximumTime)
	{
		Vector output = new Vector(0);
		for (int i=0; i<events.size(); i++)
		{
			Event event = (Event) events.get(i);
			if ((event.m_begin >= minimumTime && event.m_begin < maximumTime)
			|| (event.m_end >= minimumTime && event.m_end < maximumTime))
				output.add(event);
		}
		return output;
	}

	/**
	 * Expects events in start order with depths, as the frame and thread vectors hold them. The
	 * first pass keeps a stack of open ancestors: shallower-or-equal entries are popped, and the
	 * event's clamped duration is subtracted from the remaining top, its parent. Example: A (depth
	 * 0, 0-100), B (depth 1, 10-40) and C (depth 1, 50-70) leave A with a self time of 100 - 30 -
	 * 20 = 50.
	 */
	protected void updateStats(Vector events, long minimumTime, long maximumTime)
	{
		Stack stack = new Stack();
		for (int i=0; i<events.size(); i++)
		{
			Event event = (Event) events.get(i);
			// Clamps to the window and never goes below zero: an event from 50 to 150 with a
			// window starting at 100 counts 50, and one ending before the window counts 0.
			long clampedDuration = Math.max(Math.min(event.m_end, maximumTime) - Math.max(event.m_begin, minimumTime), 0);
			// Self duration is stored on the Event itself, so the description tooltip shows the
			// value from the latest stats pass.
			event.m_selfDuration = clampedDuration;

			while (!stack.isEmpty())
			{
				Event stackEvent = (Event) stack.peek();
				if (event.m_depth > stackEvent.m_depth) break;
				stack.pop();
			}

			if (!stack.isEmpty())
			{
				((Event) stack.peek()).m_selfDuration -= clampedDuration;
			}

			stack.push(event);
		}

		// Index 0 collects inclusive values and index 1 exclusive values, matching the order of
		// statsTableModels.
		Hashtable[] labelStats = new Hashtable[] { new Hashtable(), new Hashtable() };
		// Column-wise maxima over all names; the bar renderer scales each cell against them.
		LabelStat[] lsMax = new LabelStat[] { new LabelStat(), new LabelStat() };

		long[] values = new long[2];

		for (int i=0; i<events.size(); i++)
		{
			Event event = (Event) events.get(i);
			long clampedDuration = Math.max(Math.min(event.m_end, maximumTime) - Math.max(event.m_begin, minimumTime), 0);
			values[0] = clampedDuration;
			values[1] = event.m_selfDuration;

			for (int k=0; k<values.length; k++)
			{
				LabelStat ls = (LabelStat) labelStats[k].get(event.m_name);
				if (ls == null)
				{
					ls = new LabelStat();
					labelStats[k].put(event.m_name, ls);
				}
				ls.m_name = event.m_name;
				ls.m_min = Math.min(ls.m_min, values[k]);
				ls.m_max = Math.max(ls.m_max, values[k]);
				// Only events that overlap the window are counted, while events outside it still
				// add their zero duration to the total.
				if (maximumTime >= event.m_begin && minimumTime <= event.m_end) {
					ls.m_count += 1;
				}
				ls.m_total += values[k];

				lsMax[k].m_min = Math.max(lsMax[k].m_min, ls.m_min);
				lsMax[k].m_max = Math.max(lsMax[k].m_max, ls.m_max);
				lsMax[k].m_count = Math.max(lsMax[k].m_count, ls.m_count);
				lsMax[k].m_total = Math.max(lsMax[k].m_total, ls.m_total);
			}
		}

		StatsTableModel[] statsTableModels = new StatsTableModel[] {
			m_inclusiveStatsTableModel,
			m_exclusiveStatsTableModel,
		};

		for (int k=0; k<statsTableModels.length; k++)
		{
			Enumeration e = labelStats[k].elements();
			while (e.hasMoreElements())
			{
				LabelStat ls = (LabelStat) e.nextElement();
				// The average is time per counted occurrence: 3 calls totalling 300 µs give 100; a
				// zero count gives 0.
				ls.m_avg = (ls.m_count > 0) ? ls.m_total / ls.m_count : 0;
				lsMax[k].m_avg = Math.max(lsMax[k].m_avg, ls.m_avg);
			}

			// Both Hashtables receive the same names through the same sequence of puts, so their
			// values line up index by index, which CombinedStatsTableModel.updateData relies on.
			statsTableModels[k].updateData(lsMax[k], new Vector(labelStats[k].values()));
		}
	}

	/**
	 * Sums each name's per-frame stats and divides by the number of frames, so a frame without
	 * that name counts as zero. Example: totals of 40 and 80 µs in 2 of 4 frames average to 30;
	 * count becomes the average number of calls per frame.
	 */
	protected void updateAverageStats(Vector stats, StatsTableModel statsTableModel, int frameCount)
	{
		Hashtable labelStats = new Hashtable();
		for (int i=0; i<stats.size(); i++)
		{
			LabelStat stat = (LabelStat) stats.get(i);

			LabelStat ls = (LabelStat) labelStats.get(stat.m_name);
			if (ls == null)
			{
				ls = new LabelStat();
				labelStats.put(stat.m_name, ls);
			}
			ls.m_name = stat.m_name;
			ls.m_min += stat.m_min;
			ls.m_max += stat.m_max;
			ls.m_count += stat.m_count;
			ls.m_total += stat.m_total;
			ls.m_avg += stat.m_avg;
		}

		LabelStat lsMax = new LabelStat();

		Enumeration e = labelStats.elements();
		while (e.hasMoreElements())
		{
			LabelStat ls = (LabelStat) e.nextElement();
			ls.m_min /= frameCount;
			ls.m_max /= frameCount;
			ls.m_count /= frameCount;
			ls.m_total /= frameCount;
			ls.m_avg /= frameCount;

			// Recomputes the column maxima over the averaged rows for bar scaling.
			lsMax.m_min = Math.max(lsMax.m_min, ls.m_min);
			lsMax.m_max = Math.max(lsMax.m_max, ls.m_max);
			lsMax.m_count = Math.max(lsMax.m_count, ls.m_count);
			lsMax.m_total = Math.max(lsMax.m_total, ls.m_total);
			lsMax.m_avg = Math.max(lsMax.m_avg, ls.m_avg);
		}

		statsTableModel.updateData(lsMax, new Vector(labelStats.values()));
	}

	void updateTimelineSelection(JTable table)
	{
		// Focus can arrive while no row is selected; nothing is changed then.
		if (table.getSelectedRow() == -1) return;

		if (table == tableEvents)
		{
			m_timelinePanel.setHighlight(null);
			// The selected view row is used directly as an index into the model's rows.
			Event event = (Event) m_eventTableModel.m_rows.get(table.getSelectedRow());
			m_timelinePanel.setSelectedEvent(event);
			updateEventDescription(event);
		}
		else if (table == tableCombinedStats)
		{
			// Highlights every timeline event with the selected row's name.
			m_timelinePanel.setHighlight(m_combinedStatsTableModel.m_rows.get(table.getSelectedRow()).m_inclusive.m_name);
		}
	}

	public void onFilterChanged()
	{
		updateSelectedFrame();
	}

	/**
	 * Handles a click on a timeline event. When the event is not in the table, the code first
	 * looks in the filtered main-thread events and switches the combo to Main. Otherwise it looks
	 * in each thread and switches to that thread. The combo switch rebuilds the table at once
	 * through the action listener.
	 */
	public void mouseEventSelection(Event event)
	{
		int index = m_eventTableModel.m_rows.indexOf(event);
		if (index == -1)
		{
			// find the thread and select it
			Vector events = m_filterPanel.filter(getSelectedFrameEvents());
			index = events.indexOf(event);
			if (index < 0)
			{
				for (int i=0; i<m_threadData.length; i++)
				{
					events = m_threadData[i].m_events;
					index = events.indexOf(event);
					if (index >= 0)
					{
						cmbThread.setSelectedItem(m_threadData[i]);
						// the table now lists the thread's events of the selected frames
						index = m_eventTableModel.m_rows.indexOf(event);
						break;
					}
				}
			}
			else
			{
				// With Main selected, the table is rebuilt from this same filtered list, so the
				// index found above is also the table row.
				cmbThread.setSelectedIndex(0); // MainThread
			}
		}
		m_timelinePanel.setHighlight(null);
		m_timelinePanel.setSelectedEvent(event);
		// Events that are not in the table, such as filtered ones, are still marked in the
		// timeline, but the table and description stay unchanged.
		if (index == -1) return;

		tableEvents.getSelectionModel().setSelectionInterval(index, index);
		tableEvents.scrollRectToVisible(tableEvents.getCellRect(index, 0, true));

		updateEventDescription(event);
	}

	StringBuffer m_tooltip = new StringBuffer();

	public String getEventDescription(Event event)
	{
		// One buffer is reused, so each call overwrites the text returned by the previous call's
		// buffer.
		m_tooltip.setLength(0);
		m_tooltip.append("<html>Name: <b>").append(event.m_name).append("</b><br>");
		m_tooltip.append("Duration: <b>").append(m_decimalFomat.format(event.getDuration() / 1000.0f)).append("ms").append("</b><br>");
		m_tooltip.append("Self Duration: <b>").append(m_decimalFomat.format(event.m_selfDuration / 1000.0f)).append("ms").append("</b><br>");
		// Begin and end are shown relative to the timeline's minimum time, in milliseconds.
		m_tooltip.append("Begin: <b>").append(m_decimalFomat.format((event.m_begin - m_timelinePanel.m_minimumTime) / 1000.0f)).append("ms").append("</b><br>");
		m_tooltip.append("End: <b>").append(m_decimalFomat.format((event.m_end - m_timelinePanel.m_minimumTime) / 1000.0f)).append("ms").append("</b><br>");

		if (event.m_desc != null)
		{
			// Newlines become html breaks. The text from the first '{' to the next '}' becomes a
			// link without the braces: "see {foo} now" becomes "see <a href='foo'>foo</a> now".
			String desc = event.m_desc.replaceAll("\n", "<br>");
			int hyperlinkStart = desc.indexOf('{');
			// With no '{', String.indexOf treats the start of -1 as 0; the start check below then
			// rejects the match.
			int hyperlinkEnd = desc.indexOf('}', hyperlinkStart);
			if (hyperlinkStart >= 0 && hyperlinkEnd >= 0)
			{
				String hyperLink = desc.substring(hyperlinkStart+1, hyperlinkEnd);
				m_tooltip.append(desc.substring(0, hyperlinkStart));
				m_tooltip.append("<a href='").append(hyperLink).append("'>").append(hyperLink).append("</a>");
				m_tooltip.append(desc.substring(hyperlinkEnd+1));
			}
			else
			{
				m_tooltip.append(desc);
			}
		}
		return m_tooltip.toString();
	}


	/**
	 * A flat event list where column 0 is indented four spaces per depth level and column 1 is the
	 * duration in milliseconds.
	 */
	static class EventTableModel
		extends AbstractTableModel
	{
		String[]			m_columnNames = { "Name", "Time (ms)" };
		Vector			m_rows = new Vector();
		NumberFormat	m_decimalFomat;

		public EventTableModel()
		{
			m_decimalFomat = NumberFormat.getInstance();
			m_decimalFomat.setMinimumFractionDigits(3);
			// Lowering the maximum below the minimum also lowers NumberFormat's minimum, so
			// durations show exactly two decimals.
			m_decimalFomat.setMaximumFractionDigits(2);
			m_decimalFomat.setGroupingUsed(false);
		}

		public void updateData(Vector rows)
		{
			// Keeps the caller's Vector object; getData returns that same object.
			m_rows = rows;
			fireTableDataChanged();
		}

	    public String getColumnName(int col)
		{
			return m_columnNames[col].toString();
		}

		public int getRowCount()
		{
			return m_rows.size();
		}

		public int getColumnCount()
		{
			return m_columnNames.length;
		}

		public Object getValueAt(int row, int col)
		{
			try
			{
				Event event = (Event) m_rows.get(row);
				if (col == 0)
				{
					String tabs = "";
					for (int i=0; i<event.m_depth; i++) tabs += "    ";
					return tabs + event.m_name;
				}
				else if (col == 1)
				{
					return m_decimalFomat.format(event.getDuration() / 1000.0f);
				}
				else
					return "";
			}
			catch (Exception e)
			{
				return "";
			}
		}

		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		public Vector getData()
		{
			return m_rows;
		}
	}

	/**
	 * Per-name statistics in microseconds except m_count; floats let averages keep fractions.
	 */
	static class LabelStat
	{
		String m_name;
		float m_min;
		float m_max;
		float m_avg;
		float m_count;
		float m_total;
	}

	/**
	 * A plain holder, not a Swing model: rows plus m_lsMax, the column maxima that the bar
	 * renderer uses.
	 */
	class StatsTableModel
	{
		Vector<LabelStat> m_rows = new Vector<LabelStat>();
		LabelStat m_lsMax;

		public void updateData(LabelStat lsMax, Vector<LabelStat> rows)
		{
			m_lsMax = lsMax;
			m_rows = rows;
		}
	}

	static class CombinedStat
	{
		LabelStat m_inclusive;
		LabelStat m_exclusive;

		CombinedStat(LabelStat inclusive, LabelStat exclusive)
		{
			m_inclusive = inclusive;
			m_exclusive = exclusive;
		}
	}

	/**
	 * Column 0 is the name and column 1 the inclusive count; columns 2 to 5 read the inclusive
	 * stats and 6 to 9 the exclusive stats.
	 */
	class CombinedStatsTableModel
		extends SortableTableModel
	{
		Vector<CombinedStat> m_rows = new Vector<CombinedStat>();

		String[] m_columnNames = new String[]
		{
			"Name",
			"Count",
			"Max (ms)",
			"Avg (ms)",
			"Tot (ms)",
			"Tot (%)",
			"Max (ms)",
			"Avg (ms)",
			"Tot (ms)",
			"Tot (%)"
		};

		CombinedStatsTableModel()
		{
			setSorting(0, Direction.ASCENDING);
			setSorting(4, Direction.DESCENDING);
		}

		public void updateData()
		{
			m_rows.clear();
			// Pairs rows by index, assuming both models list the same names in the same order.
			for (int i=0; i<m_inclusiveStatsTableModel.m_rows.size(); i++)
			{
				m_rows.add(new CombinedStat(m_inclusiveStatsTableModel.m_rows.get(i),
											m_exclusiveStatsTableModel.m_rows.get(i)));
			}
			sort();
		}

		public String getColumnName(int col)
		{
			// Columns 0 and 1 keep their plain names, 2 to 5 get an "Inclusive" first line and 6
			// to 9 an "Exclusive" one.
			if (col < 2) return m_columnNames[col].toString();
			else if (col < 6) return "<html>Inclusive<br>" + m_columnNames[col] + "";
			else return "<html>Exclusive<br>" + m_columnNames[col] + "";
		}

		public int getRowCount()
		{
			return m_inclusiveStatsTableModel.m_rows.size();
		}

		public int getColumnCount()
		{
			return m_columnNames.length;
		}

		public Object getValueAt(int row, int col)
		{
			try
			{
				// Numeric columns return Floats so the bar renderer draws them; the count is a
				// String, which the renderer shows without a bar. Tot (%) is total * 100 /
				// m_frameDuration: 4000 µs within 16000 µs gives 25.
				LabelStat ls = (col < 6) ? m_rows.get(row).m_inclusive : m_rows.get(row).m_exclusive;
				if (col == 0) return ls.m_name;
				else if (col == 1) return "" + (int) ls.m_count;
				else if (col == 2 || col == 6) return new Float(ls.m_max / 1000.0f);
				else if (col == 3 || col == 7) return new Float(ls.m_avg / 1000.0f);
				else if (col == 4 || col == 8) return new Float(ls.m_total / 1000.0f);
				else if (col == 5 || col == 9) return new Float((ls.m_total * 100) / m_frameDuration);
				else return "";
			}
			catch (Exception e)
			{
				return "";
			}
		}

		/**
		 * Returns the scale for a column's bars, in the same units as getValueAt; percent columns
		 * scale to 100.
		 */
		public float getMax(int col)
		{
			LabelStat lsMax = (col < 6) ? m_inclusiveStatsTableModel.m_lsMax : m_exclusiveStatsTableModel.m_lsMax;

			if      (col == 1) return lsMax.m_count / 1000.0f;
			else if (col == 2 || col == 6) return lsMax.m_max / 1000.0f;
			else if (col == 3 || col == 7) return lsMax.m_avg / 1000.0f;
			else if (col == 4 || col == 8) return lsMax.m_total / 1000.0f;
			else if (col == 5 || col == 9) return 100;
			else return 1;
		}

		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		/**
		 * Column 5 sorts like column 4 and the default (column 9) like column 8, since a
		 * percentage is proportional to its total.
		 */
		public int compare(Object first, Object second, int columnIndex)
		{
			CombinedStat ta = (CombinedStat) first;
			CombinedStat tb = (CombinedStat) second;
			switch (columnIndex)
			{
				case 0: return ta.m_inclusive.m_name.compareToIgnoreCase(tb.m_inclusive.m_name);
				case 1: return (int) (ta.m_inclusive.m_count - tb.m_inclusive.m_count);
				case 2: return (int) (ta.m_inclusive.m_max - tb.m_inclusive.m_max);
				case 3: return (int) (ta.m_inclusive.m_avg - tb.m_inclusive.m_avg);
				case 4: return (int) (ta.m_inclusive.m_total - tb.m_inclusive.m_total);
				case 5: return (int) (ta.m_inclusive.m_total - tb.m_inclusive.m_total);
				case 6: return (int) (ta.m_exclusive.m_max - tb.m_exclusive.m_max);
				case 7: return (int) (ta.m_exclusive.m_avg - tb.m_exclusive.m_avg);
				case 8: return (int) (ta.m_exclusive.m_total - tb.m_exclusive.m_total);
				default: return (int) (ta.m_exclusive.m_total - tb.m_exclusive.m_total);
			}
		}

		public List getData()
		{
			return m_rows;
		}
	}

	class EventTreeTableModel
		extends DefaultTreeTableModel
	{
		String[]		 m_columnNames = { "Name", "Time (ms)" };
		NumberFormat	m_decimalFomat;

		public EventTreeTableModel()
		{
			m_decimalFomat = NumberFormat.getInstance();
			m_decimalFomat.setMinimumFractionDigits(3);
			m_decimalFomat.setMaximumFractionDigits(2);
			m_decimalFomat.setGroupingUsed(false);
		}

		/**
		 * Installs a new root node wrapping a placeholder Event named "root" at depth -1.
		 */
		public void updateData(Vector<Event> events)
		{
			Stack<DefaultMutableTreeTableNode> stack = new Stack<DefaultMutableTreeTableNode>();
			Event rootEvent = new Event();
			rootEvent.m_name = "root";
			rootEvent.m_depth = -1;
			DefaultMutableTreeTableNode root = new DefaultMutableTreeTableNode(rootEvent);
			stack.push(root);

			setRoot(root);
		}

		public TreeTableNode findNodeByUserObject(Object userObject)
		{
			return findNodeByUserObject(getRoot(), userObject);
		}

		/**
		 * Depth-first search that compares user objects by identity; returns null when no node
		 * holds the object.
		 */
		private TreeTableNode findNodeByUserObject(TreeTableNode node, Object userObject)
		{
			if (node.getUserObject() == userObject) return node;
			for (int i=0; i<node.getChildCount(); i++)
			{
				TreeTableNode result = findNodeByUserObject(node.getChildAt(i), userObject);
				if (result != null) return result;
			}
			return null;
		}

	    public String getColumnName(int col)
		{
			return m_columnNames[col].toString();
		}

		public int getColumnCount()
		{
			return m_columnNames.length;
		}

		public Object getValueAt(Object node, int col)
		{
			DefaultMutableTreeTableNode treeNode = (DefaultMutableTreeTableNode) node;
			// Nodes without an Event render as empty cells.
			if (treeNode.getUserObject() == null) return "";

			Event event = (Event) treeNode.getUserObject();
			if (col == 0)
			{
				return event.m_name;
			}
			else
			{
				return m_decimalFomat.format(event.getDuration() / 1000.0f);
			}
		}

		public boolean isCellEditable(Object node, int column)
		{
			return false;
		}
	}

	/**
	 * Maps each event name to a JCheckBox. filter keeps an event when its name has no checkbox or
	 * the checkbox is ticked, so after clearFilters every name passes until updateFilters adds it
	 * again.
	 */
	static class FilterTableModel
		extends AbstractTableModel
		implements Comparator
	{
		Vector			m_rows = new Vector();
		Hashtable		m_labels = new Hashtable();

		public Vector filter(Vector events)
		{
			Vector output = new Vector();
			for (int i=0; i<events.size(); i++)
			{
				Event event = (Event) events.get(i);
				JCheckBox label = (JCheckBox) m_labels.get(event.m_name);
				if (label == null || label.isSelected()) output.add(event);
			}
			return output;
		}

		public void toggleSelected(JTable table)
		{
			for (int i=0; i<m_rows.size(); i++)
			{
				JCheckBox check = (JCheckBox) m_rows.get(i);
				// Flips every selected row's checkbox, unticked to ticked and back.
				if (table.isRowSelected(i)) check.setSelected(!check.isSelected());
			}
			fireTableRowsUpdated(0, m_rows.size() - 1);
		}

		public void clearFilters()
		{
			m_labels.clear();
		}

		public void updateFilters(Vector events)
		{
			for (int i=0; i<events.size(); i++)
			{
				Event event = (Event) events.get(i);
				// Existing checkboxes are kept, so a name's ticked state survives later updates;
				// only new names are added, ticked.
				if (!m_labels.containsKey(event.m_name))
				{
					m_labels.put(event.m_name, new JCheckBox(event.m_name, true));
				}
			}

			// Rebuilds the row list from all known names, sorted case-insensitively by compare
			// below.
			m_rows = new Vector(m_labels.values());
			Collections.sort(m_rows, this);
			fireTableDataChanged();
		}

	    public String getColumnName(int col)
		{
			return "";
		}

		public int getRowCount()
		{
			return m_rows.size();
		}

		public int getColumnCount()
		{
			return 1;
		}

		public Object getValueAt(int row, int col)
		{
			return m_rows.get(row);
		}

		public boolean isCellEditable(int row, int col)
		{
			return true;
		}

		public int compare(Object first, Object second)
		{
			JCheckBox ta = (JCheckBox) first;
			JCheckBox tb = (JCheckBox) second;
			return ta.getText().compareToIgnoreCase(tb.getText());
		}
	}

	class FilterTableCellEditor
		extends AbstractCellEditor
		implements TableCellEditor, ActionListener
	{
		JCheckBox m_checkBox = new JCheckBox();
		JCheckBox m_value;

		FilterTableCellEditor()
		{
			m_checkBox.addActionListener(this);
		}

		/**
		 * Edits through a separate checkbox that copies the row's text and state; the row's own
		 * JCheckBox is kept in m_value.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			if (isSelected)
			{
				m_value = (JCheckBox) value;
				m_checkBox.setText(m_value.getText());
				m_checkBox.setSelected(m_value.isSelected());
				return m_checkBox;
			}
			else
			{
				return null;
			}
		}

		public Object getCellEditorValue()
		{
			// The change is already written into the row's JCheckBox by actionPerformed, so no
			// value is handed back.
			return "";
		}

		public void actionPerformed(ActionEvent event)
		{
			// Copies the new state back into the row's checkbox, then ends editing so the table
			// repaints.
			m_value.setSelected(m_checkBox.isSelected());
			fireEditingStopped();
		}
	}

	class FilterTableCellRenderer
		 extends JCheckBox
		 implements TableCellRenderer
	{
		/**
		 * Returns the row's own checkbox, recoloured for selection, so the tick shown is the
		 * filter state.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JCheckBox check = (JCheckBox) value;
			check.setBackground(isSelected ? SystemColor.textHighlight : SystemColor.text);
			check.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
			return check;
		}
	}

	/**
	 * Paints a value bar behind the text. The gradient runs from opaque blue at the top to
	 * transparent 12 pixels down. The bar width is width * value / max: a 100-pixel cell with
	 * value 2 and max 8 gets 25 pixels.
	 */
	class StatTableCellRenderer
		extends AutoBackgroundTableCellRenderer
	{
		float m_value;
		float m_max;
		boolean m_selected;
		GradientPaint m_progressPaint = new GradientPaint(0, 0, new Color(64, 64, 160), 0, 12, new Color(64, 64, 160, 0));

		StatTableCellRenderer()
		{
			// Not opaque, so super.paint draws the text over the bar without repainting the
			// background.
			setOpaque(false);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof Float)
			{
				m_value = ((Float) value).floatValue();
				// The view column is converted to a model column because getMax is indexed by
				// model columns.
				m_max = ((CombinedStatsTableModel) table.getModel()).getMax(table.convertColumnIndexToModel(column));
				setText(m_decimalFomat.format(m_value));
			}
			else
			{
				// Non-Float cells get a zero max, which suppresses the bar in paint.
				m_max = 0;
				m_value = 0;
				setText(value.toString());
			}
			m_selected = isSelected;
			return this;
		}

		public void paint(Graphics g)
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			if (m_max > 0)
			{
				((Graphics2D) g).setPaint(m_progressPaint);
				g.fillRect(0, 0, (int) (getWidth() * m_value / m_max), getHeight());
			}
			super.paint(g);
		}
	}

	/**
	 * The five leading spaces leave room for a 10x10 swatch painted after the text, coloured by
	 * name through the timeline's AutoColoring so it matches the timeline.
	 */
	class NameTableCellRenderer
		extends AutoBackgroundTableCellRenderer
	{
		String m_value;

		NameTableCellRenderer()
		{
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			m_value = (String) value;
			setText("     " + m_value);
			return this;
		}

		public void paint(Graphics g)
		{
			super.paint(g);

			((Graphics2D) g).setPaint(m_timelinePanel.getAutoColoring().getGradient(m_value));
			g.fillRect(2, 2, 10, 10);
		}
	}

	/**
	 * Returns the header value itself as the renderer component, so the value must be a JComponent
	 * such as the Name label.
	 */
	class JComponentTableCellRenderer
		implements TableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			return (JComponent) value;
		}
	}

	static class Property
	{
		String m_key;
		String m_value;
	}
	
	class PropertiesTableModel
		extends SortableTableModel
	{
		Vector<Property> m_rows = new Vector<Property>();
	    String[] m_columnNames = { "Key", "Value" };

		PropertiesTableModel() {
			setSorting(0, Direction.ASCENDING);
		}

		public void updateData(Vector<Property> properties) {
			// Keeps the caller's Vector and re-applies the current sorting.
			m_rows = properties;
			sort();
		}

	    public String getColumnName(int col) {
	        return m_columnNames[col];
	    }

	    public int getRowCount() {
	        return m_rows.size();
	    }

	    public int getColumnCount() {
	        return m_columnNames.length;
	    }

	    public Object getValueAt(int row, int col) {
			if (col == 0) {
				return m_rows.get(row).m_key;
			}
			else {
				return m_rows.get(row).m_value;
			}
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		/**
		 * Column 0 compares keys and any other column compares values, both ignoring case.
		 */
		public int compare(Object first, Object second, int columnIndex) {
			Property ta = (Property) first;
			Property tb = (Property) second;
			switch (columnIndex)
			{
				case 0: return ta.m_key.compareToIgnoreCase(tb.m_key);
				default: return ta.m_value.compareToIgnoreCase(tb.m_value);
			}
		}

		public List getData() {
			return m_rows;
		}
	}

	/**
	 * Expands the node's path first so that it is visible, then selects it, then scrolls to it;
	 * m_eventTreeTable must be set before run is called.
	 */
	class DeferredSelection
		implements Runnable
	{
		TreeTableNode m_treeNode;

		DeferredSelection(TreeTableNode treeNode)
		{
			m_treeNode = treeNode;
		}

		public void run()
		{
			TreePath path = CustomTreeTable.getTreePath(m_treeNode);
			
			m_eventTreeTable.expandPath(path);
			m_eventTreeTable.getTreeSelectionModel().setSelectionPath(path);
			m_eventTreeTable.scrollPathToVisible(path);
		}
	}

	/**
	 * Uses the same {...} parsing as getEventDescription, but on the raw description. Returns null
	 * when there is no description or no '{' followed by a '}'.
	 */
	protected String getEventHyperLink(Event event)
	{
		if (event.m_desc == null) return null;
		int hyperlinkStart = event.m_desc.indexOf('{');
		int hyperlinkEnd = event.m_desc.indexOf('}', hyperlinkStart);
		if (hyperlinkStart >= 0 && hyperlinkEnd >= 0)
		{
			return event.m_desc.substring(hyperlinkStart + 1, hyperlinkEnd);
		}
		return null;
	}

	protected void updateEventDescription(Event event)
	{
		// Updates the label, the link used by label clicks, and the filter panel's selected name
		// together, so all three describe the same event.
		lblEventDescription.setText(getEventDescription(event));
		m_currentHyperlink = getEventHyperLink(event);
		m_filterPanel.setSelectedFilter(event.m_name);
	}

	/**
	 * Switching the combo fires its action listener, which refreshes the tables first; the stats
	 * are then recomputed with the current thread's events for the new range.
	 */
	public void selectionRangeChanged(long min, long max)
	{
		if (cmbStatistics.getSelectedIndex() != StatisticsType.SELECTED_RANGE.ordinal())
			setStatisticsType(StatisticsType.SELECTED_RANGE);
		updateThreadStats(getCurrentThreadEvents());
	}

    /**
     * Builds the layout. At the top is a strip of frame summary labels over the horizontally
     * scrolling frame bar chart. Below it, a vertical split has a horizontal split at the top: the
     * events table with a description/properties tab pane on the left and the combined stats on
     * the right. The bottom of the vertical split holds the timeline with its Auto Scale checkbox.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        lblMax = new JLabel();
        jLabel1 = new JLabel();
        lblAvg = new JLabel();
        jLabel11 = new JLabel();
        lblRealTime = new JLabel();
        jLabel9 = new JLabel();
        lblFPSAvg = new JLabel();
        jPanel4 = new JPanel();
        jScrollPane5 = new JScrollPane();
        jSplitPane1 = new JSplitPane();
        jSplitPane2 = new JSplitPane();
        jPanel2 = new JPanel();
        jPanel5 = new JPanel();
        jLabel8 = new JLabel();
        cmbStatistics = new JComboBox<>();
        lblFrame = new JLabel();
        jScrollPane2 = new JScrollPane();
        tableCombinedStats = new JTable();
        jSplitPane4 = new JSplitPane();
        jPanel12 = new JPanel();
        jPanel13 = new JPanel();
        jLabel7 = new JLabel();
        jLabel10 = new JLabel();
        cmbThread = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        tableEvents = new JTable();
        jTabbedPane1 = new JTabbedPane();
        jScrollPane3 = new JScrollPane();
        lblEventDescription = new JLabel();
        jScrollPane6 = new JScrollPane();
        tableProperties = new JTable();
        jPanel14 = new JPanel();
        scrollTimeline = new JScrollPane();
        jPanel15 = new JPanel();
        chkAutoSizeTimeline = new JCheckBox();

        setLayout(new BorderLayout());

        jPanel1.setLayout(new BorderLayout());

        jPanel3.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));

        jLabel2.setText("Frame Max:");
        jPanel3.add(jLabel2);

        lblMax.setFont(new Font("Tahoma", 1, 11));
        lblMax.setText(" ");
        jPanel3.add(lblMax);

        jLabel1.setText("Frame Avg:");
        jPanel3.add(jLabel1);

        lblAvg.setFont(new Font("Tahoma", 1, 11));
        lblAvg.setText(" ");
        jPanel3.add(lblAvg);

        jLabel11.setText("Time Avg:");
        jPanel3.add(jLabel11);

        lblRealTime.setFont(new Font("Tahoma", 1, 11));
        lblRealTime.setText(" ");
        jPanel3.add(lblRealTime);

        jLabel9.setText("FPS Avg:");
        jPanel3.add(jLabel9);

        lblFPSAvg.setFont(new Font("Tahoma", 1, 11));
        lblFPSAvg.setText(" ");
        jPanel3.add(lblFPSAvg);

        jPanel1.add(jPanel3, BorderLayout.NORTH);

        jPanel4.setPreferredSize(new Dimension(100, 80));
        jPanel4.setLayout(new BorderLayout());

        // Only horizontal scrolling, because FramePanel widens itself to 6 pixels per frame when
        // the bars would otherwise be narrower.
        jScrollPane5.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane5.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jPanel4.add(jScrollPane5, BorderLayout.CENTER);

        jPanel1.add(jPanel4, BorderLayout.SOUTH);

        add(jPanel1, BorderLayout.NORTH);

        jSplitPane1.setDividerLocation(400);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setResizeWeight(0.5);
        jSplitPane2.setDividerLocation(250);
        jPanel2.setLayout(new BorderLayout());

        jPanel5.setPreferredSize(new Dimension(100, 25));
        jPanel5.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));

        jLabel8.setText("Statistics:");
        jPanel5.add(jLabel8);

        // The item order must match StatisticsType, since ordinals are used as indexes.
        cmbStatistics.setModel(new DefaultComboBoxModel<String>(new String[] { "Selected Frames", "Average All Frames", "Total All Frames", "Selected Range" }));
        cmbStatistics.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbStatisticsActionPerformed(evt);
            }
        });

        jPanel5.add(cmbStatistics);

        lblFrame.setFont(new Font("Tahoma", 1, 11));
        lblFrame.setText(" ");
        jPanel5.add(lblFrame);

        jPanel2.add(jPanel5, BorderLayout.PAGE_START);

        // Placeholder model; the constructor replaces it with m_combinedStatsTableModel.
        tableCombinedStats.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        tableCombinedStats.setShowHorizontalLines(false);
        tableCombinedStats.setShowVerticalLines(false);
        jScrollPane2.setViewportView(tableCombinedStats);

        jPanel2.add(jScrollPane2, BorderLayout.CENTER);

        jSplitPane2.setRightComponent(jPanel2);

        jSplitPane4.setBorder(null);
        jSplitPane4.setDividerLocation(250);
        jSplitPane4.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jPanel12.setLayout(new BorderLayout());

        jPanel13.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));

        jLabel7.setFont(new Font("Tahoma", 1, 11));
        jLabel7.setText("Events");
        jPanel13.add(jLabel7);

        jLabel10.setText("Thread:");
        jPanel13.add(jLabel10);

        cmbThread.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbThreadActionPerformed(evt);
            }
        });

        jPanel13.add(cmbThread);

        jPanel12.add(jPanel13, BorderLayout.PAGE_START);

        tableEvents.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        tableEvents.setShowHorizontalLines(false);
        tableEvents.setShowVerticalLines(false);
        jScrollPane1.setViewportView(tableEvents);

        jPanel12.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane4.setTopComponent(jPanel12);

        lblEventDescription.setVerticalAlignment(SwingConstants.TOP);
        jScrollPane3.setViewportView(lblEventDescription);

        jTabbedPane1.addTab("Description", jScrollPane3);

        tableProperties.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane6.setViewportView(tableProperties);

        jTabbedPane1.addTab("Properties", jScrollPane6);

        jSplitPane4.setBottomComponent(jTabbedPane1);

        jSplitPane2.setLeftComponent(jSplitPane4);

        jSplitPane1.setTopComponent(jSplitPane2);

        jPanel14.setLayout(new BorderLayout());

        scrollTimeline.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollTimeline.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jPanel14.add(scrollTimeline, BorderLayout.CENTER);

        jPanel15.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        // Starts ticked; the listener below forwards each change to the timeline's auto scale.
        chkAutoSizeTimeline.setSelected(true);
        chkAutoSizeTimeline.setText("Auto Scale");
        chkAutoSizeTimeline.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkAutoSizeTimelineActionPerformed(evt);
            }
        });

        jPanel15.add(chkAutoSizeTimeline);

        jPanel14.add(jPanel15, BorderLayout.NORTH);

        jSplitPane1.setRightComponent(jPanel14);

        add(jSplitPane1, BorderLayout.CENTER);

    }//GEN-END:initComponents

	private void cmbStatisticsActionPerformed(ActionEvent evt)//GEN-FIRST:event_cmbStatisticsActionPerformed
	{//GEN-HEADEREND:event_cmbStatisticsActionPerformed
		// Recomputes the tables and statistics for the newly chosen basis.
		updateSelectedFrame();
	}//GEN-LAST:event_cmbStatisticsActionPerformed

	private void cmbThreadActionPerformed(ActionEvent evt)//GEN-FIRST:event_cmbThreadActionPerformed
	{//GEN-HEADEREND:event_cmbThreadActionPerformed
		// Rebuilds the event table and stats for the chosen thread.
		updateSelectedFrame();
	}//GEN-LAST:event_cmbThreadActionPerformed

    final void chkAutoSizeTimelineActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkAutoSizeTimelineActionPerformed
		m_timelinePanel.setAutoScale(chkAutoSizeTimeline.isSelected());
    }//GEN-LAST:event_chkAutoSizeTimelineActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox chkAutoSizeTimeline;
    private JComboBox cmbStatistics;
    private JComboBox cmbThread;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel2;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel12;
    private JPanel jPanel13;
    private JPanel jPanel14;
    private JPanel jPanel15;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    private JSplitPane jSplitPane4;
    private JTabbedPane jTabbedPane1;
    private JLabel lblAvg;
    private JLabel lblEventDescription;
    private JLabel lblFPSAvg;
    private JLabel lblFrame;
    private JLabel lblMax;
    private JLabel lblRealTime;
    private JScrollPane scrollTimeline;
    private JTable tableCombinedStats;
    private JTable tableEvents;
    private JTable tableProperties;
    // End of variables declaration//GEN-END:variables

    static final GradientPaint DEFAULT_FRAME_COLOR = new GradientPaint(0, 0, new Color(64, 64, 160), 0, 32, new Color(102, 102, 193), true);
    /**
     * Cyclic 32-pixel gradient used for selected frame bars.
     */
    static final GradientPaint SELECTED_FRAME_COLOR = new GradientPaint(0, 0, Color.ORANGE, 0, 32, Color.YELLOW, true);
	/**
	 * Overlay colour for the part of a frame covered by background thread events.
	 */
	static final GradientPaint BGTASK_FRAME_COLOR = new GradientPaint(0, 0, Color.RED, 0, 32, new Color(255, 128, 0), true);

	/**
	 * Bar chart with one bar per frame, scaled to the longest frame. Mouse and key input drive the
	 * outer panel's frame selection, and every per-frame array is indexed by frame and reallocated
	 * by setSize.
	 */
	class FramePanel
		extends JPanel
	{
		/**
		 * Anchor frame for Shift ranges; set by plain clicks and Ctrl-clicks.
		 */
		int m_referenceFrame = 0;
		int[] m_durations;
		/**
		 * Microseconds of each frame overlapped by top-level thread events, summed over threads.
		 */
		int[] m_bgTime; // background tasks
		/**
		 * Frame time windows; getCurrentThreadEvents matches thread events against them.
		 */
		long[] m_begin;
		long[] m_end;

		FramePanel()
		{
			addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent e)
				{
					// Takes focus so that the Delete key reaches the key listener.
					requestFocus();
					// Without Ctrl, a press starts a fresh selection; with Ctrl the existing
					// selection stays so it can be toggled.
					if ((e.getModifiers() & MouseEvent.CTRL_MASK) == 0)
						m_selectedFrames.clear();
					handleEvent(e);
				}

			});

			addMouseMotionListener(new MouseMotionAdapter() {

				@Override
				public void mouseMoved(MouseEvent e) {
					if (m_frames.size() == 0) return;
					// Maps x to a frame: with 200 frames on 600 pixels, x = 150 gives 50. The
					// tooltip numbers frames from 1.
					int index = e.getX() * m_frames.size() / getWidth();
					setToolTipText("<html><b>Frame " + (index + 1) + "</b><br>Duration: " + m_decimalFomat.format(m_durations[index] / 1000.0f) + "ms");
				}

				@Override
				public void mouseDragged(MouseEvent e)
				{
					// Dragging selects frames as the pointer crosses them; moves within one frame
					// are ignored by handleEvent.
					handleEvent(e);
				}

			});

			addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(KeyEvent e)
				{
					handleEvent(e);
				}

			});
		}

		public void handleEvent(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_DELETE) {
				// removeSelected sorts m_selectedFrames in place before removing, then selects frame 0.
				getProfilerPanel().removeSelected(m_selectedFrames);
			}
		}

		public void handleEvent(MouseEvent e)
		{
			int oldSelectedFrameEnd = m_selectedFrameEnd;
			// Positions past the right edge give an index beyond the last frame, which the
			// selection methods' bounds checks ignore.
			int index = e.getX() * m_frames.size() / getWidth();
			repaint();
			// A press always acts; a drag acts only when it reaches a different frame than the
			// last event.
			if ((oldSelectedFrameEnd != index || e.getID() == MouseEvent.MOUSE_PRESSED) && index >= 0)
			{
				// Shift selects the inclusive range between the anchor and this frame in either
				// direction; the anchor stays, so Shift-drags extend from the same frame.
				if ((e.getModifiers() & MouseEvent.SHIFT_MASK) != 0)
				{
					if (index < m_referenceFrame) {
						setSelectedFrames(index, m_referenceFrame);
					}
					else {
						setSelectedFrames(m_referenceFrame, index);
					}
				}
				else if ((e.getModifiers() & MouseEvent.CTRL_MASK) != 0)
				{
					// Ctrl toggles this frame and makes it the new anchor.
					addSelectedFrame(index, true, true);
					m_referenceFrame = index;
				}
				else
				{
					setSelectedFrame(index);
					m_referenceFrame = index;
				}
			}
			m_selectedFrameEnd = index;
		}

		public void paint(Graphics g)
		{
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, getWidth(), getHeight());
			// m_durations is null until the first setFrames; before that only the grey background
			// is drawn.
			if (m_durations != null) paintData((Graphics2D) g, m_max, getWidth(), getHeight());
		}

		int m_range = 1;
		int m_value;
		/**
		 * Average and longest frame duration in microseconds, set by updateStats; m_max scales the
		 * bar heights.
		 */
		int m_avg;
		int m_max;

		void setSize(int size)
		{
			m_durations = new int[size];
			m_bgTime = new int[size];
			m_begin = new long[size];
			m_end = new long[size];
			// When each frame would get more than 6 pixels the panel asks for almost no width;
			// otherwise it asks for 6 pixels per frame, so 500 frames need 3000 pixels and scroll.
			// The parent is the scroll viewport set in the constructor.
			int itemWidth = size > 0 ? getParent().getWidth() / size : 0;
			if (itemWidth > 6) {
				setPreferredSize(new Dimension(10, 10));
			}
			else {
				setPreferredSize(new Dimension(size * 6, 10));
			}
			invalidate();
		}

		void setTimes(int index, long begin, long end)
		{
			m_begin[index] = begin;
			m_end[index] = end;
			// The frame duration in microseconds is narrowed to an int.
			m_durations[index] = (int) (end - begin);
		}

		void updateEvents(int index, Vector events)
		{
			for (int i=0; i<events.size(); i++)
			{
				Event event = (Event) events.get(i);

				// Only top-level thread events count, except those with the excluded sleep name,
				// and only where they overlap the frame. A frame from 1000 to 2000 and an event
				// from 1500 to 2600 add 500.
				if (event.m_depth == 0
				&& !event.m_name.equals("[glf] Sleep")
				&& event.m_end >= m_begin[index] && event.m_begin <= m_end[index])
				{
					long begin = Math.max(event.m_begin, m_begin[index]);
					long end  = Math.min(event.m_end, m_end[index]);
					m_bgTime[index] += (end - begin);
				}
			}
		}

		void updateStats()
		{
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			long sum = 0;
			int count = 0;
			for (int i=0; i<m_durations.length; i++)
			{
				int value = m_durations[i];
				min = Math.min(value, min);
				max = Math.max(value, max);
				sum += value;
				count ++;
			}
			// With no frame left both are 0.
			m_max = count > 0 ? max : 0;
			m_avg = count > 0 ? (int) (sum / count) : 0;
		}

		void paintData(Graphics2D g, int max, int width, int height)
		{
			float x = 0;
			// Each bar gets an equal float width, so rounding errors don't accumulate across many
			// frames.
			float dx = (float) (width - x) / m_durations.length;
			int barHeight = height;

			for (int i=0; i<m_durations.length; i++)
			{
				int value = m_durations[i];
				// Scales the bar to the panel height: with max 20000 and a height of 80, a 10000
				// µs frame is 40 pixels tall.
				value = (value * barHeight) / max;
				boolean selected = m_selectedFrames.indexOf(new Integer(i)) >= 0;
				g.setPaint(selected ? SELECTED_FRAME_COLOR : DEFAULT_FRAME_COLOR);
				g.fillRect((int) x, barHeight - value, (int) dx, value);

				// The background overlay and its asterisk marker are drawn only on unselected
				// bars, so the selection colour stays visible.
				if (m_bgTime[i] > 0 && !selected)
				{
					int bgValue = m_bgTime[i];
					bgValue = (bgValue * barHeight) / max;
					g.setPaint(BGTASK_FRAME_COLOR);
					g.fillRect((int) x, barHeight - bgValue, (int) dx, bgValue);

					g.setColor(Color.WHITE);
					// The asterisk goes near the bottom when the bar is taller than 10 pixels,
					// otherwise just above the bar.
					g.drawString("*", (int) x + 2, (value > 10) ? height - 1 : barHeight - value - 1);
				}

				g.setColor(Color.WHITE);
				g.drawRect((int) x, barHeight - value, (int) dx - 1, value);
				x += dx;
			}
		}
	}

	/**
	 * Returns the outer panel; inside FramePanel a plain this would mean the FramePanel itself.
	 */
	ProfilerPanel getProfilerPanel()
	{
		return this;
	}
}
