/*
 * Runs a Swing memory profiler for a connected target. It sends request and option packets, and
 * parse decodes the target's refresh, snapshot and activity replies and hands them to child
 * panels. A Swing timer fires every three seconds and, while the monitor box is checked, asks for
 * a refresh; the decoded MemorySnapshot goes to the monitor and activity panels. Captured
 * snapshots are written to temporary files and listed in a table: selecting one row loads it into
 * the Selection tab, and selecting two loads a diff. The option controls are restored from, and
 * saved to, the main panel's properties.
 */
package debugger.memoryProfiler;

import debugger.DataInputStreamLE;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;
import debugger.PacketWriter;
import debugger.Report;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class MemoryProfilerPanel extends Module implements ActionListener {
    /**
     * Module identifier passed to the superclass together with the display title and the icon
     * resource path.
     */
    static final String ID = "MEMORYMO";

    /**
     * Each constant's ordinal is the packet id on the wire: send uses ordinal() and parse indexes
     * values() with the received id. Reordering or inserting constants therefore changes every id
     * sent and how received ids are decoded. The first five kinds are only sent and the last three
     * are only handled.
     */
    enum MessageType {
        REQUEST_REFRESH,
        REQUEST_SNAPSHOT,	
        SET_OPTIONS,
        START_ACTIVITY,
        STOP_ACTIVITY,
        REFRESH,
        SNAPSHOT,	
        ACTIVITY
    };

    /**
     * Entries for the target-device combo, with heap sizes in bytes; the combo shows them through
     * TargetDevice.toString.
     */
    static final TargetDevice[] s_targetDevices = {
        new TargetDevice("iPhone", 30*1024*1024),
        new TargetDevice("iPad", 60*1024*1024),
        new TargetDevice("PS3", 180*1024*1024)
    };
    /**
     * Labels for the CrtCheckMemory combo; sendMemoryMonitorOptions sends the selected position (0
     * to 2), not the text.
     */
    static final String[] s_CrtDbgOptions = { "Never", "Frame", "Scope Events" };
    /**
     * Choices for the allocation-overhead combo, in bytes; the combo index maps straight back into
     * this array.
     */
    static final int[] s_allocationOverheads = { 0, 8, 16, 32, 64, 128 };
    static final int DEFAULT_ALLOCATION_OVERHEAD = 32;
    /**
     * Current overhead pushed to both snapshot panels; it starts at 32 to match the combo's
     * preselected entry.
     */
    int m_allocationOverhead = DEFAULT_ALLOCATION_OVERHEAD;
    SnapshotTableModel m_snapshotTableModel = new SnapshotTableModel();
    /**
     * Snapshot descriptors in table-row order. SnapshotTableModel holds this same Vector, so a
     * table row index is also an index here.
     */
    Vector m_snapshotInfos = new Vector();
    javax.swing.Timer m_refreshTimer;
    MemorySnapshotPanel m_monitorPanel;
    MemorySnapshotPanel m_currentSnapshotPanel;
    MemoryActivityPanel m_memoryActivityPanel;
    MemoryDiffPanel	m_memoryDiffPanel;
	MemoryReport	m_memoryReport = new MemoryReport();

    public MemoryProfilerPanel(MainPanel mainPanel) 
    {
        super(mainPanel, ID, "Memory Profiler", "/memory.png");
        initComponents();
        // This replaces the placeholder model that initComponents installs, so it must come after
        // initComponents.
        tableSnapshots.setModel(m_snapshotTableModel);

        tableSnapshots.getSelectionModel().addListSelectionListener
            (new ListSelectionListener() {
                    
                public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                    // Skips intermediate events while a drag or shift-selection is still changing,
                    // so files are loaded only once the selection settles.
                    if (e.getValueIsAdjusting()) return;
                    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                    if (!lsm.isSelectionEmpty()) {	
						int selection[] = tableSnapshots.getSelectedRows();            
						// With exactly two rows, the snapshot already shown in the Selection panel
						// is the base and the other row is compared against it. For example, with
						// rows 1 and 3 selected and row 3 loaded, row 3 is the base and row 1's
						// info is passed to compare.
						if (selection.length == 2) {
							try {
								// After a diff the Selection panel is empty: the first selected row is loaded as the base.
								if (m_currentSnapshotPanel.m_snapshot.m_info != m_snapshotInfos.get(selection[0]) && m_currentSnapshotPanel.m_snapshot.m_info != m_snapshotInfos.get(selection[1]))
									m_currentSnapshotPanel.m_snapshot = MemorySnapshot.load((MemorySnapshot.Info)m_snapshotInfos.get(selection[0]));
								if (m_currentSnapshotPanel.m_snapshot.m_info == m_snapshotInfos.get(selection[0])) {
									m_memoryDiffPanel.compare(m_currentSnapshotPanel.m_snapshot, (MemorySnapshot.Info)m_snapshotInfos.get(selection[1]));
								}
								else {
									m_memoryDiffPanel.compare(m_currentSnapshotPanel.m_snapshot, (MemorySnapshot.Info)m_snapshotInfos.get(selection[0]));
								}
							}
							catch (java.io.IOException ex) {
								ex.printStackTrace();
							}
							// Once the diff is built, the Selection panel is emptied so that only
							// the diff tab shows data.
							m_currentSnapshotPanel.setSnapshot(MemorySnapshot.createEmpty());
							jTabbedPane1.setSelectedComponent(m_memoryDiffPanel);
						}
						else {
							// Selecting one row, or three or more, drops any diff and reloads the
							// Selection panel from the first selected row.
							m_memoryDiffPanel.clear();
                            updateCurrentSnapshot();
							jTabbedPane1.setSelectedComponent(m_currentSnapshotPanel);
						}
                    }
                }
            });
            
        // The panels are created before the combo boxes are filled below. Adding or selecting
        // combo items fires their action listeners, which use m_monitorPanel and
        // m_currentSnapshotPanel.
        m_monitorPanel = new MemorySnapshotPanel(mainPanel, false, true);
        jPanel2.add(m_monitorPanel, BorderLayout.CENTER);

        m_currentSnapshotPanel = new MemorySnapshotPanel(mainPanel, true, false);
        jTabbedPane1.add(m_currentSnapshotPanel, "Selection");

		m_memoryDiffPanel = new MemoryDiffPanel(mainPanel);
		jTabbedPane1.add(m_memoryDiffPanel, "Diff");

		m_memoryActivityPanel = new MemoryActivityPanel(mainPanel, this);
		jTabbedPane3.add(m_memoryActivityPanel, "Activity");
       
        for(int i = 0 ; i < s_CrtDbgOptions.length ; i++) {
            cmbCrtDebug.addItem(s_CrtDbgOptions[i]);
        }
                        
        for(int i = 0 ; i < s_targetDevices.length ; i++) {
            cmbTargetDevice.addItem(s_targetDevices[i]);
        }
        
        for(int i = 0 ; i < s_allocationOverheads.length ; i++) {
            cmbAllocationOverhead.addItem(s_allocationOverheads[i]);
			// Preselects the default overhead. This fires cmbAllocationOverheadActionPerformed,
			// which pushes the value to both panels.
			if (s_allocationOverheads[i] == DEFAULT_ALLOCATION_OVERHEAD) {
                cmbAllocationOverhead.setSelectedIndex(i);
			}
        }

        // Fires on the event thread every 3000 ms and calls actionPerformed on this panel.
        // onConnectionStateChanged stops and restarts it.
        m_refreshTimer = new javax.swing.Timer(3000, this);
        m_refreshTimer.start();	

        // Restores the saved settings with defaults of monitor on, call stacks off and the first
        // device. The options are then sent so the target matches the restored check boxes.
        chkAutoUpdate.setSelected(m_mainPanel.getProperty("memProfiler.enabled", true));
        chkRecordAllocationCallStack.setSelected(m_mainPanel.getProperty("memProfiler.recordCallStack", false));
        cmbTargetDevice.setSelectedIndex(m_mainPanel.getProperty("memProfiler.targetDevice", 0));
        m_memoryReport.loadProperties(mainPanel);                            
		sendMemoryMonitorOptions();
    }

    /**
     * Reads a little-endian element count and rejects negative values and values above the
     * packet's byte length. This bounds array allocations from a corrupt packet: a 100-byte packet
     * accepts at most 100.
     */
    private static int readCount(Packet packet, DataInputStreamLE in) throws java.io.IOException
    {
        int count = in.readIntLE();
        if (count < 0 || count > packet.m_data.length) {
            throw new IOException("Invalid element count: " + count);
        }
        return count;
    }

    public void parse(Packet packet, DataInputStreamLE in) throws java.io.IOException
    {
        MessageType[] messageTypes = MessageType.values();
        // Ids outside the enum range raise an IOException. An id naming one of the request kinds
        // passes this check and matches no case below, so it is ignored.
        if (packet.m_id < 0 || packet.m_id >= messageTypes.length) {
            throw new IOException("Invalid message id: " + packet.m_id);
        }
        switch(messageTypes[packet.m_id])
        {
        case REFRESH:
            {
                // Payload layout: allocator count, then for each allocator its name and capacity,
                // its shared contexts (name, count, used, peak) and its contexts. Each context
                // holds a shared-context index, count, used, peak and a list of child indices.
                MemorySnapshot snapshot = new MemorySnapshot();

                snapshot.m_allocators = new MemorySnapshot.Allocator[readCount(packet, in)];
                for(int allocatorIndex = 0 ; allocatorIndex < snapshot.m_allocators.length ; allocatorIndex++) {
                    MemorySnapshot.Allocator allocator = snapshot.m_allocators[allocatorIndex] = new MemorySnapshot.Allocator();
                    allocator.m_name = in.readString();
                    allocator.m_capacity = in.readIntLE();
                    allocator.m_sharedContexts = new MemorySnapshot.Context[readCount(packet, in)];
                    for(int i = 0 ; i < allocator.m_sharedContexts.length ; i++) {
                        MemorySnapshot.Context context = allocator.m_sharedContexts[i] = new MemorySnapshot.Context();	
                        context.m_name = in.readString();
                        context.m_allocationCount = in.readIntLE();
                        context.m_usedMemory = in.readIntLE();
                        context.m_peakMemory= in.readIntLE();
                    }
                    allocator.m_contexts = new MemorySnapshot.Context[readCount(packet, in)];
                    for(int i = 0 ; i < allocator.m_contexts.length ; i++) {
                        MemorySnapshot.Context context = allocator.m_contexts[i] = new MemorySnapshot.Context();
                        context.m_sharedContext = in.readIntLE();
                        // A context refers to a shared context by index and takes its name from
                        // it, so the index is checked before the array lookup.
                        if (context.m_sharedContext < 0 || context.m_sharedContext >= allocator.m_sharedContexts.length) {
                            throw new IOException("Invalid shared context index: " + context.m_sharedContext);
                        }
                        context.m_name = allocator.m_sharedContexts[context.m_sharedContext].m_name;
                        context.m_allocationCount = in.readIntLE();
                        context.m_usedMemory = in.readIntLE();
                        context.m_peakMemory= in.readIntLE();
                        context.m_childContexts = new int[readCount(packet, in)];
                        for(int k = 0 ; k < context.m_childContexts.length ; k++) {
                            context.m_childContexts[k] = in.readIntLE();	
                        }
                    }
                }			
                setMemoryMonitorRefresh(snapshot);	
            }
            break;

        case SNAPSHOT:
            {
                // The whole raw payload is stored in a temporary file that is deleted when the JVM
                // exits. Only the name is decoded now, and the path kept in info lets the snapshot
                // be loaded later when its row is selected.
                File file = File.createTempFile("memorySnapshot", ".dat");
                file.deleteOnExit();
                FileOutputStream out = new FileOutputStream(file);
                out.write(packet.m_data);
                out.close();

                MemorySnapshot.Info info = new MemorySnapshot.Info();
                // The capture time is recorded locally on receipt; the packet does not carry it.
                info.m_date = new Date();
                info.m_name = in.readString();
                info.m_fileName = file.getAbsolutePath();
                addSnapshot(info);
            }
            break;

        case ACTIVITY:
            {
                MemoryActivityPanel.Activity activity = new MemoryActivityPanel.Activity();
                activity.m_events = new MemoryActivityPanel.ActivityEvent[readCount(packet, in)];

	            for(int i = 0 ; i < activity.m_events.length ; i++) {
                    MemoryActivityPanel.ActivityEvent event = activity.m_events[i] = new MemoryActivityPanel.ActivityEvent();
	            	// The event's position in the packet is stored as its index.
	            	event.m_index = i;
	            	event.m_allocation = in.readBoolean();
	            	event.m_address = in.readIntLE();
	            	event.m_allocatorID = in.readIntLE();
	            	event.m_context = in.readIntLE();
	            	event.m_size = in.readIntLE();
	            	event.m_fileName = in.readString();
	            	event.m_line = in.readIntLE();
	            	event.m_timestamp = in.readLongLE();
	            	// The call-stack length goes through readCount like every other count in the
	            	// packet.
	            	event.m_callStack = new int[readCount(packet, in)];
	            	for(int k = 0 ; k < event.m_callStack.length ; k++) {
	            		event.m_callStack[k] = in.readIntLE();
	            	}
	            }
	            m_memoryActivityPanel.setActivity(activity);
            }
            break;
        }
    }

	public JPanel getReportPanel() {
		return m_memoryReport;
	}

	public void generateReport(Report report) throws java.io.IOException {
		m_memoryReport.generate(report, this);	
	}
    
    public MemoryActivityPanel getActivityPanel() {
        return m_memoryActivityPanel;	
    }

    public void saveProperties(Properties props) {
        props.setProperty("memProfiler.enabled", "" + chkAutoUpdate.isSelected());	
        props.setProperty("memProfiler.recordCallStack", "" + chkRecordAllocationCallStack.isSelected());
        props.setProperty("memProfiler.targetDevice", "" + cmbTargetDevice.getSelectedIndex());
        m_memoryReport.saveProperties(props);                            
    }

    /**
     * On connect the timer restarts and the current options are sent again, so a freshly connected
     * target uses the settings shown. On disconnect the timer stops and the controls that send
     * packets are disabled.
     */
    public void onConnectionStateChanged(boolean connected)
    {
        if (connected) {
            m_refreshTimer.start();
            sendMemoryMonitorOptions();
        } 
        else {
            m_refreshTimer.stop();	
        }
        chkAutoUpdate.setEnabled(connected);
        chkRecordAllocationCallStack.setEnabled(connected);
        chkDownloadAllocations.setEnabled(connected);
        chkDownloadCallStacks.setEnabled(connected);
        m_memoryActivityPanel.onConnectionStateChanged(connected);	
        btnCapture.setEnabled(connected);	
    }

    public void startMemoryMonitorActivity() {
        send(new PacketWriter(MessageType.START_ACTIVITY.ordinal()));	
    }	

    public void stopMemoryMonitorActivity() {
        send(new PacketWriter(MessageType.STOP_ACTIVITY.ordinal()));	
    }	

    protected void requestMemoryMonitorRefresh() {
        send(new PacketWriter(MessageType.REQUEST_REFRESH.ordinal()));	
    }

    /**
     * Sends three 32-bit flags, each 1 or 0, in the order allocations, call stacks, leaks only.
     */
    protected void requestMemoryMonitorSnapshot(boolean allocations, boolean callStack, boolean leaksOnly) {
        try {
            PacketWriter pw = new PacketWriter(MessageType.REQUEST_SNAPSHOT.ordinal());
            pw.writeIntLE(allocations ? 1 : 0);
            pw.writeIntLE(callStack ? 1 : 0);
            pw.writeIntLE(leaksOnly ? 1 : 0);
            send(pw);	
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the call-stack flag as 1 or 0, followed by the CrtCheckMemory combo index. It runs on
     * startup, on each connect and whenever either control changes.
     */
    protected void sendMemoryMonitorOptions() {
        try {
            PacketWriter pw = new PacketWriter(MessageType.SET_OPTIONS.ordinal());
            pw.writeIntLE(chkRecordAllocationCallStack.isSelected() ? 1 : 0);
            pw.writeIntLE(cmbCrtDebug.getSelectedIndex());
            send(pw);	
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    public void addSnapshot(MemorySnapshot.Info info)
    {
        m_snapshotInfos.add(info);
        // m_snapshotInfos is the same Vector the model already holds, so this call mainly fires
        // the table's data-changed event.
        m_snapshotTableModel.updateData(m_snapshotInfos);
    }

    public void setMemoryMonitorRefresh(MemorySnapshot snapshot)
    {
        m_monitorPanel.setSnapshot(snapshot);
        m_memoryActivityPanel.setMonitorSnapshot(snapshot);	
    }

    /**
     * Symbols are routed to whichever view is visible. The Activity tab wins when it is selected
     * in the outer tabs; otherwise the Selection panel gets them if its inner tab is selected, and
     * the diff panel if not.
     */
    public void setCallStackSymbols(String[] functionNames, String[] fileNames, int[] lines, String tag)
    {
        if (jTabbedPane3.getSelectedComponent() == m_memoryActivityPanel) {
            m_memoryActivityPanel.m_activityCallStackTableModel.updateData(functionNames, fileNames, lines);
        } else if (jTabbedPane1.getSelectedComponent() == m_currentSnapshotPanel) {
            m_currentSnapshotPanel.setCallStackSymbols(functionNames, fileNames, lines);
        } else {
            m_memoryDiffPanel.setCallStackSymbols(functionNames, fileNames, lines);
        }
    }

    /**
     * Timer callback. When the monitor box is unchecked the tick does nothing, but the timer keeps
     * running.
     */
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        if (chkAutoUpdate.isSelected()) {
            requestMemoryMonitorRefresh();
        }
    }
            
    static class TargetDevice
    {
        String m_name;
        int m_heap;

        TargetDevice(String name, int heap) {
            m_name = name;
            m_heap = heap;
        }

        public String toString() {
            // Shows the heap in whole megabytes using integer division; for example 60*1024*1024
            // becomes "[60 MB]".
            return m_name + " [" + (m_heap/(1024*1024)) + " MB]";
        }

    }

    class SnapshotTableModel extends AbstractTableModel {
        String[] m_columnNames = { "Date", "Name" };

        /**
         * Replaced by updateData with the panel's own Vector, after which both refer to the same
         * list.
         */
        Vector m_snapshotInfos = new Vector();

        public void updateData(Vector snapshotInfos){
            m_snapshotInfos = snapshotInfos;
            fireTableDataChanged();
        }

        public String getColumnName(int col) {
            return m_columnNames[col].toString();
        }
        
        public int getRowCount() {
            return m_snapshotInfos.size();
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }
        
        public Object getValueAt(int row, int col) 
        {
            MemorySnapshot.Info info = (MemorySnapshot.Info)m_snapshotInfos.get(row);
            if (col == 0)
                return "" + info.m_date;
            else if (col == 1)
                return info.m_name;
            else
                return "";
        }
        
        public boolean isCellEditable(int row, int col) { 
            return false;
        }
        
    }

    private void updateCurrentSnapshot() {
        // The panel is emptied and a collection is requested before loading, so the previous
        // snapshot's memory can be reclaimed before a new one is read. With no row selected the
        // panel stays empty.
        m_currentSnapshotPanel.setSnapshot(MemorySnapshot.createEmpty());
        System.gc();
        if (tableSnapshots.getSelectedRow() >= 0) {
            try {
                MemorySnapshot snapshot = MemorySnapshot.load((MemorySnapshot.Info)m_snapshotInfos.get(tableSnapshots.getSelectedRow()));
                m_currentSnapshotPanel.setSnapshot(snapshot);
            } catch (java.io.IOException e) {
                e.printStackTrace();	
            }
        }
    }

	private void initComponents() {
        jPanel1 = new JPanel();
        chkAutoUpdate = new JCheckBox();
        chkRecordAllocationCallStack = new JCheckBox();
        jLabel1 = new JLabel();
        cmbCrtDebug = new JComboBox();
        jLabel3 = new JLabel();
        cmbTargetDevice = new JComboBox();
        jLabel2 = new JLabel();
        cmbAllocationOverhead = new JComboBox();
        jTabbedPane3 = new JTabbedPane();
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        jSplitPane2 = new JSplitPane();
        jPanel8 = new JPanel();
        jPanel9 = new JPanel();
        btnCapture = new JButton();
        btnClearSnapshots = new JButton();
        chkDownloadAllocations = new JCheckBox();
        chkDownloadCallStacks = new JCheckBox();
        chkDownloadLeaksOnly = new JCheckBox();
        jScrollPane1 = new JScrollPane();
        tableSnapshots = new JTable();
        jTabbedPane1 = new JTabbedPane();

        setLayout(new BorderLayout());

        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        chkAutoUpdate.setSelected(true);
        chkAutoUpdate.setText("Monitor Enabled");
        chkAutoUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkAutoUpdateActionPerformed(evt);
            }
        });
        jPanel1.add(chkAutoUpdate);

        chkRecordAllocationCallStack.setText("Record Allocation Call Stack");
        chkRecordAllocationCallStack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkRecordAllocationCallStackActionPerformed(evt);
            }
        });
        jPanel1.add(chkRecordAllocationCallStack);

        jLabel1.setText("CrtCheckMemory:");
        jPanel1.add(jLabel1);

        cmbCrtDebug.setToolTipText("Frequency call of _CrtCheckMemory(); on WIN32");
        cmbCrtDebug.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbCrtDebugActionPerformed(evt);
            }
        });
        jPanel1.add(cmbCrtDebug);

        jLabel3.setText("Target Device:");
        jPanel1.add(jLabel3);

        cmbTargetDevice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbTargetDeviceActionPerformed(evt);
            }
        });
        jPanel1.add(cmbTargetDevice);

        jLabel2.setText("Allocation Overhead");
        jPanel1.add(jLabel2);

        cmbAllocationOverhead.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbAllocationOverheadActionPerformed(evt);
            }
        });
        jPanel1.add(cmbAllocationOverhead);

        add(jPanel1, BorderLayout.PAGE_START);

        jPanel2.setLayout(new BorderLayout());
        jTabbedPane3.addTab("Monitor", jPanel2);

        jPanel4.setLayout(new BorderLayout());

        jPanel5.setLayout(new FlowLayout(FlowLayout.LEFT));
        jPanel4.add(jPanel5, BorderLayout.PAGE_START);

        jSplitPane2.setDividerLocation(150);

        jPanel8.setLayout(new BorderLayout());

        jPanel9.setPreferredSize(new Dimension(347, 160));
        // jPanel9 uses absolute positioning, so each child below needs its own setBounds call to
        // appear.
        jPanel9.setLayout(null);

        btnCapture.setText("Capture");
        btnCapture.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCaptureActionPerformed(evt);
            }
        });
        jPanel9.add(btnCapture);
        btnCapture.setBounds(10, 10, 71, 23);

        btnClearSnapshots.setText("Clear");
        btnClearSnapshots.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearSnapshotsActionPerformed(evt);
            }
        });
        jPanel9.add(btnClearSnapshots);
        btnClearSnapshots.setBounds(10, 40, 70, 23);

        chkDownloadAllocations.setSelected(true);
        chkDownloadAllocations.setText("Get Allocations");
        jPanel9.add(chkDownloadAllocations);
        chkDownloadAllocations.setBounds(10, 100, 97, 23);

        chkDownloadCallStacks.setText("Get Call Stacks");
        jPanel9.add(chkDownloadCallStacks);
        chkDownloadCallStacks.setBounds(10, 120, 97, 23);

        chkDownloadLeaksOnly.setText("Leaks Only");
        jPanel9.add(chkDownloadLeaksOnly);
        chkDownloadLeaksOnly.setBounds(10, 80, 77, 23);

        jPanel8.add(jPanel9, BorderLayout.PAGE_START);

        // This four-column model is only in place until the constructor sets m_snapshotTableModel.
        tableSnapshots.setModel(new javax.swing.table.DefaultTableModel(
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
        jScrollPane1.setViewportView(tableSnapshots);

        jPanel8.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane2.setLeftComponent(jPanel8);

        jSplitPane2.setRightComponent(jTabbedPane1);

        jPanel4.add(jSplitPane2, BorderLayout.CENTER);

        jTabbedPane3.addTab("Snapshots", jPanel4);

        add(jTabbedPane3, BorderLayout.CENTER);
    }

    private void btnCaptureActionPerformed(ActionEvent evt) {
        // The three check boxes are passed in the same order that requestMemoryMonitorSnapshot
        // writes them.
        requestMemoryMonitorSnapshot(chkDownloadAllocations.isSelected(), chkDownloadCallStacks.isSelected(), chkDownloadLeaksOnly.isSelected());	
    }

    private void chkAutoUpdateActionPerformed(ActionEvent evt) {
    }

    private void btnClearSnapshotsActionPerformed(ActionEvent evt) {
        // Dropping the descriptors leaves the temporary files on disk until JVM exit.
        // updateCurrentSnapshot then empties the Selection panel, since no row remains.
        m_snapshotInfos.clear();	
        m_snapshotTableModel.updateData(m_snapshotInfos);	
        updateCurrentSnapshot();
    }

    private void chkRecordAllocationCallStackActionPerformed(ActionEvent evt) {
        sendMemoryMonitorOptions();	
    }

    private void cmbTargetDeviceActionPerformed(ActionEvent evt) {
        // The combo holds TargetDevice objects, so the cast is needed to reach the heap size that
        // both snapshot panels use.
        TargetDevice targetDevice = (TargetDevice)cmbTargetDevice.getSelectedItem();	
        m_monitorPanel.setTargetDevice(targetDevice);
        m_currentSnapshotPanel.setTargetDevice(targetDevice);
    }

    private void cmbCrtDebugActionPerformed(ActionEvent evt) {
        sendMemoryMonitorOptions();
    }

    private void cmbAllocationOverheadActionPerformed(ActionEvent evt) {
        // The combo items were added in array order, so the index maps directly to the value; for
        // example index 3 gives 32.
        m_allocationOverhead = s_allocationOverheads[cmbAllocationOverhead.getSelectedIndex()];
        m_monitorPanel.setAllocationOverhead(m_allocationOverhead);
        m_currentSnapshotPanel.setAllocationOverhead(m_allocationOverhead);
    }

    /**
     * Components created in initComponents. The constructor relies on them existing before it adds
     * listeners and panels.
     */
    private JButton btnCapture;
    private JButton btnClearSnapshots;
    private JCheckBox chkAutoUpdate;
    private JCheckBox chkDownloadAllocations;
    private JCheckBox chkDownloadCallStacks;
    private JCheckBox chkDownloadLeaksOnly;
    private JCheckBox chkRecordAllocationCallStack;
    private JComboBox cmbAllocationOverhead;
    private JComboBox cmbCrtDebug;
    private JComboBox cmbTargetDevice;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JScrollPane jScrollPane1;
    private JSplitPane jSplitPane2;
    private JTabbedPane jTabbedPane1;
    private JTabbedPane jTabbedPane3;
    private JTable tableSnapshots;
}
