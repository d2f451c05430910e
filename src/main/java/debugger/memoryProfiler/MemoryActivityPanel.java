/*
 * Shows a recorded stream of memory allocation and deallocation events as a sortable table, an
 * overview graph of the running allocated total, a zoomed graph around the selected event, and a
 * call stack table. EventTableModel holds the events twice: m_activity.m_events in recorded order,
 * which the graphs and the index-based getters use, and m_sortedEvents, the same objects reordered
 * for the table rows. Table selection, graph clicks and the Next Peak button all end in a row
 * selection, which repaints both graphs and restarts a 250 ms timer that asks the common module
 * for the selected event's call stack symbols. setActivity must run before the graph's min and
 * max, which the zoom view and peak search read, hold real values.
 */
package debugger.memoryProfiler;

import debugger.CallStackTableModel;
import debugger.MainPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class MemoryActivityPanel extends JPanel
{
	/**
	 * Button labels that double as the start/stop toggle state read in
	 * btnActivityStartStopActionPerformed.
	 */
	static final String ACTION_START = "Start";
	static final String ACTION_STOP = "Stop";

	/*
	 * Member variables
	 */
	MainPanel m_mainPanel;
	MemoryProfilerPanel m_memoryProfiler;
	/**
	 * Latest snapshot from the monitor; allocator names and context paths are looked up in it, and
	 * are shown blank while it is null.
	 */
	MemorySnapshot m_monitorSnapshot;
	CallStackTableModel m_activityCallStackTableModel = new CallStackTableModel();
	EventTableModel m_eventTableModel = new EventTableModel();
	/**
	 * Zoom view that reuses m_graphPanel's drawing code and min/max, so it is painted only after
	 * m_graphPanel exists.
	 */
	ZoomGraphPanel m_zoomGraphPanel;
	GraphPanel m_graphPanel;
	Timer m_callBackTimer;

	/*
	 * Constructor
	 */
	public MemoryActivityPanel(MainPanel mainPanel, MemoryProfilerPanel memoryProfiler)
	{
		// The designer form is built first so jPanel7 and the tables exist before the graphs and
		// real models are attached to them.
		m_mainPanel = mainPanel;
		m_memoryProfiler = memoryProfiler;
		initComponents();

		// Place holders
		m_zoomGraphPanel = new ZoomGraphPanel();
		jPanel7.add(m_zoomGraphPanel, BorderLayout.CENTER);
		// The overview is drawn into a fixed 1200 x 50 offscreen image and stretched to whatever
		// size the panel gets.
		m_graphPanel = new GraphPanel(1200, 50);
		m_graphPanel.setPreferredSize(new Dimension(100, 50));
		jPanel7.add(m_graphPanel, BorderLayout.SOUTH);

		btnActivityStartStop.setText(ACTION_START);
		tableActivityEvents.setModel(m_eventTableModel);
		// Any non-empty, settled selection repaints both graphs so their orange selection line
		// follows the table.
		tableActivityEvents.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return;
				}

				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (!lsm.isSelectionEmpty())
				{
					m_graphPanel.repaint();
					m_zoomGraphPanel.repaint();

					// Restart the delay before requesting call stack symbols
					m_callBackTimer.stop();
					m_callBackTimer.start();
				}
			}
		});
		tableActivityCallStack.setModel(m_activityCallStackTableModel);

		// Debounce timer: while the user moves through rows faster than 250 ms, each selection
		// restarts it, so only the row where they stop triggers a symbol request.
		m_callBackTimer = new Timer(250, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Runs 250 ms after the last selection change and stops itself, so it acts as a
				// one-shot. Selected rows index the sorted array, not m_activity.m_events; a
				// selection cleared meanwhile (new activity, new sort) requests nothing.
				if (tableActivityEvents.getSelectedRow() >= 0)
				{
					requestCallStackSymbols(m_eventTableModel.m_sortedEvents[tableActivityEvents.getSelectedRow()]);
				}
				m_callBackTimer.stop();
			}
		});
	}

	/*
	 * Callback when connection state is changed (enable/disable)
	 */
	public void onConnectionStateChanged(boolean connected)
	{
		btnActivityStartStop.setEnabled(connected);
	}

	public void setMonitorSnapshot(MemorySnapshot snapshot)
	{
		m_monitorSnapshot = snapshot;
	}

	/*
	 * Set activity
	 */
	public void setActivity(Activity activity)
	{
		// The model copies and sorts the events first; update() then recomputes min/max and
		// redraws the offscreen image from the new recorded order before the repaints show it.
		m_eventTableModel.updateData(activity);

		m_graphPanel.update();
		m_graphPanel.repaint();
		m_zoomGraphPanel.repaint();
		lblActivity.setText("" + activity.m_events.length + " Events");

		System.gc();
	}

	public String getEventDescription(int eventIndex)
	{
		// eventIndex is a position in recorded order, not a table row. Returns an HTML fragment
		// with one bold line per field.
		ActivityEvent event = m_eventTableModel.m_activity.m_events[eventIndex];
		// Allocator and context names come from the monitor's last refresh; before the first one
		// (or with the monitor off) they are left out.
		String context = m_monitorSnapshot == null ? "" : m_monitorSnapshot.m_allocators[event.m_allocatorID].getFullPath(event.m_context);
		// Escapes angle brackets so a context path containing them is not read as HTML tags.
		context = context.replaceAll("<", "&lt;");
		context = context.replaceAll(">", "&gt;");

		m_stringBuffer.setLength(0);
		// Allocator line is skipped for allocator ID 0 and whenever no snapshot has arrived.
		if (event.m_allocatorID > 0 && m_monitorSnapshot != null)
		{
			m_stringBuffer.append("Allocator: <b>").append(m_monitorSnapshot.m_allocators[event.m_allocatorID].m_name).append("</b><br>");
		}

		m_stringBuffer.append("Context: <b> ").append(context).append("</b><br>");
		// Address is printed in hexadecimal, e.g. 4096 becomes 0x1000.
		m_stringBuffer.append("Address: <b>0x").append(Integer.toHexString(event.m_address)).append("</b><br>");
		m_stringBuffer.append("Size: <b>").append(m_mainPanel.formatValue(event.m_size)).append("</b><br>");
		// The file line appears only when the event carries a file name, as "name:line".
		if (event.m_fileName.length() > 0)
		{
			m_stringBuffer.append("Filename: <b>").append(event.m_fileName).append(":").append(event.m_line).append("</b><br>");
		}

		return m_stringBuffer.toString();
	}

	/**
	 * Shared buffer reused by getEventDescription; setLength(0) clears it and toString returns a
	 * separate string, so earlier results are unaffected.
	 */
	StringBuffer m_stringBuffer = new StringBuffer();

	public Integer getEventAddress(int eventIndex)
	{
		// Like the getters below, indexes m_activity.m_events, the recorded order used by the
		// graphs.
		ActivityEvent event = m_eventTableModel.m_activity.m_events[eventIndex];
		return new Integer(event.m_address);
	}

	public int getSize(int eventIndex)
	{
		ActivityEvent event = m_eventTableModel.m_activity.m_events[eventIndex];
		return event.m_size;
	}

	public boolean isAllocation(int eventIndex)
	{
		ActivityEvent event = m_eventTableModel.m_activity.m_events[eventIndex];
		return event.m_allocation;
	}

	// Request call stack symbols through the common module
	private void requestCallStackSymbols(ActivityEvent event)
	{
		try
		{
			// Nothing is requested without a client or when the event has no call stack; any
			// exception is printed and swallowed so the timer keeps working.
			if ((m_mainPanel.getClient() != null) && (event.m_callStack != null))
			{
				m_mainPanel.getCommonModule().requestCallStackSymbols(event.m_callStack, m_mainPanel.getModule("MEMORYMO"), "");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setSelectedEvent(int index)
	{
		// index is a table row; it is checked against the recorded array, whose length equals the
		// sorted array's after updateData. Selecting the row fires the selection listener, which
		// repaints and restarts the timer.
		if ((index >= 0) && (index < m_eventTableModel.m_activity.m_events.length))
		{
			tableActivityEvents.getSelectionModel().setSelectionInterval(index, index);
			tableActivityEvents.scrollRectToVisible(tableActivityEvents.getCellRect(index, 0, true));
		}
	}

	private void setSelectedEvent(ActivityEvent event)
	{
		// Linear search for the event's row in the sorted table
		for (int i = 0; i < m_eventTableModel.m_sortedEvents.length; i++)
		{
			// Matches by object identity, which works because both arrays hold the same event
			// objects.
			if (m_eventTableModel.m_sortedEvents[i] == event)
			{
				setSelectedEvent(i);
				break;
			}
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		jPanel6 = new JPanel();
		btnActivityStartStop = new JButton();
		jLabel1 = new JLabel();
		cmbSortActivity = new JComboBox<>();
		jToolBar1 = new JToolBar();
		btnNextPeak = new JButton();
		lblActivity = new JLabel();
		jSplitPane1 = new JSplitPane();
		jPanel7 = new JPanel();
		jSplitPane3 = new JSplitPane();
		jScrollPane2 = new JScrollPane();
		tableActivityEvents = new JTable();
		jScrollPane3 = new JScrollPane();
		tableActivityCallStack = new JTable();

		//======== this ========
		setLayout(new BorderLayout());

		//======== jPanel6 ========
		{
			jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT));

			//---- btnActivityStartStop ----
			btnActivityStartStop.setText("Start");
			btnActivityStartStop.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					btnActivityStartStopActionPerformed(evt);
				}
			});
			jPanel6.add(btnActivityStartStop);

			//---- jLabel1 ----
			jLabel1.setText("Sort:");
			jPanel6.add(jLabel1);

			//---- cmbSortActivity ----
			cmbSortActivity.setModel(new DefaultComboBoxModel<>(new String[]
			{
			"Event",
					"Allocator",
					"Context",
					"Size",
					"File Name",
					"Line",
					"Timestamp"
			}));
			// Default sort is index 6, Timestamp, i.e. recorded order. The item order here must
			// match the case numbers in EventTableModel.compare.
			cmbSortActivity.setSelectedIndex(6);
			cmbSortActivity.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					cmbSortActivityActionPerformed(evt);
				}
			});
			jPanel6.add(cmbSortActivity);

			//======== jToolBar1 ========
			{
				jToolBar1.setFloatable(false);
				jToolBar1.setRollover(true);

				//---- btnNextPeak ----
				btnNextPeak.setIcon(new ImageIcon(getClass().getResource("/peak.png")));
				btnNextPeak.setText("Next Peak");
				btnNextPeak.setFocusable(false);
				btnNextPeak.setVerticalTextPosition(SwingConstants.BOTTOM);
				btnNextPeak.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						btnNextPeakActionPerformed(evt);
					}
				});
				jToolBar1.add(btnNextPeak);
			}
			jPanel6.add(jToolBar1);

			//---- lblActivity ----
			lblActivity.setText(" ");
			jPanel6.add(lblActivity);
		}
		add(jPanel6, BorderLayout.PAGE_START);

		//======== jSplitPane1 ========
		{
			jSplitPane1.setDividerLocation(200);
			jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

			//======== jPanel7 ========
			{
				jPanel7.setLayout(new BorderLayout());
			}
			jSplitPane1.setLeftComponent(jPanel7);

			//======== jSplitPane3 ========
			{
				jSplitPane3.setDividerLocation(400);
				jSplitPane3.setOrientation(JSplitPane.VERTICAL_SPLIT);
				// A resize weight of 1.0 gives all extra height to the event table rather than the
				// call stack table.
				jSplitPane3.setResizeWeight(1.0);

				//======== jScrollPane2 ========
				{

					//---- tableActivityEvents ----
					tableActivityEvents.setModel(new DefaultTableModel(new Object[][]
					{
					{
					null, null, null, null
					},
							{
							null, null, null, null
							},
							{
							null, null, null, null
							},
							{
							null, null, null, null
							},
					},
							new String[]
							{
							"Title 1",
							"Title 2",
							"Title 3",
							"Title 4"
							}));
					// This placeholder model is replaced by m_eventTableModel in the constructor;
					// the call stack table gets the same treatment.
					jScrollPane2.setViewportView(tableActivityEvents);
				}
				jSplitPane3.setTopComponent(jScrollPane2);

				//======== jScrollPane3 ========
				{

					//---- tableActivityCallStack ----
					tableActivityCallStack.setModel(new DefaultTableModel(new Object[][]
					{
					{
					null, null, null, null
					},
							{
							null, null, null, null
							},
							{
							null, null, null, null
							},
							{
							null, null, null, null
							},
					},
							new String[]
							{
							"Title 1",
							"Title 2",
							"Title 3",
							"Title 4"
							}));
					jScrollPane3.setViewportView(tableActivityCallStack);
				}
				jSplitPane3.setRightComponent(jScrollPane3);
			}
			jSplitPane1.setRightComponent(jSplitPane3);
		}
		add(jSplitPane1, BorderLayout.CENTER);
	}

	private void btnActivityStartStopActionPerformed(ActionEvent evt)
	{
		try
		{
			// The monitor call runs before the label changes, so if it throws the label keeps its
			// old state.
			if (btnActivityStartStop.getText() == ACTION_START)
			{
				m_memoryProfiler.startMemoryMonitorActivity();
				btnActivityStartStop.setText(ACTION_STOP);
			}
			else if (btnActivityStartStop.getText() == ACTION_STOP)
			{
				m_memoryProfiler.stopMemoryMonitorActivity();
				btnActivityStartStop.setText(ACTION_START);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void cmbSortActivityActionPerformed(ActionEvent evt)
	{
		m_eventTableModel.updateSorting();
	}

	private void btnNextPeakActionPerformed(ActionEvent evt)
	{
		// The peak search works on recorded positions; the found event is then looked up in the
		// sorted table to select its row.
		int index = m_graphPanel.getNextPeakIndex(m_graphPanel.getSelection());
		if (index >= 0)
		{
			setSelectedEvent(m_eventTableModel.m_activity.m_events[index]);
		}
	}

	private JButton btnActivityStartStop;
	private JButton btnNextPeak;
	private JComboBox cmbSortActivity;
	private JLabel jLabel1;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JSplitPane jSplitPane1;
	private JSplitPane jSplitPane3;
	private JToolBar jToolBar1;
	private JLabel lblActivity;
	private JTable tableActivityCallStack;
	private JTable tableActivityEvents;

	static class ActivityEvent extends MemorySnapshot.Allocation
	{
		/**
		 * m_allocation is true for an allocation and false for a deallocation; m_callStack may be
		 * null, in which case no symbols are requested.
		 */
		int m_index;
		boolean m_allocation;
		int m_allocatorID;
		int[] m_callStack;
	}

	static class Activity
	{
		MemorySnapshot.Context[] m_contexts;
		/**
		 * Starts empty so the model and graphs can run before any activity is set.
		 */
		ActivityEvent[] m_events = new ActivityEvent[0];
	}

	static final Color DEFAULT_EVENT_COLOR = new Color(64, 64, 160);
	static final Color GRAY_MASK = new Color(0x40000000, true);

	class GraphPanel extends JPanel
	{
		BufferedImage m_image;

		GraphPanel(int width, int height)
		{
			m_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			clearImage();

			addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					handleEvent(e);
				}
			});
			addMouseMotionListener(new MouseMotionAdapter()
			{
				public void mouseDragged(MouseEvent e)
				{
					handleEvent(e);
				}
			});
		}

		/**
		 * Maps the mouse x to a recorded position proportionally: in a 600 px wide panel with 1200
		 * events, x = 150 gives 150 * 1200 / 600 = 300. Drags past either edge give out-of-range
		 * positions and are ignored.
		 */
		public void handleEvent(MouseEvent e)
		{
			int oldSelection = getSelection();
			int index = e.getX() * m_eventTableModel.m_activity.m_events.length / getWidth();
			if ((index < 0) || (index >= m_eventTableModel.m_activity.m_events.length))
			{
				return;
			}

			repaint();
			m_zoomGraphPanel.repaint();

			if (oldSelection != index)
			{
				setSelectedEvent(m_eventTableModel.m_activity.m_events[index]);
			}
		}

		public void paint(Graphics g)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// Scales the whole offscreen image to the panel size with bilinear filtering, then
			// draws the selection line over all events.
			g.drawImage(m_image, 0, 0, getWidth(), getHeight(), 0, 0, m_image.getWidth(), m_image.getHeight(), null);
			if (m_eventTableModel.m_sortedEvents.length == 0)
			{
				return;
			}

			paintSelection((Graphics2D)g, 0, m_eventTableModel.m_sortedEvents.length, getWidth(), getHeight());
		}

		int getSelection()
		{
			// Returns -1 when no row is selected; otherwise the selected row's m_index, which
			// paintSelection and handleEvent compare with recorded positions.
			int selection = -1;
			if (tableActivityEvents.getSelectedRow() >= 0)
			{
				selection = m_eventTableModel.m_sortedEvents[tableActivityEvents.getSelectedRow()].m_index;
			}

			return selection;
		}

		int m_range = 1;
		int m_value;
		int m_avg;
		int m_min;
		int m_max;
		int[] m_polygonX;
		int[] m_polygonY;

		void update()
		{
			// Walks the events keeping a running total, adding allocation sizes and subtracting
			// deallocation sizes; e.g. +100, +50, -120 gives totals 100, 150, 30, so m_min is 30
			// and m_max 150.
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			int length = m_eventTableModel.m_activity.m_events.length;
			int total = 0;
			for (int i = 0; i < length; i++)
			{
				ActivityEvent event = m_eventTableModel.m_activity.m_events[i];
				total += event.m_allocation ? event.m_size : -event.m_size;

				min = Math.min(total, min);
				max = Math.max(total, max);
			}

			m_min = min;
			m_max = max;

			clearImage();

			Graphics2D g = m_image.createGraphics();
			paintData(g, m_min, m_max, 0, m_eventTableModel.m_activity.m_events.length, m_image.getWidth(), m_image.getHeight());
		}

		void clearImage()
		{
			Graphics2D g = m_image.createGraphics();
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, m_image.getWidth(), m_image.getHeight());
		}

		void paintData(Graphics2D g, int min, int max, int start, int end, int width, int height)
		{
			// Draws events start..end-1 across width pixels, dx pixels apart, as a polygon of
			// running totals with gray frame-start lines and red lines where the total hits m_max.
			int length = end - start;
			float x = 0;
			float dx = (float)(width - x) / (float)length;
			int range = max - min + 1;
			int reference = max;
			int total = 0;
			// Vertical scale fits max - min + 1 into height but is capped at 1, so small ranges
			// are never stretched.
			double scale = Math.min((double)height / (double)range, 1.0);

			// After this shift, y = -total * scale puts a total equal to max at the top edge and a
			// total of 0 on the reference line drawn next.
			g.translate(0, reference * scale);

			// Reference line
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(0, 0, width, 0);

			// Polygon arrays are reused across paints and only grown, since the zoom view repaints
			// often.
			if ((m_polygonX == null) || (m_polygonX.length < length + 2))
			{
				m_polygonX = new int[length + 2];
				m_polygonY = new int[length + 2];
			}

			int i, j = 0;
			// The first and last points sit just off the left and right edges, well below the
			// curve, so the polygon's closing edges stay outside the data.
			m_polygonX[j] = -1;
			m_polygonY[j] = (int)(scale * 2.0 * m_max);
			j++;

			ActivityEvent event;
			// Totals of events before start are accumulated without drawing so a zoomed window
			// begins at the correct level.
			for (i = 0; i < start; i++)
			{
				event = m_eventTableModel.m_activity.m_events[i];
				total += event.m_allocation ? event.m_size : -event.m_size;
			}
			for (i = start; i < end; i++)
			{
				event = m_eventTableModel.m_activity.m_events[i];
				total += event.m_allocation ? event.m_size : -event.m_size;

				// An event with address 0 and timestamp 0 is treated as a frame start marker, as
				// in the table; otherwise a total equal to m_max is marked as a peak.
				if ((event.m_address == 0) && (event.m_timestamp == 0))
				{
					g.setColor(Color.LIGHT_GRAY);
					g.drawLine((int)x, 0, (int)x, (int)(scale * -m_max));
				}
				else if (total == m_max)
				{
					g.setColor(Color.RED);
					g.drawLine((int)x, 0, (int)x, (int)(scale * -total));
				}

				m_polygonX[j] = (int)x;
				m_polygonY[j] = (int)(scale * -total);
				x += dx;
				j++;
			}
			m_polygonX[j] = width;
			m_polygonY[j] = (int)(scale * 2.0 * m_max);
			j++;

			g.setColor(DEFAULT_EVENT_COLOR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.drawPolygon(m_polygonX, m_polygonY, j);

			// Undoes the earlier translation so the caller's Graphics is left as it was received.
			g.translate(0, -reference * scale);
		}

		void paintSelection(Graphics2D g, int start, int end, int width, int height)
		{
			// Steps x by the same dx as paintData and draws the orange line at the selected
			// position; a selection outside start..end draws nothing.
			int selection = getSelection();
			int length = end - start;
			float dx = (float)width / length;

			float x = 0;
			for (int i = start; i < end; i++)
			{
				if (i == selection)
				{
					g.setColor(Color.ORANGE);
					g.drawLine((int)x, 0, (int)x, height);
					break;
				}

				x += dx;
			}
		}

		int getNextPeakIndex(int currentIndex)
		{
			// Returns the first position after currentIndex whose running total equals m_max,
			// wrapping to the first such position; with no peak at all, currentIndex is returned
			// unchanged. Relies on m_max from update().
			int total = 0;
			int firstPeakIndex = -1;
			for (int i = 0; i < m_eventTableModel.m_activity.m_events.length; i++)
			{
				ActivityEvent event = m_eventTableModel.m_activity.m_events[i];
				total += event.m_allocation ? event.m_size : -event.m_size;
				if (total == m_max)
				{
					if (firstPeakIndex == -1)
					{
						firstPeakIndex = i;
					}
					if (i > currentIndex)
					{
						return i;
					}
				}
			}

			// Wrap around to the first peak
			return (firstPeakIndex != -1) ? firstPeakIndex : currentIndex;
		}
	}

	class ZoomGraphPanel extends JPanel
	{
		/**
		 * Pixels per event in the zoom view.
		 */
		int m_zoom = 2;
		Font m_font = getFont();

		int getStartPos()
		{
			int selection = m_graphPanel.getSelection();
			// Centers a window of width / m_zoom events on the selection and clamps it to the
			// data: width 400 gives 200 events; with 1000 events and selection 950, 950 - 100 =
			// 850 is clamped to 800. No selection (-1) clamps to 0.
			int windowWidth = Math.min(getWidth() / m_zoom, m_eventTableModel.m_sortedEvents.length);

			return Math.min(Math.max(selection - windowWidth / 2, 0), m_eventTableModel.m_sortedEvents.length - windowWidth);
		}

		int getEndPos()
		{
			return Math.min(m_eventTableModel.m_sortedEvents.length, getStartPos() + getWidth() / m_zoom);
		}

		public void paint(Graphics g)
		{
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, getWidth(), getHeight());

			int start = getStartPos();
			int end = getEndPos();
			// Uses the overview's min and max so both graphs share a vertical scale; the bottom 20
			// px are left for the window marker and the Min label.
			m_graphPanel.paintData((Graphics2D)g, m_graphPanel.m_min, m_graphPanel.m_max, start, end, getWidth(), getHeight() - 20);
			m_graphPanel.paintSelection((Graphics2D)g, start, end, getWidth(), getHeight() - 20);

			// Marker showing the zoomed window within the whole activity
			int windowWidth = Math.min(getWidth() / m_zoom, m_eventTableModel.m_sortedEvents.length);
			int startPos = getStartPos();
			// Scales event positions to panel pixels: width 400 with 1000 events gives 0.4, so a
			// window starting at 800 with 200 events is drawn at x = 320, 80 px wide.
			float scale = (float)getWidth() / m_eventTableModel.m_sortedEvents.length;
			int windowWidthScaled = (int)(windowWidth * scale);
			int x = (int)(startPos * scale);
			int y = getHeight() - 5;
			g.setColor(Color.DARK_GRAY);
			g.translate(x, y);
			g.fillRect(0, 0, windowWidthScaled, 2);
			g.fillRect(0, 0, 1, 4);
			g.fillRect(windowWidthScaled, 0, 1, 4);
			g.translate(-x, -y);

			g.setColor(Color.WHITE);
			g.setFont(m_font);
			// Sizes are shown through the main panel's KB formatter.
			g.drawString("Max: " + m_mainPanel.formatFloatKB(m_graphPanel.m_max) + " KB", 2, 12);
			g.drawString("Min: " + m_mainPanel.formatFloatKB(m_graphPanel.m_min) + " KB", 2, getHeight() - 10);
		}
	}

	class EventTableModel extends AbstractTableModel implements Comparator
	{
		String[] m_columnNames =
		{
				"Event",
				"Allocator",
				"Context",
				"Size",
				"File Name",
				"Line",
				"Timestamp"
		};

		Activity m_activity = new Activity();
		/**
		 * Same event objects as m_activity.m_events, reordered for display; rows index this array.
		 */
		ActivityEvent[] m_sortedEvents = new ActivityEvent[0];

		public void updateData(Activity activity)
		{
			m_activity = activity;

			// Sorting a copy keeps m_activity.m_events in recorded order, which the graphs and the
			// index-based getters depend on.
			m_sortedEvents = new ActivityEvent[activity.m_events.length];
			System.arraycopy(activity.m_events, 0, m_sortedEvents, 0, activity.m_events.length);

			// Sort each time
			updateSorting();
		}

		void updateSorting()
		{
			// Arrays.sort on objects is stable, so events that compare equal keep the order they
			// had before this sort.
			Arrays.sort(m_sortedEvents, this);
			fireTableDataChanged();
		}

		public String getColumnName(int col)
		{
			return m_columnNames[col].toString();
		}

		public int getRowCount()
		{
			return m_sortedEvents.length;
		}

		public int getColumnCount()
		{
			return m_columnNames.length;
		}

		public Object getValueAt(int row, int col)
		{
			ActivityEvent event = m_sortedEvents[row];
			// Frame start markers show only "Frame Start" in the first column and blanks
			// elsewhere.
			if ((event.m_address == 0) && (event.m_timestamp == 0))
			{
				return (col == 0) ? "Frame Start" : "";
			}
			if (col == 0)
			{
				return event.m_allocation ? "Allocation" : "Deallocation";
			}
			else if (col == 1)
			{
				return m_monitorSnapshot == null ? "" : m_monitorSnapshot.m_allocators[event.m_allocatorID].m_name;
			}
			else if (col == 2)
			{
				return m_monitorSnapshot == null ? "" : m_monitorSnapshot.m_allocators[event.m_allocatorID].getFullPath(event.m_context);
			}
			else if (col == 3)
			{
				return m_mainPanel.formatValue(event.m_size);
			}
			else if (col == 4)
			{
				return event.m_fileName;
			}
			else if (col == 5)
			{
				return event.m_line;
			}
			else if (col == 6)
			{
				return m_mainPanel.formatTimestamp(event.m_timestamp);
			}
			return "";
		}

		public boolean isCellEditable(int row, int col)
		{
			return false; // No cells are editable
		}

		public int compare(Object a, Object b)
		{
			ActivityEvent ta = (ActivityEvent)a;
			ActivityEvent tb = (ActivityEvent)b;

			// Reads the combo box on every comparison, so a new choice takes effect only through
			// updateSorting.
			switch (cmbSortActivity.getSelectedIndex())
			{
				case 0:
				// Deallocations sort before allocations.
				return (ta.m_allocation ? 1 : 0) - (tb.m_allocation ? 1 : 0);
				case 1:
				return ta.m_allocatorID - tb.m_allocatorID;
				case 2:
				return ta.m_context - tb.m_context;
				case 3:
				// Size and File Name (below) compare b to a, so they sort in descending order.
				return tb.m_size - ta.m_size;
				case 4:
				return tb.m_fileName.compareToIgnoreCase(ta.m_fileName);
				case 5:
				return ta.m_line - tb.m_line;
				case 6:
				// The Timestamp option sorts by m_index, the recorded position, not by
				// m_timestamp.
				return ta.m_index - tb.m_index;
				default:
				return 0;
			}
		}
	}
}
