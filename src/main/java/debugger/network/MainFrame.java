/*
 * Top-level window listing connected clients and holding the shared EventPanel in a tab. Find
 * Devices shows a finder window whose connectDevice creates one Client per new host and adds it to
 * m_clients; a Client's disconnect calls back onClientDisconnected to remove it. m_clients is the
 * one list read by the client table and changed by both paths, and each change is followed by a
 * table refresh.
 */
package debugger.network;

import debugger.DeviceFinderFrame;
import debugger.DeviceInfos;

import java.io.IOException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MainFrame extends javax.swing.JFrame
{
	CustomDeviceFinderFrame m_finderFrame;

	Vector m_clients=new Vector();
	ClientTableModel m_clientTableModel=new ClientTableModel();

	EventPanel m_eventPanel=new EventPanel();

	public MainFrame() throws IOException
	{
		initComponents();

		// Set after initComponents, whose pack() would otherwise decide the size.
		setSize(1200,900);

		// Created once; it is hidden rather than disposed on close, so Find Devices shows the same
		// window again.
		m_finderFrame=new CustomDeviceFinderFrame();

		// Replaces the placeholder model built in initComponents.
		tableClients.setModel(m_clientTableModel);

		// Added after the Clients tab, so it appears second.
		jTabbedPane1.add(m_eventPanel,"Events");
	}

	/** Option: -interface address, as for debugger.Main. */
	public static void main(String[] args) throws Exception
	{
		// i+1<length ignores a trailing -interface with no value; each pair found is passed on, so
		// a later one is applied after an earlier one.
		for (int i=0;i+1<args.length;i++)
			if (args[i].equalsIgnoreCase("-interface")) debugger.DeviceFinder.selectNetworkInterface(args[i+1]);
		new MainFrame().setVisible(true);
	}

	MainFrame getMainFrame()
	{
		return this;
	}

	void onClientDisconnected(Client client)
	{
		// Client does not override equals, so this removes that exact object.
		m_clients.remove(client);

		m_clientTableModel.updateData();
	}

	class CustomDeviceFinderFrame extends DeviceFinderFrame
	{
		CustomDeviceFinderFrame()
		{
			setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		}

		protected void connectDevice(DeviceInfos device)
		{
			//skip if this client already exists
			for (int i=0;i<m_clients.size();i++)
			{
				Client client=(Client)m_clients.get(i);
				// Only hosts are compared, so the same host on a different port is still treated
				// as already connected.
				if (client.m_device.getHost().equals(device.getHost())) 
					return;
			}

			try
			{
				// If the Client constructor throws, nothing is added and the trace is printed.
				Client client=new Client(getMainFrame(),device);
				m_clients.add(client);

				m_clientTableModel.updateData();
			}catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	class ClientTableModel extends AbstractTableModel
	{
		/**
		 * A single Host column; getValueAt returns an empty string for any other column.
		 */
		String[] columnNames={"Host",};

		public void updateData()
		{
			fireTableDataChanged();
		}

		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		public int getRowCount()
		{
			return m_clients.size();
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		public Object getValueAt(int row, int col)
		{
			try
			{
				// Any exception, such as a row index out of range, yields an empty cell.
				Client client=(Client)m_clients.get(row);

				if (col==0) return client.m_device.getHost();
				return "";
			} catch (Exception e)
			{
				return "";
			}
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel2 = new javax.swing.JPanel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tableClients = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        btnFindDevices = new javax.swing.JButton();

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        // Closing this window ends the application, unlike the finder window.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("GLF Network Debugger");

        jPanel3.setLayout(new java.awt.BorderLayout());

        tableClients.setModel(new javax.swing.table.DefaultTableModel(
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
        jScrollPane1.setViewportView(tableClients);

        jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jTabbedPane1.addTab("Clients", jPanel3);

        getContentPane().add(jTabbedPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        btnFindDevices.setText("Find Devices...");
        btnFindDevices.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFindDevicesActionPerformed(evt);
            }
        });
        jPanel1.add(btnFindDevices);

        getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_START);

        pack();
    }// </editor-fold>//GEN-END:initComponents

	private void btnFindDevicesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnFindDevicesActionPerformed
		// Shows the same finder window each time.
		m_finderFrame.setVisible(true);
	}//GEN-LAST:event_btnFindDevicesActionPerformed

	// Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btnFindDevices;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTable tableClients;
    // End of variables declaration//GEN-END:variables
}
