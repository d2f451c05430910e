/*
 * Merges events from every client into one list sorted by timestamp and shows it in two tabs: a
 * table and a graph where each client gets its own column and linked send/receive events are
 * joined by curves. addEvent links the new event, appends it, re-sorts through the table model and
 * resizes the viewer. The viewer's paint gives every event its m_x/m_y, which drawEvent then reads
 * for link endpoints. Clear empties the list and refreshes both views.
 */
package debugger.network;

import debugger.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.QuadCurve2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

public class EventPanel extends javax.swing.JPanel
{
	Vector<Event> m_events=new Vector<>();

	RawTableModel m_rawTableModel=new RawTableModel();

	EventViewer m_viewer=new EventViewer();

	/** Creates new form EventPanel */
	public EventPanel()
	{
		initComponents();

		tableRaw.setModel(m_rawTableModel);
		// Column 4 is Text; this has to follow setModel, which rebuilds the table's columns.
		tableRaw.getColumnModel().getColumn(4).setPreferredWidth(500);

		jScrollPane2.setViewportView(m_viewer);
		jScrollPane2.getVerticalScrollBar().setUnitIncrement(32);
	}
	
	void addEvent(Event event)
	{
		// With Enabled unchecked, incoming events are dropped, not queued.
		if (chkEnabked.isSelected())
		{
			//find the link for receive
			if (event.m_type==Event.Type.PACKET_RECEIVED)
			{
				// The loop has no break, so if several sent events share the id, the last one in
				// list order becomes the link.
				for (int i=0;i<m_events.size();i++)
				{
					Event e=m_events.get(i);
					if ((e.m_type==Event.Type.PACKET_SENT) && (e.m_id==event.m_id))
						event.m_linkEvent=e;
				}
			}
			// clients' events race to this panel, so a sent packet also links the receives that came first
			if (event.m_type==Event.Type.PACKET_SENT)
			{
				// Only receives still without a link are filled in, so an existing link is never
				// replaced.
				for (Event e : m_events)
					if ((e.m_type==Event.Type.PACKET_RECEIVED) && (e.m_id==event.m_id) && (e.m_linkEvent==null))
						e.m_linkEvent=event;
			}
			
			m_events.add(event);
			
			//try to keep the selection
			int row=tableRaw.getSelectedRow();
			// With Follow on, the last row is selected; after sorting that is the latest
			// timestamp, not necessarily the event just added.
			if (chkFollow.isSelected())
				 row=m_events.size()-1;
			m_rawTableModel.updateData();
			
			if (row!=-1) 
				 tableRaw.getSelectionModel().setSelectionInterval(row,row);
			
			if (chkFollow.isSelected()) 
				tableRaw.scrollRectToVisible(tableRaw.getCellRect(row,0,true));
			
			//viewer
			m_viewer.updateSize();
		}
	}

	/**
	 * Serves m_events straight to the table and doubles as the Comparator that orders them by
	 * timestamp.
	 */
	class RawTableModel extends AbstractTableModel implements Comparator
	{
		String[] columnNames={"Timestamp","Client","Type","ID","Text"};

		public void updateData()
		{
			// Collections.sort is stable, so events with equal timestamps keep their arrival
			// order.
			Collections.sort(m_events,this);
			fireTableDataChanged();
		}

		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		public int getRowCount()
		{
			return m_events.size();
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		public boolean isCellEditable(int row,int col)
		{
			return false;
		}

		public Object getValueAt(int row,int col)
		{
			// Any exception during the lookup yields an empty cell instead of reaching the table.
			try
			{
				Event e=m_events.get(row);

				if (col==0) return ""+Utils.formatTimestamp(e.m_timeStamp);
				else if (col==1) return ""+e.m_client.m_device.getHost();
				else if (col==2) return e.getTypeString();
				else if (col==3) return e.m_id;
				else if (col==4) return e.m_text;
				return "";
			} catch (Exception ex)
			{
				return "";
			}
		}

		public int compare(Object a,Object b)
		{
			Event ta=(Event)a;
			Event tb=(Event)b;

			return Long.compare(ta.m_timeStamp,tb.m_timeStamp);
		}
	}
	
	class EventViewer extends JPanel
	{
		/**
		 * Column numbers are handed out during paint in order of first appearance and are not
		 * reset by Clear, so a client keeps its column.
		 */
		Hashtable<Client,Integer> m_clientIndex=new Hashtable<>();

		Font m_font=getFont();
		final int X=20;
		final int Y=20;
		final int DX=200;
		final int DY=30;

		void updateSize()
		{
			// Height grows by DY per event plus the top margin Y: 10 events give 10*30+20 = 320
			// pixels.
			setPreferredSize(new Dimension(DX,m_events.size()*DY+Y));
			invalidate();
			repaint();
		}
		
		public void paint(Graphics g)
		{
			g.setFont(m_font);

			g.setColor(Color.gray);
			g.fillRect(0,0,getWidth(),getHeight());

			//visible area, used to skip drawing entries far outside of it
			Point pos=jScrollPane2.getViewport().getViewPosition();
			Dimension size=jScrollPane2.getViewport().getExtentSize();

			int y=Y;
			for (int i=0;i<m_events.size();i++)
			{
				Event e=m_events.get(i);

				int clientIndex=0;
				// A new client gets the current map size as its index, so columns are numbered 0,
				// 1, 2 in order.
				if (m_clientIndex.get(e.m_client)==null) m_clientIndex.put(e.m_client,m_clientIndex.size());
				clientIndex=m_clientIndex.get(e.m_client);

				// Column 0 starts at x=20, column 1 at x=220.
				int x=X+clientIndex*DX;

				e.m_x=x;
				e.m_y=y;

				// Positions are still assigned to every event because link curves need them, but
				// only events within one viewport height of the visible area are drawn: with the
				// view at y=600 and height 400, y runs from 200 to below 1370.
				if ((y>=pos.y-size.height) && (y+DY<pos.y+2*size.height))
					drawEvent(g,e);

				y+=DY;
			}

			g.setColor(Color.white);
			Enumeration<Client> e=m_clientIndex.keys();
			while (e.hasMoreElements())
			{
				Client client=e.nextElement();
				// Hashtable enumeration order is arbitrary, but each label is placed by its own
				// index.
				g.drawString(client.m_device.getHost(),X+m_clientIndex.get(client)*DX,12); // over its own column
			}
		}

		QuadCurve2D m_curve=new QuadCurve2D.Float();
		
		void drawEvent(Graphics g,Event event)
		{
			// Boxes are 130 pixels wide, leaving a 70-pixel gap between columns for curves.
			int width=DX-70;

			//draw current entry
			g.translate(event.m_x,event.m_y);
			g.setColor(Color.lightGray);
			g.drawString(event.getTypeString(),3,12);
			g.setColor(Color.white);
			g.drawString(event.m_text,3,24);
			g.setColor(Color.darkGray);
			g.drawRect(0,0,width,DY-2);

			g.translate(-event.m_x,-event.m_y);

			//draw links
			if (event.m_linkEvent!=null)
			{
				g.setColor(Color.orange);

				int srcX=event.m_linkEvent.m_x;
				// Adding 14 puts both ends at the middle of the 28-pixel-high boxes.
				int srcY=event.m_linkEvent.m_y+14;
				int dstX=event.m_x;
				int dstY=event.m_y+14;
				int ctrlX=srcX-20;
				int ctrlY=(srcY+dstY)/2;

				// Across columns the curve leaves the right edge of the left box and enters the
				// left edge of the right one: sent at x=20 and received at x=220 gives srcX=150,
				// dstX=220, ctrlX=160. In the same column both ends stay on the left edge and the
				// control point 20 pixels left bows the curve outward.
				if (srcX<dstX)
				{
					srcX=event.m_linkEvent.m_x+width;
					dstX=event.m_x;
					ctrlX=srcX+10;
				} else
				if (srcX>dstX)
				{
					srcX=event.m_linkEvent.m_x;
					dstX=event.m_x+width;
					ctrlX=srcX-10;
				}

				m_curve.setCurve(srcX,srcY,ctrlX,ctrlY,dstX,dstY);
				
				((Graphics2D)g).draw(m_curve);
			}

		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jTabbedPane1 = new javax.swing.JTabbedPane();
		jScrollPane1 = new javax.swing.JScrollPane();
		tableRaw = new javax.swing.JTable();
		jScrollPane2 = new javax.swing.JScrollPane();
		jPanel2 = new javax.swing.JPanel();
		chkEnabked = new javax.swing.JCheckBox();
		chkFollow = new javax.swing.JCheckBox();
		btnClear = new javax.swing.JButton();

		setLayout(new java.awt.BorderLayout());

		tableRaw.setModel(new javax.swing.table.DefaultTableModel(
				new Object[][]{
					{null, null, null, null},
					{null, null, null, null},
					{null, null, null, null},
					{null, null, null, null}
				},
				new String[]{
					"Title 1", "Title 2", "Title 3", "Title 4"
				}));
		jScrollPane1.setViewportView(tableRaw);

		jTabbedPane1.addTab("Interlaced", jScrollPane1);
		jTabbedPane1.addTab("Graph View", jScrollPane2);

		add(jTabbedPane1, java.awt.BorderLayout.CENTER);

		jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		chkEnabked.setSelected(true);
		chkEnabked.setText("Enabled");
		jPanel2.add(chkEnabked);

		chkFollow.setSelected(true);
		chkFollow.setText("Follow");
		jPanel2.add(chkFollow);

		btnClear.setText("Clear");
		btnClear.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnClearActionPerformed(evt);
			}
		});
		jPanel2.add(btnClear);

		add(jPanel2, java.awt.BorderLayout.PAGE_START);
	}// </editor-fold>//GEN-END:initComponents

	private void btnClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearActionPerformed
		// Empties the list only; the viewer's client column assignments are kept.
		m_events.clear();
		m_rawTableModel.updateData();
		m_viewer.updateSize();
	}//GEN-LAST:event_btnClearActionPerformed
	// Variables declaration//GEN-BEGIN:variables
	private javax.swing.JButton btnClear;
	private javax.swing.JCheckBox chkEnabked;
	private javax.swing.JCheckBox chkFollow;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JTabbedPane jTabbedPane1;
	private javax.swing.JTable tableRaw;
	// End of variables declaration//GEN-END:variables
}
