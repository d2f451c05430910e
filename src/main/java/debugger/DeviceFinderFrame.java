/*
 * Shows a window listing debug-target devices and starts an external debugger process for the one
 * the user picks. Devices arrive two ways: DeviceFinder reports datagrams through
 * receivedDatagram, and a proxy connection delivers raw device records through
 * receivedProxyDevice. Both only append to m_foundDevices under its lock. A half-second Swing
 * timer drains that list into the table model, dropping hosts already shown and sorting rows by
 * host. A double-click or the connect dialog turns a device into a command line run with
 * Runtime.exec. Proxy host, saved hosts and port range are loaded from a properties file at start
 * and saved on close and whenever the window loses focus.
 */
package debugger;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import proxy.Finder;

/**
 * Acts as the DatagramHandler for its own DeviceFinder, so discovery results come back into this
 * frame rather than to a separate listener.
 */
public class DeviceFinderFrame extends javax.swing.JFrame implements DatagramHandler
{
    /**
     * Initial value 7940 matches the default lower port in txtPortMin.
     */
    int m_port = 7940;

    /**
     * Created in the constructor with this frame as its handler; findDevices asks it to start a
     * new search.
     */
    DeviceFinder m_deviceFinder;
    /**
     * Backs tableDevices; its row list and m_devices must be changed together so each host appears
     * at most once.
     */
    DeviceInfosTableModel m_deviceInfosTableModel = new DeviceInfosTableModel();
    /**
     * Inbox for devices reported since the last refresh; also the lock guarding
     * m_proxyFinderConnection and the timer's table update.
     */
    Vector m_foundDevices = new Vector(); // accessed by multiple threads
    /**
     * Maps m_host to the DeviceInfos already in the table; refreshDeviceList checks it to skip
     * repeat replies from the same host.
     */
    Hashtable m_devices = new Hashtable();
    /**
     * Null until ConnectProxyTask opens a socket, and reset to null by the update timer once the
     * connection is no longer alive.
     */
    Finder.DebuggerConnection m_proxyFinderConnection;

    /**
     * Relative path, so it resolves against the process working directory, not the jar location.
     */
    static final String MPREFS_PATH = "../../../glf_config/debugger_mfprefs.txt";

    /** Creates new form DeviceFinderFrame */
    public DeviceFinderFrame()
    {
        // Must run first: every later step reads or sets the widgets it creates.
        initComponents();

        setSize( 800, 300);
        setIconImage(new ImageIcon(this.getClass().getResource("/icon.png")).getImage());

        // Replaces the placeholder four-column model set inside initComponents.
        tableDevices.setModel( m_deviceInfosTableModel);

        tableDevices.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mousePressed(java.awt.event.MouseEvent e)
            {
                // Only double-clicks connect; a single click just selects the row.
                if ( e.getClickCount() >= 2)
                {
                    // rowAtPoint gives -1 when the click lands below the last row, which the next
                    // check ignores.
                    int index = tableDevices.rowAtPoint( e.getPoint());
                    if ( index >= 0)
                    {
                        connect(getDevice(index));
                    }
                }
            }
        });

        // Passing this wires discovery replies to receivedDatagram.
        m_deviceFinder = new DeviceFinder(this);

        // Runs before connectProxy so a proxy host stored in the preferences file is used for the
        // first connection attempt.
        loadProperties();

        connectProxy();

        // every 0.5 seconds refresh the device list
        javax.swing.Timer timerUpdate = new javax.swing.Timer
        (
            500, new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The Swing timer runs on the event thread; holding the lock keeps discovery
                    // threads and ConnectProxyTask from changing the inbox or the proxy field
                    // mid-update.
                    synchronized( m_foundDevices)
                    {
                        // With no selection it falls back to row 0, so after a refresh the first
                        // row becomes selected as soon as the table has any row.
                        int selection = tableDevices.getSelectedRow()!=-1?tableDevices.getSelectedRow():0;

                        refreshDeviceList();

                        // Re-applies the old index after sorting; if rows moved, the same
                        // position, not the same device, is selected.
                        if ( selection >= 0 && selection < m_deviceInfosTableModel.m_data.size())
                        {
                            tableDevices.getSelectionModel().setSelectionInterval( selection, selection);
                        }
                        // A dead connection is closed and cleared so the status reads Unconnected
                        // and a later Enter or focus loss in txtProxy can open a new one.
                        if ( m_proxyFinderConnection != null && m_proxyFinderConnection.isAlive() == false)
                        {
                            m_proxyFinderConnection.close();
                            m_proxyFinderConnection = null;
                        }
                        lblProxyStatus.setText( m_proxyFinderConnection != null?"Connected":"Unconnected");
                    }
                }
            }
        );
        timerUpdate.start();

        // every 8 seconds, refresh the device finder list
        javax.swing.Timer timerAutoRefresh = new javax.swing.Timer
        (
            1000 * 8, new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The checkbox starts unselected, so the periodic search only runs after the
                    // user ticks it.
                    if ( chkAutoRefresh.isSelected())
                    {
                        findDevices();
                    }
                }
            }
        );
        timerAutoRefresh.start();

        // Starts the first search right away instead of waiting for a timer tick.
        findDevices();
    }

    /**
     * Lets inner classes such as ConnectProxyTask pass the outer frame, since this inside them
     * refers to the inner object.
     */
    DeviceFinderFrame getFrame()
    {
        return this;
    }

    /**
     * Launches a debugger for the device, then drops any pending replies and redraws; failures are
     * only printed.
     */
    private void connect( DeviceInfos device)
    {
        try
        {
            // connect
            connectDevice( device);

            // update the device list
            synchronized( m_foundDevices)
            {
                m_foundDevices.clear();
                refreshDeviceList();
            }
        }
        catch ( Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Forwards address, port as text and the device's proxy address; launchDebugger skips the
     * proxy option when that address is null.
     */
    protected void connectDevice( DeviceInfos device)
    {
        launchDebugger( device.m_address, "" + device.m_port, device.getProxyAddress());
    }

    /**
     * Index is a model row; rows are sorted by host, so it matches the table row only while the
     * table itself is not resorted.
     */
    protected DeviceInfos getDevice( int index) { return (DeviceInfos)m_deviceInfosTableModel.m_data.get( index); }

    /**
     * Returns null when no row is selected.
     */
    protected DeviceInfos getSelectedDevice()
    {
        int index = tableDevices.getSelectedRow();
        if ( index >= 0) return getDevice( index);
        return null;
    }

    /**
     * Clears both the shown rows and the host map, so devices that stop answering vanish; rows
     * reappear only as new replies are drained by the update timer.
     */
    private void findDevices()
    {
        m_devices.clear();
        m_deviceInfosTableModel.m_data.clear();
        m_deviceInfosTableModel.updateData();
        // Replies come back later through receivedDatagram, not as a return value.
        m_deviceFinder.findDevices();

        try
        {
            // Without a live proxy connection only the local search runs; a send failure is
            // printed and the local search still stands.
            if ( m_proxyFinderConnection != null) m_proxyFinderConnection.requestDevices();
        }
        catch ( IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Moves each pending device into the model unless its host is already listed; later duplicates
     * of a host are dropped, so the first reply wins.
     */
    private void refreshDeviceList()
    {
        synchronized( m_foundDevices)
        {
            for ( int i = 0; i < m_foundDevices.size(); ++i)
            {
                DeviceInfos device = (DeviceInfos)m_foundDevices.get(i);
                if ( m_devices.containsKey( device.m_host) == false) // add to list and table
                {
                    m_deviceInfosTableModel.m_data.add( device);
                    m_devices.put( device.m_host, device);
                }
            }
            // Emptying the inbox here means each reply is examined once.
            m_foundDevices.clear();
        }

        // Sorts by host and notifies the table, outside the lock since only model data is touched.
        m_deviceInfosTableModel.updateData();
        tableDevices.repaint();
    }

    // called by multiple threads, so we synchronize on m_foundDevices

    public void receivedDatagram( java.net.DatagramPacket datagram)
    {
        // getHostName may perform a reverse DNS lookup on the calling thread.
        System.out.println("receivedDatagram from " + datagram.getAddress().getHostName());
        synchronized( m_foundDevices)
        {
            // Only queued here; the table changes on the next update timer tick.
            m_foundDevices.add( new DeviceInfos( datagram));
        }
    }

    public void receivedProxyDevice( byte[] data)
    {
        System.out.println("receivedDatagram from proxy");
        synchronized( m_foundDevices)
        {
            // The current proxy connection is stored with the device so the Proxy column can show
            // which proxy reported it.
            m_foundDevices.add( new DeviceInfos( data, m_proxyFinderConnection));
        }
    }

    /**
     * Declines every socket offered through the DatagramHandler interface.
     */
    public boolean acceptConnection( java.net.Socket socket)
    {
        return false;
    }

    private void connectProxy()
    {
        // connect to the glf proxy if configured
        String host = txtProxy.getText();
        // Does nothing for an empty host field or while a connection is already held, so Enter
        // followed by focus loss usually starts only one attempt.
        if ( host.length() > 0 && m_proxyFinderConnection == null)
        {
            // Opening the socket can block, so it runs on its own thread instead of the event
            // thread.
            new Thread( new ConnectProxyTask(host)).start();
        }
    }

    // connects to the proxy the port is 7930

    class ConnectProxyTask implements Runnable
    {
        /**
         * Host text captured when the task was created; later edits to txtProxy do not affect this
         * attempt.
         */
        String m_host;
        ConnectProxyTask( String host) { m_host = host; }
        public void run()
        {
            try
            {
                // The field is only set once the socket is open; if opening fails, it stays null
                // and the status shows "Unconnected". It is set under the lock the timer reads it
                // under; a connection an earlier task (Enter, then focus lost) already set is kept.
                Finder.DebuggerConnection connection = new Finder.DebuggerConnection( getFrame(), new java.net.Socket( m_host, proxy.Main.FINDER_PORT));
                synchronized( m_foundDevices)
                {
                    if ( m_proxyFinderConnection == null) m_proxyFinderConnection = connection;
                    else connection.close();
                }
            }
            catch ( IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the base command without connection arguments; callers append -connect, -proxy or
     * -loadstate.
     */
    static String getDebuggerExe()
    {
        String exe;

        // Windows goes through cmd start so the debugger runs detached; other systems run the
        // debugger jar with a 256 MB heap limit.
        if ( System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0)
        {
            exe = "cmd.exe /c start glfDebugger.exe";
        }
        else
        {
            // Adds -interface with DeviceFinder's chosen local address when one is set, else
            // nothing, leaving a trailing space that exec's whitespace splitting ignores.
            String networkInterface = ( ( DeviceFinder.s_networkInterfaceAddress != null)?" -interface " + DeviceFinder.s_networkInterfaceAddress.getHostAddress():"");
            exe = "java -Xmx256M -cp ./dist/glfDebugger.jar debugger.Main " + networkInterface;

            System.out.println(exe);
        }

        return exe;
    }

    private static boolean isPlainArgument( String value)
    {
        // The leading '-' check stops a value from being read as an extra option of the debugger
        // command.
        if ( value == null || value.length() == 0 || value.charAt(0) == '-') return false;
        for ( int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            if ( !Character.isLetterOrDigit(c) && ".-_:[]%".indexOf(c) < 0) return false;
        }
        return true;
    }

    /**
     * Command text is split on whitespace by exec, so each value must be one token; the
     * plain-argument check guarantees that.
     */
    private void launchDebugger( String host, String port, String proxy)
    {
        try
        {
            // Proxy is optional, so only a non-null proxy is checked; a failed check prints the
            // values and launches nothing.
            if ( !isPlainArgument( host) || !isPlainArgument( port) || ( proxy != null && !isPlainArgument( proxy)))
            {
                System.out.println("invalid connection parameters: " + host + " " + port + ( proxy != null?" " + proxy:""));
                return;
            }

            String cmd = getDebuggerExe();
            cmd += ( proxy != null?" -proxy " + proxy:"") + " -connect " + host + " " + port;

            // The process is started and not waited on; its output is not read here.
            Runtime.getRuntime().exec( cmd);
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the proxy field, host combo and port range from the preferences file; absent keys keep
     * the current field text.
     */
    private void loadProperties()
    {
        try ( java.io.FileInputStream in = new java.io.FileInputStream( MPREFS_PATH))
        {
            java.util.Properties props = new java.util.Properties();

            props.load(in);

            txtProxy.setText( props.getProperty("proxyHost", txtProxy.getText()));

            for ( int i = 0; i < 10; ++i)
            {
                String txtHost = props.getProperty("connectDeviceHost" + i, "127.0.0.1");
                cmbHost.addItem(txtHost);
            }

            txtPortMin.setText( props.getProperty("connectDevicePort",txtPortMin.getText()));
            txtPortMax.setText( props.getProperty("connectDevicePortMax",txtPortMax.getText()));
        }
        catch ( java.io.IOException e)
        {
            // no preferences file yet
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the preferences file with the current fields; called on window close and on every
     * focus loss.
     */
    private void saveProperties()
    {
        try ( java.io.FileOutputStream out = new java.io.FileOutputStream(MPREFS_PATH))
        {
            java.util.Properties props = new java.util.Properties();

            props.setProperty( "proxyHost", txtProxy.getText());

            // Writes every combo entry, which can exceed ten after edits, but loadProperties reads
            // back only keys 0 to 9.
            for ( int i = 0; i < cmbHost.getItemCount(); ++i)
            {
                props.setProperty("connectDeviceHost" + i, cmbHost.getItemAt(i).toString());
            }

            props.setProperty("connectDevicePort", txtPortMin.getText());
            props.setProperty("connectDevicePortMax", txtPortMax.getText());

            props.store(out, "MainFrame Preferences");
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
    }

    // start of generated code \________________________________________________

    private void initComponents()//GEN-BEGIN:initComponents
    {
        // Components are placed with null layouts and fixed setBounds rectangles, so resizing does
        // not reflow them.
        dialogConnect = new javax.swing.JDialog();
        jLabel1 = new javax.swing.JLabel();
        txtPortMax = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        btnConnect = new javax.swing.JButton();
        txtPortMin = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        cmbHost = new javax.swing.JComboBox();
        jPanel2 = new javax.swing.JPanel();
        btnConnectDevice = new javax.swing.JButton();
        btnLoadState = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        txtProxy = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        lblProxyStatus = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        chkAutoRefresh = new javax.swing.JCheckBox();
        jButton1 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        tableDevices = new javax.swing.JTable();

        dialogConnect.setTitle("Connect Device...");
        dialogConnect.setMinimumSize(new java.awt.Dimension(300, 140));
        // Modal, so showing it from btnConnectDeviceActionPerformed blocks until btnConnect hides
        // it.
        dialogConnect.setModal(true);
        dialogConnect.setResizable(false);
        dialogConnect.getContentPane().setLayout(null);

        jLabel1.setText("Port:");
        dialogConnect.getContentPane().add(jLabel1);
        jLabel1.setBounds(10, 40, 50, 14);

        txtPortMax.setText("7950");
        dialogConnect.getContentPane().add(txtPortMax);
        txtPortMax.setBounds(130, 40, 50, 20);

        jLabel2.setText("Host:");
        dialogConnect.getContentPane().add(jLabel2);
        jLabel2.setBounds(10, 10, 50, 14);

        btnConnect.setText("Connect");
        btnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });

        dialogConnect.getContentPane().add(btnConnect);
        btnConnect.setBounds(60, 70, 73, 23);

        txtPortMin.setText("7940");
        dialogConnect.getContentPane().add(txtPortMin);
        txtPortMin.setBounds(60, 40, 50, 20);

        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel5.setText("-");
        dialogConnect.getContentPane().add(jLabel5);
        jLabel5.setBounds(110, 40, 20, 14);

        cmbHost.setEditable(true);
        cmbHost.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbHostActionPerformed(evt);
            }
        });

        dialogConnect.getContentPane().add(cmbHost);
        cmbHost.setBounds(60, 10, 170, 20);

        // Window listeners run before the default close action, so formWindowClosing saves
        // preferences before the JVM exits.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Device Finder - GLF Debugger");
        addWindowFocusListener(new java.awt.event.WindowFocusListener() {
            public void windowGainedFocus(java.awt.event.WindowEvent evt) {
            }
            public void windowLostFocus(java.awt.event.WindowEvent evt) {
                formWindowLostFocus(evt);
            }
        });
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel2.setPreferredSize(new java.awt.Dimension(100, 110));
        jPanel2.setLayout(null);

        btnConnectDevice.setText("Connect Device...");
        btnConnectDevice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConnectDeviceActionPerformed(evt);
            }
        });

        jPanel2.add(btnConnectDevice);
        btnConnectDevice.setBounds(10, 40, 120, 23);

        btnLoadState.setText("Load State...");
        btnLoadState.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadStateActionPerformed(evt);
            }
        });

        jPanel2.add(btnLoadState);
        btnLoadState.setBounds(10, 70, 120, 23);

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Proxy"));
        jPanel3.setPreferredSize(new java.awt.Dimension(150, 100));
        jPanel3.setLayout(null);

        jLabel3.setText("Status:");
        jPanel3.add(jLabel3);
        jLabel3.setBounds(20, 50, 40, 14);

        // Placeholder host; loadProperties replaces it when the file has proxyHost.
        txtProxy.setText("relayhost.example");
        txtProxy.setPreferredSize(new java.awt.Dimension(100, 20));
        txtProxy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtProxyActionPerformed(evt);
            }
        });
        txtProxy.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                txtProxyFocusLost(evt);
            }
        });

        jPanel3.add(txtProxy);
        txtProxy.setBounds(70, 20, 100, 20);

        jLabel4.setText("Host:");
        jPanel3.add(jLabel4);
        jLabel4.setBounds(20, 20, 40, 14);

        lblProxyStatus.setText(" ");
        jPanel3.add(lblProxyStatus);
        lblProxyStatus.setBounds(70, 50, 90, 14);

        jPanel2.add(jPanel3);
        jPanel3.setBounds(340, 0, 200, 100);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));
        jPanel1.setLayout(null);

        chkAutoRefresh.setText("Auto Refresh");
        jPanel1.add(chkAutoRefresh);
        chkAutoRefresh.setBounds(10, 20, 120, 23);

        jPanel2.add(jPanel1);
        jPanel1.setBounds(140, 0, 190, 100);

        jButton1.setText("Refresh Now");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel2.add(jButton1);
        jButton1.setBounds(10, 10, 120, 23);

        getContentPane().add(jPanel2, java.awt.BorderLayout.PAGE_START);

        // Temporary model; the constructor swaps in m_deviceInfosTableModel right after
        // initComponents.
        tableDevices.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        )
    );
    jScrollPane1.setViewportView(tableDevices);

    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

    pack();
    }//GEN-END:initComponents

    /**
     * Starts a debugger that loads a saved state file instead of connecting to a device.
     */
    private void btnLoadStateActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnLoadStateActionPerformed
    {
        try
        {
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(".");
            if ( chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION)
            {
                // the path is an argument of its own, so it needs no quotes (kept whole with spaces)
                String[] cmd = ( getDebuggerExe() + " -loadstate").trim().split("\\s+");
                // Grows the argument array by one slot so the chosen file's absolute path becomes
                // the last argument.
                cmd = java.util.Arrays.copyOf( cmd, cmd.length + 1);
                cmd[cmd.length - 1] = chooser.getSelectedFile().getAbsolutePath();
                Runtime.getRuntime().exec( cmd);
            }
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
    }//GEN-LAST:event_btnLoadStateActionPerformed

    private void btnConnectActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnConnectActionPerformed
    {//GEN-HEADEREND:event_btnConnectActionPerformed
        dialogConnect.setVisible(false);
        // The port is sent as a range built from both fields, e.g. "7940" and "7950" give
        // "7940-7950". If the first field is empty the range starts with '-', and launchDebugger
        // refuses it, as it refuses no host (an empty combo).
        launchDebugger( (String)cmbHost.getSelectedItem(), txtPortMin.getText() + "-" + txtPortMax.getText(), null);
    }//GEN-LAST:event_btnConnectActionPerformed

    private void txtProxyActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_txtProxyActionPerformed
    {//GEN-HEADEREND:event_txtProxyActionPerformed
        // Enter in the proxy field triggers a connection attempt with the new host.
        connectProxy();
    }//GEN-LAST:event_txtProxyActionPerformed

    private void txtProxyFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_txtProxyFocusLost
    {//GEN-HEADEREND:event_txtProxyFocusLost
        // Leaving the field also tries to connect; connectProxy skips it when a connection is
        // already held.
        connectProxy();
    }//GEN-LAST:event_txtProxyFocusLost

    private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        // Saves settings before EXIT_ON_CLOSE ends the process.
        saveProperties();
    }//GEN-LAST:event_formWindowClosing

    private void btnConnectDeviceActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnConnectDeviceActionPerformed
    {//GEN-HEADEREND:event_btnConnectDeviceActionPerformed
        dialogConnect.setModal( true);
        // Centres the dialog over the frame: a frame at x 100 and 800 wide with a 300-wide dialog
        // gives x = 100 + 400 - 150 = 350.
        dialogConnect.setLocation( getLocation().x + getSize().width/2 - dialogConnect.getWidth()/2, getLocation().y + getSize().height/2 - dialogConnect.getHeight()/2);
        // rootPaneCheckingEnabled is a JFrame field that frame initialisation sets to true, so
        // this normally shows the dialog.
        dialogConnect.setVisible( rootPaneCheckingEnabled);
    }//GEN-LAST:event_btnConnectDeviceActionPerformed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButton1ActionPerformed
    {//GEN-HEADEREND:event_jButton1ActionPerformed
        // Manual search, same as the auto-refresh timer but regardless of the checkbox.
        findDevices();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void formWindowLostFocus(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowLostFocus
    {//GEN-HEADEREND:event_formWindowLostFocus
        // Saving on each focus loss keeps the file current even if the process ends without a
        // window close.
        saveProperties();
    }//GEN-LAST:event_formWindowLostFocus

    private void cmbHostActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_cmbHostActionPerformed
    {//GEN-HEADEREND:event_cmbHostActionPerformed
        // comboBoxEdited is the command an editable combo sends when its editor text is committed
        // with Enter.
        if ( evt.getActionCommand().equals("comboBoxEdited"))
        {
            javax.swing.DefaultComboBoxModel model = (javax.swing.DefaultComboBoxModel)cmbHost.getModel();
            // Inserts the typed host at the top every time, even if the same text is already
            // listed, so repeated edits add duplicate entries.
            model.insertElementAt( cmbHost.getSelectedItem().toString(), 0);
        }
    }//GEN-LAST:event_cmbHostActionPerformed

    // end of generated code______________________________________________________

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnConnect;
    private javax.swing.JButton btnConnectDevice;
    private javax.swing.JButton btnLoadState;
    private javax.swing.JCheckBox chkAutoRefresh;
    private javax.swing.JComboBox cmbHost;
    private javax.swing.JDialog dialogConnect;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblProxyStatus;
    private javax.swing.JTable tableDevices;
    private javax.swing.JTextField txtPortMax;
    private javax.swing.JTextField txtPortMin;
    private javax.swing.JTextField txtProxy;
    // End of variables declaration//GEN-END:variables

    // list fill model for the device infos table

    class DeviceInfosTableModel extends javax.swing.table.AbstractTableModel implements Comparator
    {
        /**
         * Rows shown in the table; refreshDeviceList adds to it and findDevices clears it, always
         * followed by updateData.
         */
        private Vector m_data = new Vector();

        /**
         * Order must match the column indexes handled in getValueAt.
         */
        String[] columnNames = {"Identifier", "Host Name", "Address", "Renderer", "Platform", "Version", "Proxy"};

        /**
         * Sorting before firing keeps rows in host order after every batch of additions.
         */
        public void updateData()
        {
            Collections.sort( m_data, this); // make sure the list is sorted by host
            fireTableDataChanged();
        }

        public String getColumnName( int col) { return columnNames[col]; }

        public int getRowCount() { return m_data.size(); }

        public int getColumnCount() {return columnNames.length; }

        public boolean isCellEditable( int row, int col) { return false; }

        /**
         * Any failure, such as a row index that no longer exists after the list was cleared,
         * yields an empty cell instead of an exception.
         */
        public Object getValueAt( int row, int col)
        {
            try
            {
                DeviceInfos device = (DeviceInfos)m_data.get( row);
                if(col==0)return device.m_identifier;
                if(col==1)return device.m_hostName;
                if(col==2)return device.m_address + ":" + device.m_port;
                if(col==3)return device.m_renderer;
                if(col==4)return device.m_platform;
                if(col==5)return device.m_version;
                // Blank for devices found by local discovery, which carry no proxy connection.
                if(col==6)return device.m_proxyFinderConnection!=null?device.m_proxyFinderConnection.getHostAddress():"";
            }
            catch ( Exception e) { return ""; }
            return "";
        }

        /**
         * Orders by m_host, the same key used to remove duplicates, so each host gives one row in
         * a stable position.
         */
        public int compare ( Object a, Object b)
        {
            DeviceInfos ta = (DeviceInfos)a;
            DeviceInfos tb = (DeviceInfos)b;
            return ta.m_host.compareTo(tb.m_host);
        }
    }
}
