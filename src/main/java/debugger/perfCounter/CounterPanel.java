/*
 * Shows performance counters streamed from a connected target as graphs in a one-column table, one
 * graph row per counter group. Incoming COUNTERS packets go through parse, which reads each
 * counter's name and values and hands them to updateCounter; that method files the counter under a
 * group, adding a new table row when needed, then resizes that row. m_groups and the table model's
 * row vector hold the same Group objects and are cleared together when grouping is toggled. Each
 * checkbox state is restored from and saved to properties, and the enabled flag is sent to the
 * target at startup, on reconnect and when toggled.
 */
package debugger.perfCounter;

import debugger.DataInputStreamLE;
import debugger.Graph;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;
import debugger.PacketWriter;
import debugger.Report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class CounterPanel extends Module
{
	/**
	 * Ordinals are the packet ids in both directions: sendPerformanceCountersEnabled writes
	 * SET_ENABLED.ordinal() and parse indexes values() with the incoming id, so reordering the
	 * constants changes the protocol.
	 */
	enum MessageType
	{	SET_ENABLED,
		COUNTERS,
		;
	}

	// Configurable constants
	static final int ROW_HEIGHT = 80;
	/**
	 * Row height of a collapsed group, in pixels, used instead of ROW_HEIGHT times the group's
	 * counter count.
	 */
	static final int MINIMIZED_HEIGHT = 34;
	
	/**
	 * Holds the Group rows in creation order; m_groups maps group name to the same objects for
	 * lookup by name.
	 */
	CounterTableModel m_counterTableModel = new CounterTableModel();
    Hashtable m_groups = new Hashtable();

    /** Creates new form CounterPanel */
    public CounterPanel(MainPanel mainPanel)
    {
        super(mainPanel, "PERFCNT", "Performance Counters", "/perf_counters.png");
        initComponents();

		// The table has a single column of painted graphs, so a header would carry no information.
		tableCounters.setTableHeader(null);
		tableCounters.setModel(m_counterTableModel);
		// Default height only; updateGroupSize sets each row's own height once its group has data.
		tableCounters.setRowHeight(ROW_HEIGHT);
		tableCounters.setRowMargin(3);
		tableCounters.setShowHorizontalLines(true);
		tableCounters.getColumnModel().getColumn(0).setCellRenderer(new ImageTableCellRenderer());

		tableCounters.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				int row = tableCounters.rowAtPoint(e.getPoint());
				if ((row >= 0) && (row < tableCounters.getRowCount()))
				{
					Group group = (Group)m_counterTableModel.getValueAt(row, 0);
					Rectangle rect = tableCounters.getCellRect(row, 0, true);
					// Converts the event point to coordinates relative to the top-left corner of
					// the clicked cell, the space Group.paint draws in.
					Point p = new Point(e.getX() - (int)rect.getX(), e.getY() - (int)rect.getY());

					Rectangle checkBounds = group.m_expanded.getBounds();
					// The checkbox bounds are set at the origin, but Group.paint draws it at the
					// bottom of the cell, so the hit box is moved down to match: in a 240-pixel
					// row with a 14-pixel checkbox, y becomes 226.
					checkBounds.y += rect.height - checkBounds.height;
					if (checkBounds.contains(p))
					{
						group.m_expanded.setSelected(!group.m_expanded.isSelected());
						// Recomputes this row's height so the new expanded state takes effect.
						updateGroupSize(row);
					}

					// Both mouse handlers shift the x coordinate by the label width before setting
					// the cursor; keep them consistent.
					if (chkSyncCursors.isSelected())
						syncCursors((int)p.getX() - Graph.LABEL_WIDTH);
					else
						group.setCursorPosition((int)p.getX() - Graph.LABEL_WIDTH);

					tableCounters.repaint();
				}
			}
		});

		tableCounters.addMouseMotionListener(new MouseAdapter()
		{
			public void mouseDragged(MouseEvent e)
			{
				int row = tableCounters.rowAtPoint(e.getPoint());
				if ((row >= 0) && (row < tableCounters.getRowCount()))
				{
					Group group = (Group)m_counterTableModel.getValueAt(row, 0);
					Rectangle rect = tableCounters.getCellRect(row, 0, true);
					Point p = new Point(e.getX() - (int)rect.getX(), e.getY() - (int)rect.getY());

					if (chkSyncCursors.isSelected())
						syncCursors((int)p.getX() - Graph.LABEL_WIDTH);
					else
						group.setCursorPosition((int)p.getX() - Graph.LABEL_WIDTH);

					tableCounters.repaint(rect);
				}
			}
		});
		
		// The saved properties override the designer defaults set in initComponents, so auto scale
		// starts off unless a saved value says otherwise.
		chkEnabled.setSelected(mainPanel.getProperty("perfcounters.enabled", false));
		chkAutoScale.setSelected(mainPanel.getProperty("perfcounters.autoScale", false));
		chkEnableGroups.setSelected(mainPanel.getProperty("perfcounters.groups", true));
		chkFill.setSelected(mainPanel.getProperty("perfcounters.fill", false));

		// Tells the target the restored enabled state; the no-argument overload prints any send
		// error instead of throwing.
		sendPerformanceCountersEnabled();
    }

	public void parse(Packet packet, DataInputStreamLE in)
		throws IOException
	{
		// Only COUNTERS is handled; an id past the last constant throws
		// ArrayIndexOutOfBoundsException from values().
		switch (MessageType.values()[packet.m_id])
		{
		case COUNTERS:
			// Packet layout: counter count and per-counter value count, then for each counter its
			// name string followed by exactly bufferSize little-endian ints, so every counter in
			// one packet has the same length.
			int countersCount = in.readIntLE();
			int bufferSize = in.readIntLE();
			if (bufferSize < 0)
				throw new IOException("Invalid counter buffer size: " + bufferSize);
			// Starts empty so the first counter gets a new array. Later counters of the same
			// packet find a matching length and refill that same array instance.
			int[] counterData = new int[0];
			for (int i=0; i<countersCount; i++)
			{
				String name = in.readString();

				counterData = readCounterData(in, counterData, bufferSize);

				updateCounter(name, counterData);
			}
			break;
		}
	}

	/**
	 * Returns data refilled in place when its length already equals count, otherwise a new array
	 * of exactly count values.
	 */
	private static int[] readCounterData(DataInputStreamLE in, int[] data, int count)
		throws IOException
	{
		if (data.length == count)
		{
			for (int k=0; k<count; k++)
				data[k] = in.readIntLE();
			return data;
		}

		// Grow the buffer as values arrive, so its size follows the data actually received
		int[] buf = new int[Math.min(count, 1024)];
		for (int k=0; k<count; k++)
		{
			if (k == buf.length)
				buf = Arrays.copyOf(buf, (int)Math.min(count, 2L*k));
			buf[k] = in.readIntLE();
		}
		return buf;
	}

	public void generateReport(Report report)
		throws IOException
	{
		// Nothing is written to the report while counters are disabled.
		if (!chkEnabled.isSelected())
			return;

		report.writeTitle("Performance Counters");
		report.writeImage(renderGroupsToImage(), "perfcounters.png");
	}

	protected void sendPerformanceCountersEnabled(boolean enabled)
		throws IOException
	{
		PacketWriter pw = new PacketWriter(MessageType.SET_ENABLED.ordinal());
		pw.writeIntLE(enabled ? 1 : 0);
		send(pw);
	}

	public void onConnectionStateChanged(boolean connected)
	{
		// Fill and Sync Cursors stay usable while disconnected, since they only change drawing.
		chkEnabled.setEnabled(connected);
		chkAutoScale.setEnabled(connected);
		chkEnableGroups.setEnabled(connected);

		// Re-sends the enabled flag on every connect so the target matches the checkbox.
		if (connected)
			sendPerformanceCountersEnabled();
	}

	public void saveProperties(Properties props)
	{
		// Stored as "true"/"false" text, which the constructor reads back through getProperty.
		props.setProperty("perfcounters.enabled", ""+chkEnabled.isSelected());
		props.setProperty("perfcounters.autoScale", ""+chkAutoScale.isSelected());
		props.setProperty("perfcounters.groups", ""+chkEnableGroups.isSelected());
		props.setProperty("perfcounters.fill", ""+chkFill.isSelected());
	}

    /**
     * With groups on, the text before the first dot names the group: "render.draw" and
     * "render.swap" share group "render". A name with no dot, or one starting with a dot, is its
     * own group, as is every name when groups are off.
     */
    public void updateCounter(String name, int[] data)
	{
		// Determine group names, if sub-graphs are enabled
		int sep = name.indexOf('.');
		String groupName = ((sep > 0) && (chkEnableGroups.isSelected())) ? name.substring(0, sep) : name;

		// Create a new group if necessary
		Group group = (Group)m_groups.get(groupName);
		if (group == null)
		{
			// A new group takes the current auto scale and fill settings so it matches the
			// existing rows.
			group = new Group();
			group.setAutoScale(chkAutoScale.isSelected());
			group.setFill(chkFill.isSelected());
			m_groups.put(groupName, group);
			m_counterTableModel.getData().add(group);

			// Passes the same vector back only to fire a data-changed event, so the table sees the
			// added row.
			m_counterTableModel.updateData(m_counterTableModel.getData());
		}

		group.updateCounter(name, data, 0, data.length);

		// Resizing after every update keeps the row height in step with the number of counters in
		// the group.
		updateGroupSize(m_counterTableModel.getData().indexOf(group));
	}

	private void updateGroupSize(int index)
	{
		Group group = (Group)m_counterTableModel.getData().get(index);
		// An expanded group gets ROW_HEIGHT per counter, so three counters give 240 pixels; a
		// collapsed one gets MINIMIZED_HEIGHT.
		tableCounters.setRowHeight(index, group.m_expanded.isSelected() ? ROW_HEIGHT*group.getCount() : MINIMIZED_HEIGHT);
		tableCounters.repaint();
	}

	/**
	 * Returns null when there are no groups. Otherwise every group is drawn at its full expanded
	 * height in a 512-pixel-wide image, in the Hashtable's enumeration order rather than table
	 * order.
	 */
	public BufferedImage renderGroupsToImage()
	{
		int height = 0, gap = 5;
		for (Enumeration e=m_groups.elements(); e.hasMoreElements();)
		{
			Group group = (Group)e.nextElement();
			// Two groups with 3 and 1 counters give 240 + 5 + 80 + 5 = 330 pixels.
			height += ROW_HEIGHT*group.getCount() + gap;
		}
		
		if (height == 0)
			return null;

		BufferedImage image = new BufferedImage(512, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();

		g.setColor(Color.GRAY);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		
		for (Enumeration e=m_groups.elements(); e.hasMoreElements();)
		{
			Group group = (Group)e.nextElement();
			// Group.paint translates the graphics to draw its checkbox, so the transform is
			// restored before moving down to the next group's slot.
			AffineTransform at = g.getTransform();
			group.paint(g, image.getWidth(), ROW_HEIGHT*group.getCount(), group.m_expanded.isSelected());
			g.setTransform(at);
			g.translate(0, ROW_HEIGHT*group.getCount() + gap);
		}

		return image;
	}

	private void sendPerformanceCountersEnabled()
	{
		try
		{
			sendPerformanceCountersEnabled(chkEnabled.isSelected());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up by group name, not by full counter name, and returns null when no such group
	 * exists.
	 */
	public Graph getGraph(String name)
	{
		return (Graph)m_groups.get(name);
	}

	protected void syncCursors(int pos)
	{
		for (int i=0; i<m_counterTableModel.getRowCount(); i++)
		{
			Group group = (Group)m_counterTableModel.getData().get(i);
			group.setCursorPosition(pos);
		}

		tableCounters.repaint();
	}

	/**
	 * A Graph whose expanded state lives in a checkbox that is never added to a container. The
	 * checkbox only holds state and is painted by hand, which is why its bounds are set
	 * explicitly.
	 */
	static class Group extends Graph
	{
		JCheckBox m_expanded = new JCheckBox("Expanded");

		Group()
		{
			m_expanded.setSelected(true);
			m_expanded.setOpaque(false);
			m_expanded.setBounds(0, 0, 75, 14);
		}

		public void paint(Graphics2D g, int width, int height, boolean expanded)
		{
			super.paint(g, width, height, m_expanded.isSelected());

			// Moves to the bottom of the graph area so the checkbox is drawn in its lower-left
			// corner, where the mouse handler looks for it.
			g.translate(0, height - m_expanded.getHeight());
			m_expanded.paint(g);
		}
	};
    
	/**
	 * One renderer instance serves every row: the table calls getTableCellRendererComponent just
	 * before painting each cell, which stores that row's group for paint to draw at the cell's
	 * size.
	 */
	class ImageTableCellRenderer extends JPanel implements TableCellRenderer
    {
		Group m_group;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			m_group = (Group)value;
			return this;
		}

		public void paint(Graphics g)
		{
			m_group.paint((Graphics2D)g, getWidth(), getHeight(), m_group.m_expanded.isSelected());
		}
	}

	class CounterTableModel extends AbstractTableModel
	{
		String[] columnNames = { "Group" };
		Vector rows = new Vector();

		public CounterTableModel()
		{
		}

		/**
		 * Replaces the row list reference and tells the table to reload all rows.
		 */
		public void updateData(Vector rows)
		{
			this.rows = rows;
			fireTableDataChanged();
		}

		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		public int getRowCount()
		{
			return rows.size();
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		/**
		 * An out-of-range row yields an empty string instead of an exception.
		 */
		public Object getValueAt(int row, int col)
		{
			try
			{
				return rows.get(row);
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

		/**
		 * Returns the live vector; callers add to it directly and then call updateData to notify
		 * the table.
		 */
		public Vector getData()
		{
			return rows;
		}
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        chkEnabled = new JCheckBox();
        chkAutoScale = new JCheckBox();
        chkEnableGroups = new JCheckBox();
        chkFill = new JCheckBox();
        chkSyncCursors = new JCheckBox();
        btnExpand = new JButton();
        btnCollapse = new JButton();
        jScrollPane1 = new JScrollPane();
        tableCounters = new JTable();

        setLayout(new BorderLayout());

        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        chkEnabled.setText("Enabled");
        chkEnabled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkEnabledActionPerformed(evt);
            }
        });

        jPanel1.add(chkEnabled);

        chkAutoScale.setSelected(true);
        chkAutoScale.setText("Auto Scale");
        chkAutoScale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkAutoScaleActionPerformed(evt);
            }
        });

        jPanel1.add(chkAutoScale);

        chkEnableGroups.setSelected(true);
        chkEnableGroups.setText("Groups");
        chkEnableGroups.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkEnableGroupsActionPerformed(evt);
            }
        });

        jPanel1.add(chkEnableGroups);

        chkFill.setText("Fill");
        chkFill.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkFillActionPerformed(evt);
            }
        });

        jPanel1.add(chkFill);

        chkSyncCursors.setText("Sync Cursors");
        jPanel1.add(chkSyncCursors);

        btnExpand.setText("Expand All");
        btnExpand.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExpandActionPerformed(evt);
            }
        });

        jPanel1.add(btnExpand);

        btnCollapse.setText("Collapse All");
        btnCollapse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCollapseActionPerformed(evt);
            }
        });

        jPanel1.add(btnCollapse);

        add(jPanel1, BorderLayout.PAGE_START);

        // Placeholder model from the form designer; the constructor replaces it with
        // m_counterTableModel right after initComponents returns.
        tableCounters.setModel(new DefaultTableModel(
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
        jScrollPane1.setViewportView(tableCounters);

        add(jScrollPane1, BorderLayout.CENTER);

    }// </editor-fold>//GEN-END:initComponents

	private void chkEnabledActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkEnabledActionPerformed
		sendPerformanceCountersEnabled();
	}//GEN-LAST:event_chkEnabledActionPerformed

	private void chkAutoScaleActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkAutoScaleActionPerformed
		// Iterates over a copy of the row list while applying the new setting to every group.
		Vector groups = new Vector(m_counterTableModel.rows);
		for (int i=0; i<groups.size(); i++)
		{
			Group group = (Group)groups.get(i);
			group.setAutoScale(chkAutoScale.isSelected());
		}

		tableCounters.repaint();
	}//GEN-LAST:event_chkAutoScaleActionPerformed

	/**
	 * Group names depend on this checkbox, so existing groups are emptied and dropped. The table
	 * then refills as new packets arrive, named under the new setting.
	 */
	private void chkEnableGroupsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkEnableGroupsActionPerformed
		Vector groups = new Vector(m_counterTableModel.rows);
		for (int i=0; i<groups.size(); i++)
		{
			Group group = (Group)groups.get(i);
			group.clear();
		}

		// Clear out old groups, and start collecting data again
		m_groups.clear();
		m_counterTableModel.updateData(new Vector());
	}//GEN-LAST:event_chkEnableGroupsActionPerformed

	/**
	 * Sets every group expanded and resizes each row to its full height.
	 */
	private void btnExpandActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExpandActionPerformed
		for (int i=0; i<m_counterTableModel.getRowCount(); i++)
		{
			Group group = (Group)m_counterTableModel.getData().get(i);
			group.m_expanded.setSelected(true);
			updateGroupSize(i);
		}
	}//GEN-LAST:event_btnExpandActionPerformed

	/**
	 * Sets every group collapsed and shrinks each row to MINIMIZED_HEIGHT.
	 */
	private void btnCollapseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCollapseActionPerformed
		for (int i=0; i<m_counterTableModel.getRowCount(); i++)
		{
			Group group = (Group)m_counterTableModel.getData().get(i);
			group.m_expanded.setSelected(false);
			updateGroupSize(i);
		}
	}//GEN-LAST:event_btnCollapseActionPerformed

	/**
	 * Applies the fill setting to all existing groups; groups created later take it in
	 * updateCounter.
	 */
	private void chkFillActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkFillActionPerformed
		for (int i=0; i<m_counterTableModel.getRowCount(); i++)
		{
			Group group = (Group)m_counterTableModel.getData().get(i);
			group.setFill(chkFill.isSelected());
		}
		tableCounters.repaint();
	}//GEN-LAST:event_chkFillActionPerformed


    // Variables declaration//GEN-BEGIN:variables
    private JButton btnCollapse;
    private JButton btnExpand;
    private JCheckBox chkAutoScale;
    private JCheckBox chkEnableGroups;
    private JCheckBox chkEnabled;
    private JCheckBox chkFill;
    /**
     * Has no listener; the mouse handlers read it to decide whether a cursor move applies to every
     * group or only to the one under the pointer.
     */
    private JCheckBox chkSyncCursors;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTable tableCounters;
    // End of variables declaration//GEN-END:variables

}
