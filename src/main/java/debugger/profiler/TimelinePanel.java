package debugger.profiler;

import debugger.AutoColoring;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The timeline panel display events over a virtual timeline. It can reflect 
 * different levels of events composed of boxes of different width. It displays
 * the hierarchy of levels by stacking the boxes in rows by depth.
 * <p>
 * The class provides many functions to customize the display fo a list of events:  
 * change the zoom, change the colors of the boxes,
 * highlight a single event, highlight all events of a given name.
 *  
 */
public class TimelinePanel extends JPanel
{
	SelectionListener m_selectionListener;
	ThreadInfos[] m_data;
	
	/**
	 * Selection listener is notified when certain actions of the timeline happen.
	 */
	public interface SelectionListener
	{
		/**
		 * Notification when an event is clicked.
		 */
		void mouseEventSelection(Event event);
		
		/**
		 * Return the description of an event. If <em>description</em> is null, no tooltip is displayed.
		 */
		String getEventDescription(Event event);
		
		/**
		 * Notification when the selection range changed. The range can be
		 * changed by shift clicking on the timeline, or by mouse dragging.
		 */
		void selectionRangeChanged(long minimum, long maximum);
	}
	
	enum RangeSelectionState 
	{
		IDLE,
		DRAG_MINIMUM,
		DRAG_MAXIMUM	
	}
	
	// memory events are events that are displayed below the thread timelines
	// they are copied from the event list to speed up access to them
	Vector<Event> m_memoryEvents = new Vector<Event>();
	int m_memoryMaxSize;
	
	// event currently selected
	Event m_eventSelection;
	
	long m_minimumTime;
	long m_maximumTime;
	long m_minimumSelection;
	long m_maximumSelection;
	
	boolean m_ticksVisible = true;
	
	// name of the event to highlight
	String m_highlight;
	
	NumberFormat m_decimalFomat;
	AutoColoring m_autoColoring = new AutoColoring();
	
	// graphic scaling
	float m_scale = 0;
	boolean m_autoScale = true;
	
	RangeSelectionState m_rangeSelectionState = RangeSelectionState.IDLE;
	long m_autoScrollTime;
	int m_autoScrollOffset;
	
	Image m_highlightImage;
	Image m_timeEventImage;
	
	public TimelinePanel() {
		initComponents();
		
		// setup number format for displaying time
		m_decimalFomat = NumberFormat.getInstance();
		m_decimalFomat.setMinimumFractionDigits(0);
		m_decimalFomat.setMaximumFractionDigits(3);
		m_decimalFomat.setGroupingUsed(false);

		try {
		m_highlightImage = new ImageIcon(getClass().getResource("/arrow_down.png")).getImage();
		m_timeEventImage = new ImageIcon(getClass().getResource("/time_event.png")).getImage();
		} catch(Exception e) {
			// simply ignore if images cannot be loaded
		}
		
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// mouse down is used generally for select an event
				Event event = getEventAt(e);
				// The first click of a double click has already run the single-click branch.
				if(e.getClickCount() == 2) {
					// on dbl-click outside of any event, autoscale
					if(event != null) {
						// double click will zoom on the event
						// if shift is hold, the range of the event is selected
						if(e.isShiftDown())
						{
							// set selection (to match the event)
							m_minimumSelection = event.m_begin - m_minimumTime;
							m_maximumSelection = event.m_end - m_minimumTime;
							
							// notify of selection range changes
							if(m_selectionListener != null)
								m_selectionListener.selectionRangeChanged(m_minimumSelection, m_maximumSelection);
							
							repaint();
						}
						else
						{
							// scroll to the beginning of the event and zoom so that it fits the view
							m_autoScrollTime = event.m_begin - m_minimumTime;
							// This leaves the event start 2 pixels inside the left edge of the
							// view.
							m_autoScrollOffset = 2;
							
							// The width is reduced by 5 to match the 5 pixel margin added to the
							// preferred width in setScale.
							int width = (getParent() != null ? getParent().getWidth() : getWidth()) - 5;
							setScale((float)width / event.getDuration());
						}
					} else {
						autoScale();
					}
				} else {
					// single click is used to select an event
					// but selection cannot be changed if being drawn
					if(e.getClickCount() == 1 && m_rangeSelectionState == RangeSelectionState.IDLE) {
						if(e.isShiftDown()) {
							if(m_rangeSelectionState == RangeSelectionState.IDLE) {
								// Both ends start at the click, giving an empty range that paint
								// does not shade until a drag widens it.
								m_minimumSelection = m_maximumSelection = getTimeAt(e) - m_minimumTime;
								m_rangeSelectionState = RangeSelectionState.DRAG_MINIMUM;
								setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
							}
							
							if(m_selectionListener != null)
								m_selectionListener.selectionRangeChanged(m_minimumSelection, m_maximumSelection);
							
							repaint();
						} else {
							handleEvent(e);
						}
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// when mouse release is dropped, we always revert to idle
				m_rangeSelectionState = RangeSelectionState.IDLE;
				// A null cursor reverts to the parent's cursor.
				setCursor(null);
				repaint();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				Event event = getEventAt(e);

				// update tooltip
				if(event != null) {
					// if tooltip is unavailable, return empty string
					// don't let tooltip empty because it stops forever tooltips.
					String tooltip = "";
					if(m_selectionListener != null)
						tooltip = m_selectionListener.getEventDescription(event);
					setToolTipText(tooltip);
				}
				
				// precision for selection extremity
				long SPACE = (long)(5f / m_scale);
				
				// update drag cursor
				long time = getTimeAt(e) - m_minimumTime;
				if(time >= m_minimumSelection-SPACE && time <= m_minimumSelection+SPACE)
				{
					// this drag can be done only if we are idle (if none of the drags were started)
					if(m_rangeSelectionState == RangeSelectionState.IDLE) {
						m_rangeSelectionState = RangeSelectionState.DRAG_MINIMUM;
						setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
					}
				}
				else if(time >= m_maximumSelection-SPACE && time <= m_maximumSelection+SPACE)
				{
					if(m_rangeSelectionState == RangeSelectionState.IDLE) {
						m_rangeSelectionState = RangeSelectionState.DRAG_MAXIMUM;
						setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
					}
				}
				else
				{
					// if we are not on the exact location of drag, we can cancel current drag
					// if there is one.
					m_rangeSelectionState = RangeSelectionState.IDLE;
					setCursor(null);
				}
			}

			public void mouseDragged(MouseEvent e) {
				// there is a range drag only if one of the extremities was grabbed
				if(m_rangeSelectionState != RangeSelectionState.IDLE) {
					boolean swap = false;
					
					if(m_rangeSelectionState == RangeSelectionState.DRAG_MINIMUM) {
						// drag of minimum has simply to update minimum
						m_minimumSelection = getTimeAt(e) - m_minimumTime;
						
						// however if minimum raise over maximum
						if(m_minimumSelection > m_maximumSelection) {
							m_rangeSelectionState = RangeSelectionState.DRAG_MAXIMUM;
							swap = true;
						}
					}
					else if(m_rangeSelectionState == RangeSelectionState.DRAG_MAXIMUM) {
						// drag of maximum has simply to update maximum
						m_maximumSelection = getTimeAt(e) - m_minimumTime;
						
						// however if maximum beyond minimum
						if(m_maximumSelection < m_minimumSelection) {
							m_rangeSelectionState = RangeSelectionState.DRAG_MINIMUM;
							swap = true;
						}
						
					}
					
					// if swap requested, we have to make sure that the drag does not
					// transform minimum into maximum
					if(swap)
					{
						long min = m_minimumSelection;
						long max = m_maximumSelection;
						m_minimumSelection = Math.min(min, max);
						m_maximumSelection = Math.max(min, max);
					}
					
					// notify the listener that range changed
					if(m_selectionListener != null)
						m_selectionListener.selectionRangeChanged(m_minimumSelection, m_maximumSelection);
					
					repaint();
				}
				else
				{
					// mouse drag are used for the same thing as single click
					handleEvent(e);
				}
			}
		});
		
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				if(e.isControlDown())
				{
					// get time under mouse position
					m_autoScrollTime = (long)(e.getX() / m_scale);
					// The panel must sit in a viewport inside a JScrollPane, otherwise this cast
					// fails.
					JScrollPane scroll = (JScrollPane)getParent().getParent();
					m_autoScrollOffset = e.getX() - scroll.getHorizontalScrollBar().getValue();
					if(e.getWheelRotation() < 0)
						setScale(m_scale * 1.3f);
					else if(e.getWheelRotation() > 0)
						setScale(m_scale / 1.3f);
				}
			}
		});
	}
	
	/**
	 * Compute time range asked to be displayed.
	 */
	public void initTimes(Vector events)
	{
		// The range starts inverted, so the first event sets both bounds.
		m_minimumTime = Long.MAX_VALUE;
		m_maximumTime = 0;

		m_memoryEvents.clear();
		// The divisor in paintMemoryEvents starts at 1, so it is never zero even when all sizes
		// are 0.
		m_memoryMaxSize = 1;

		for (int i = 0; i < events.size(); i++) {
			Event e = (Event)events.get(i);
			
			m_minimumTime = Math.min(e.m_begin, m_minimumTime);
			m_maximumTime = Math.max(e.m_end, m_maximumTime);
			
			if(e instanceof MemoryEvent) {
				m_memoryEvents.add(e);
				// The magnitude is used so that growth and release share one bar scale.
				m_memoryMaxSize = Math.max(m_memoryMaxSize, Math.abs(((MemoryEvent)e).m_size));
			}
		}
	}
	
	/**
	 * Change the AutoColoring to be used when rendering events. 
	 */
	public void setAutoColoring(AutoColoring autoColoring) 
	{
		m_autoColoring = autoColoring;
	}
	
	/**
	 * Return AutoColoring in use by the timeline.
	 */
	public AutoColoring getAutoColoring() 
	{
		return m_autoColoring;
	}
	
	/**
	 * Reset the rendering colors of the timeline.
	 */
	public void resetAutoColoring() {
		m_autoColoring.reset();
	}

	/**
	 * Return current minimum time to use.
	 */
	public long getMinimumSelection()
	{
		return m_minimumSelection + m_minimumTime;
	}

	/**
	 * Return current maximum time to use.
	 */
	public long getMaximumSelection()
	{
		return m_maximumSelection + m_minimumTime;
	}

	/**
	 * Display a single list of events.
	 */
	public void setEvents(Vector events)
	{
		ThreadInfos[] threadData = new ThreadInfos[1];
		threadData[0] = new ThreadInfos();
		threadData[0].m_events = events;
		
		setThreadData(threadData);
	}
	
	/**
	 * Display the list of events related to differrent threads.
	 */
	public void setThreadData(ThreadInfos[] threadData)
	{
		// set event data
		m_data = threadData;
		
		// compute time range
		if(threadData.length > 0)
			initTimes(threadData[0].m_events);
		
		// the memory row also shows the other threads' memory events within that range
		for (int t = 1; t < threadData.length; t++) {
			for (int i = 0; i < threadData[t].m_events.size(); i++) {
				Event e = threadData[t].m_events.get(i);
				if(e instanceof MemoryEvent && e.m_begin <= m_maximumTime && e.m_end >= m_minimumTime) {
					m_memoryEvents.add(e);
					m_memoryMaxSize = Math.max(m_memoryMaxSize, Math.abs(((MemoryEvent)e).m_size));
				}
			}
		}
		
		// this will autoscale if requested
		autoScale();
	}

	/**
	 * Update scale of timeline so that whole range fits the timeline region.
	 */
	public void autoScale()
	{
		// compute optimal scale
		if(m_autoScale || m_scale == 0) {
			long duration = m_maximumTime - m_minimumTime;
			int width = getParent() != null ? getParent().getWidth() : getWidth();
			// scale is occupied zone (taking in account the 5 pixels of unused space)
			m_scale = (float)(width - 5) / duration;
		}
		
		// update timeline appearance for this new scale
		setScale(m_scale);
	}

	/**
	 * Forces a scale to be used when rendering the content of the timeline
	 */
	public void setScale(float scale)
	{		
		m_scale = scale;

		long duration = m_maximumTime - m_minimumTime;
		
		// auto scale helps compute the depth of data
		if(m_data != null) {
			for (int t=0;t<m_data.length;t++) {
				for (int i = 0; i < m_data[t].m_events.size(); i++) {
					// m_maxDepth only grows, so rows never shrink between rescales of the same
					// data.
					m_data[t].m_maxDepth = Math.max(m_data[t].m_maxDepth, 
							m_data[t].m_events.get(i).m_depth);
				}
				
			}
		}
		
		// Height is the top gap plus, for each thread, a gap and one row per depth level. The
		// memory area adds 117 more.
		int height = VGAP;
		if(m_data != null) {
			for (int i = 0; i < m_data.length; i++) {
				height += VGAP + DEPTH_HEIGHT * m_data[i].m_maxDepth;
			}
		}
		
		if(m_memoryEvents.size() > 0)
			height += 67 + 50;
		
		setPreferredSize(new Dimension((int)((duration * m_scale))+5, height));

		revalidate();
		repaint();
	}
	
	/**
	 * Enable or disable the auto scale mode. When auto scale is enabled, the
	 * data being displayed always fit the timeline width when created or
	 * when parent is resized.
	 */
	public void setAutoScale(boolean enabled) 
	{
		m_autoScale = enabled;
		autoScale();
	}
	
	/**
	 * Show or hide the ticks.
	 */
	public void setTicksVisible(boolean visible) 
	{
		m_ticksVisible = visible;
	}
	
	/**
	 * Select a single event so that it is highlighted.
	 */
	public void setSelectedEvent(int index) 
	{
		// The index refers to the first thread's list only.
		if(index < 0 || index >= m_data[0].m_events.size())
			return;
		
		m_eventSelection = m_data[0].m_events.get(index);
		
		repaint();
	}
	
	/**
	 * Select a single event so that it is highlighted.
	 */
	public void setSelectedEvent(Event event) 
	{
		m_eventSelection = event;
		
		ensureVisible(event);
		
		repaint();
	}

	/**
	 * Scroll the timeline to the given event.
	 */
	public void ensureVisible(Event event)
	{
		if(event == null)
			return;
		
		// only scroll if event is not visible
		JScrollPane scroll = (JScrollPane)getParent().getParent();
		// compute minimum and maximum time (in m_scale) 
		long screenMin = (long)(scroll.getHorizontalScrollBar().getValue() / m_scale) 
				+ m_minimumTime;
		long screenMax = (long)((scroll.getHorizontalScrollBar().getValue() + scroll.getViewport().getWidth()) / m_scale) 
				+ m_minimumTime;
		// Scrolling happens only when the event lies entirely outside the view.
		if(event.m_end < screenMin || event.m_begin > screenMax) {
			m_autoScrollTime = event.m_begin - m_minimumTime;
			m_autoScrollOffset = 2;
			
			// force update of autoscroll
			formComponentResized(null);
		}
	}
	
	/**
	 * Highlight all the occurrence of a given event name.
	 */
	public void setHighlight(String highlight) 
	{
		m_highlight = highlight;
		repaint();
	}
	
	/**
	 * Set the listener receiving notification of events.
	 */
	public void setSelectionListener(SelectionListener listener) 
	{
		m_selectionListener = listener;
	}
	
	/**
	 * Return the time in the data for a virtual mouse click.
	 */
	protected long getTimeAt(MouseEvent e) {
		return (long)(e.getX() / m_scale) + m_minimumTime;

	}
	
	/**
	 * Return the index of a zone corresponding to a given virtual mouse click.
	 */
	protected int getEventIndex(MouseEvent e) {
		if(m_data == null)
			return -1;
		
		// extract time from event
		long time = getTimeAt(e);
		
		int y = e.getY() - VGAP;
		if(y < 0)
			return -1;
		
		// The depth is measured from the top gap only, and the returned index is into the list of
		// the thread where the match was found.
		int depth = y / DEPTH_HEIGHT;
		if(depth < 0)
			return -1;
		
		// look for an event at this time
		// an intelligent implementation would take in account the list is sorted on time and the
		// stack structure of the data
		for (int t=0;t<m_data.length;t++) {
			ThreadInfos info = m_data[t];
			
			for (int i = 0; i < info.m_events.size(); i++) {
				Event event = info.m_events.get(i);
				
				if(event.m_depth == depth && time >= event.m_begin && time <= event.m_end)
					return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Return an event object corresponding to a virtual mouse click
	 */
	protected Event getEventAt(MouseEvent e)
	{
		if(m_data == null)
			return null;
		
		long time = getTimeAt(e);
		int y = e.getY();
		int yStart = VGAP;
		
		for (int t=0;t<m_data.length;t++) {
			int maxDepth = 0;
			// Events are scanned from the end, so a later event wins where boxes overlap. The time
			// test excludes m_end, unlike getEventIndex.
			for (int i = m_data[t].m_events.size() - 1; i >= 0 ; i--) {
				Event event = m_data[t].m_events.get(i);
				
				if(y >= (yStart + (event.m_depth * DEPTH_HEIGHT)) && y <= (yStart + (event.m_depth * DEPTH_HEIGHT) + DEPTH_HEIGHT) &&
						time >= event.m_begin && time < event.m_end)
					return event;
				
				maxDepth = Math.max(maxDepth, event.m_depth);
			}
			
			// The next thread's rows start below this thread's deepest level, as in paint.
			yStart += VGAP + maxDepth * DEPTH_HEIGHT;
		}
		
		return null;
	}
	
	/**
	 * Send notification of an event click to registered listeners
	 */
	protected void handleEvent(MouseEvent e)
	{
		if(m_selectionListener != null) {
			Event event = getEventAt(e);
			if(event != null)
				m_selectionListener.mouseEventSelection(event);
		}
	}
	
	private void initComponents() {
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				formMousePressed(evt);
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				formComponentResized(evt);
			}
		});
		addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
			int m_parentWidth;
			
			public void ancestorResized(HierarchyEvent evt) {
				// with auto scale, the data fits the timeline again when the parent's width changes
				// (not when only its height does, as when a zoom shows the horizontal scroll bar)
				if(m_autoScale && evt.getChanged() == getParent() && getParent().getWidth() != m_parentWidth) {
					m_parentWidth = getParent().getWidth();
					autoScale();
				}
			}
		});
		
		setLayout(new BorderLayout());
	}

	private void formMousePressed(MouseEvent evt) {
	}

	private void exitForm(WindowEvent evt) {
	}

	// the component is automatically resized, take care of the auto scroll event
	private void formComponentResized(ComponentEvent evt) {
		// A target of exactly 0 means no scroll is pending. An event starting at m_minimumTime
		// therefore never triggers one.
		if(m_autoScrollTime > 0)
		{
			// scroll to the wanted position
			JScrollPane scroll = (JScrollPane)getParent().getParent();
			// Example: with a target of 4000, a scale of 0.5 and an offset of 2, the scroll bar
			// moves to 1998.
			int newPos = (int)(m_autoScrollTime * m_scale) - m_autoScrollOffset;
			scroll.getHorizontalScrollBar().setValue(newPos);
			
			// disable autoscroll
			m_autoScrollTime = 0;
			m_autoScrollOffset = 0;
		}
	}


	Font m_font = new Font("Courrier", Font.PLAIN, 10);
	
    FontMetrics m_fontMetrics;
    
    // cache of rect for strings
    Hashtable m_rectCache = new Hashtable();
    
    QuadCurve2D m_curve = new QuadCurve2D.Float();

	
	final static int VGAP = 50;
	final static int HEIGHT = 17;
	final static int DEPTH_HEIGHT = 20;
	final static Color RED_FILL = new Color(255, 0, 0, 64);
	final static Color THREAD_COLOR = new Color(96, 96, 96);
	final static Color UNSELECTED_COLOR = new Color(0, 0, 0, 128);
	
	final int MEMORY_HEIGHT = 50;
	
	Rectangle2D.Float m_rect = new Rectangle2D.Float();
	
	/**
	 * One rectangle is reused for every box to avoid allocating per event. Callers must not keep
	 * it.
	 */
	protected void fillRect(Graphics2D g, float x, float y, float w, float h)
	{
		m_rect.x = x;
		m_rect.y = y;
		m_rect.width = w;
		m_rect.height = h;
		g.fill(m_rect);
	}

	protected void drawRect(Graphics2D g, float x, float y, float w, float h)
	{
		m_rect.x = x;
		m_rect.y = y;
		m_rect.width = w;
		m_rect.height = h;
		g.draw(m_rect);
	}
	
	protected void drawImage(Graphics2D g, Image image, float x, float y) {
		// translate
		AffineTransform at = g.getTransform();
		g.translate(x, y);
		g.drawImage(image, 0, 0, null);
		// The saved transform is restored so the translation does not carry over to later drawing.
		g.setTransform(at);
	}

	public void paint(Graphics gfx) {
		Graphics2D g = (Graphics2D)gfx;
		// clear timeline
		g.setColor(Color.gray);
		int w = getWidth(), h = getHeight();
		// fill background
		g.fillRect(0, 0, getWidth(), h);
		
		// set font
		g.setFont(m_font);

		// get timeline width
		w--;

		// Font metrics come from the first paint and are reused afterwards, including for the
		// string bounds cache.
		if(m_fontMetrics == null)
			m_fontMetrics = g.getFontMetrics();
		
		// The background is still cleared when there is nothing to draw.
		if(m_data == null || m_data.length == 0 || m_data[0].m_events.size() == 0)
			return;
		
		long minimumTime = m_minimumTime;
		long maximumTime = m_maximumTime;

		double scale = m_scale;
	

		// paint time series first
		// Tick spacing in time units: 250 above scale 0.5, 500 above 0.1, otherwise doubled from
		// 1000 until ticks are at least 30 pixels apart. Example: scale 0.01 needs 3000 or more,
		// which gives 4000.
		long increment = 1000;
		if (scale > 0.5) 
			increment = 250;
		else
			if (scale > 0.1) 
				increment = 500;
			else 
				for (increment = 1000; increment < 30 / scale; increment*=2) {
			}
		
		// After this shift, absolute times can be drawn at time*scale.
		g.translate(-minimumTime * scale, 0);
		
		// paint thread background
		AffineTransform at = g.getTransform();
		g.translate(0, VGAP);
		for (int t=0;t<m_data.length;t++) {
			g.setColor(THREAD_COLOR);
			// The band starts HEIGHT above the rows so it also covers the thread name drawn at y
			// -5.
			g.fillRect((int)(minimumTime * scale), -HEIGHT, (int)((maximumTime * scale)), (m_data[t].m_maxDepth + 1) * DEPTH_HEIGHT + HEIGHT);
			g.translate(0, VGAP + m_data[t].m_maxDepth * DEPTH_HEIGHT);
		}
		
		if(m_memoryEvents.size() > 0) {
			g.setColor(THREAD_COLOR);
			g.fillRect((int)(m_minimumTime * m_scale), -HEIGHT, (int)((maximumTime * m_scale)), MEMORY_HEIGHT + MEMORY_HEIGHT + HEIGHT);

			// fill middle line
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine((int)(m_minimumTime * m_scale), MEMORY_HEIGHT, (int)((maximumTime * m_scale)), MEMORY_HEIGHT);
		}
		
		g.setTransform(at);

		// only paint grid and values if requested
		if(m_ticksVisible) {
			for (long xx = minimumTime; xx < maximumTime + increment; xx += increment) {
			    int x = (int)(xx * scale);
	
			    // draw vertical ruler
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(x, 0, x, h);
				g.setColor(Color.WHITE);
				// Labels show the time elapsed since m_minimumTime divided by 1000.
				g.drawString(String.valueOf((xx - minimumTime) / 1000.0f), x, 20);
			}
		}
		
		// paint thread names and event nodes
		at = g.getTransform();
		g.translate(0, VGAP);
		for (int t=0;t<m_data.length;t++) {
			g.setColor(Color.WHITE);
			g.drawString(m_data[t].m_name, (float)(minimumTime * scale) + 1, -5);
			
			int maxDepth = paintEvents(g, scale, m_data[t].m_events);
			g.translate(0, VGAP + maxDepth * DEPTH_HEIGHT);
		}
				
		if(m_memoryEvents.size() > 0)
			paintMemoryEvents(g);
		
		g.setTransform(at);
		
		// The area outside the selected range is dimmed. An empty range draws nothing.
		if(m_maximumSelection != m_minimumSelection)
		{
			g.setColor(UNSELECTED_COLOR);
			g.fillRect(0, 0, (int)(getMinimumSelection() * scale), getHeight());
			g.fillRect((int)(getMaximumSelection() * scale), 0, getWidth(), getHeight());
		}
	}

	protected void paintMemoryEvents(Graphics2D g) {
		g.setColor(Color.WHITE);
		g.drawString("Memory", m_minimumTime * m_scale + 1, -5);
		
		for (int i = 0; i < m_memoryEvents.size(); i++) {
			MemoryEvent event = (MemoryEvent)m_memoryEvents.get(i);
			int x = (int)(event.m_begin * m_scale);
			// Example: a size of -300 with a maximum of 600 gives a 25 pixel bar below the middle
			// line at y 50. Positive sizes rise above that line.
			int h = Math.abs(event.m_size) * MEMORY_HEIGHT/ m_memoryMaxSize;
			int y = (event.m_size >= 0) ? (MEMORY_HEIGHT - h) : MEMORY_HEIGHT;
			int w = (int)Math.max(event.getDuration() * m_scale, 1);
			// Zero-size events are drawn green, although their height is 0.
			g.setColor(event.m_size > 0 ? Color.RED : Color.GREEN);
			g.fillRect(x, y, w, h);
			if(event == m_eventSelection)
			{
				g.setColor(Color.WHITE);
				g.drawRect(x-1, y, w, h);
			}
		}
	}

	protected int paintEvents(Graphics2D g, double scale, Vector events) {
		int maxDepth = 0;
		for (int i = 0; i < events.size(); i++) {
			Event event = (Event)events.get(i);
			// paint
			int dy = event.m_depth * DEPTH_HEIGHT;
			maxDepth = Math.max(maxDepth, event.m_depth);
			
			// compute graphical properties
			float w = (float)event.getDuration() * (float)scale;
			
			// determine if item is selected
			boolean highlighted = m_highlight != null ? (m_highlight.compareTo(event.m_name) == 0) : (event == m_eventSelection);
			
			boolean linked = false;
			if(event instanceof LinkedEvent)
			{
				LinkedEvent linkedEvent = (LinkedEvent)event;
				// if event is linked to the _selected_ event, don't omit it
				if(linkedEvent.m_link != null && linkedEvent.m_link == m_eventSelection)
					linked = true;
			}
			
			// don't paint small event
			if(event.m_begin <= m_maximumTime && event.m_end >= m_minimumTime && (!(w < 1) || highlighted || linked || event.m_timeEvent)) {
				AffineTransform at = g.getTransform();
				g.translate(0, dy);
				paintNode(g, event, highlighted, scale);

				// paint text
				Rectangle2D stringRect = (Rectangle2D)m_rectCache.get(event.m_name);
				if(stringRect == null) {
					stringRect = m_fontMetrics.getStringBounds(event.m_name, g);
					m_rectCache.put(event.m_name, stringRect);
				}
				// A label is drawn only when it fits inside the box, and it is centred on the box.
				if(stringRect.getWidth() < event.getDuration() * scale) {
					double dx = (event.m_begin + event.getDuration() / 2) * scale - stringRect.getWidth() / 2;
					g.setColor(Color.WHITE);
					g.drawString(event.m_name, (float)dx, HEIGHT - 5);
				}

				g.setTransform(at);
			}
		}
		return maxDepth;
	}
	
	protected int getEventY(LinkedEvent event)
	{
		int y = VGAP;

		for (int t=0;t<event.m_threadIndex;t++) {
			y += VGAP + m_data[t].m_maxDepth * DEPTH_HEIGHT;
		}
		
		y += event.m_depth * DEPTH_HEIGHT;
		
		return y;
	}

	Color m_gray = new Color(75, 75, 75);
		
	protected void paintNode(Graphics2D g, Event event, boolean selected, double scale) {
		// paint
		float x = (float)(event.m_begin * scale);
		// A minimum width of 1 pixel keeps zero-length events visible.
		float w = (float)Math.max(event.getDuration() * scale, 1);

		// fill default color
		g.setPaint(m_autoColoring.getGradient(event.m_name));
		fillRect(g, x, 0, w, HEIGHT);

		// draw TimeEvent
		if(event.m_timeEvent) {
			// The marker is centred above the box, with its bottom edge on the row top.
			drawImage(g, m_timeEventImage, (float)((event.m_begin + (event.m_end - event.m_begin) / 2) * scale) - m_timeEventImage.getWidth(null) / 2, -m_timeEventImage.getHeight(null));
		}
		// show selected state by highlight
		if(selected) {
			drawImage(g, m_highlightImage, (float)((event.m_begin + (event.m_end - event.m_begin) / 2) * scale) - m_highlightImage.getWidth(null) / 2, -m_highlightImage.getHeight(null));
		}

		// draw borders
		g.setColor(selected ? Color.WHITE : m_gray);
		drawRect(g, x-1, 0, w, HEIGHT);

		// draw linked event if any
		if(event instanceof LinkedEvent)
		{
			LinkedEvent linkedEvent = (LinkedEvent)event;
			// synchronize on selection
			if(linkedEvent.m_link != null && (linkedEvent == m_eventSelection || linkedEvent.m_link == m_eventSelection))
			{
				// build arc corresponding to link
				LinkedEvent first = event.m_begin < linkedEvent.m_link.m_begin ? linkedEvent : linkedEvent.m_link;
				LinkedEvent second = (first == event) ? linkedEvent.m_link : linkedEvent;

				// The arc runs from the end of the earlier event to the start of the later one.
				int x1 = (int)(first.m_end * scale) - 1;
				int x2 = (int)(second.m_begin * scale) - 1;
				// need to compute reference, not local coordinate
				int refy = getEventY(linkedEvent);
				int y1 = getEventY(first) - (refy) + 8;
				int y2 = getEventY(second) - (refy) + 8;
				// This hint stays on the Graphics for the rest of the paint.
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				

				g.setColor(Color.GREEN);
				drawRect(g, x-1, 0, w, HEIGHT);

				int ctrlX = (x1 + x2) / 2;
				// The control point lies HEIGHT below the first end, which makes the arc sag
				// downward.
				int ctrlY = ((y1) + HEIGHT);
				m_curve.setCurve(x1, y1, ctrlX, ctrlY, x2, y2);
				g.draw(m_curve);
			}
		}
	}
	
}
