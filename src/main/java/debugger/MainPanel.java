/*
 * Runs the main debugger window: it holds an optional connection to a device, keeps a registry of
 * modules, and routes incoming packets to those modules. Packets arrive through addPacket into the
 * shared m_packets queue. A Swing Timer drains that queue on the event thread every NORMAL_DELAY
 * ms and hands each packet to the module whose id matches, looked up in m_moduleHash. buildUI
 * rebuilds the tabs and the registry in a fixed order, and saved preferences decide whether each
 * panel opens in a tab or in a DetachedFrame. While connected, a background ReconnectTask
 * recreates the connection after it drops, and preferences are written back when the window
 * closes.
 */
package debugger;

import debugger.console.ConsolePanel;
import debugger.fileSystem.FileSystemPanel;
import debugger.macro.MacroPanel;
import debugger.memoryProfiler.MemoryProfilerPanel;
import debugger.perfCounter.CounterPanel;
import debugger.profiler.ProfilerManagerPanel;
import debugger.tweaker.TweakerManagerPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

//----------------------------------------------------------------------------------------------------------------
public class MainPanel extends JFrame implements ActionListener {

    /**
     * Period, in milliseconds, of the Swing timer that drains the packet queue.
     */
    static final int NORMAL_DELAY = 50;
    /**
     * Pause, in milliseconds, between reconnect attempts in ReconnectTask.
     */
    static final int RECONNECT_DELAY = 2000;

    /**
     * Each URLClassLoader created for a module jar is appended here; getClassLoaders hands out
     * this same list.
     */
    static Vector s_classLoaders = new Vector();

    /**
     * Supplies the identifier, address and port for the window title, and writes the saved state.
     */
    protected DeviceInfos m_device = new DeviceInfos();

    protected Connector m_connector;
    /**
     * Volatile because ReconnectTask assigns it on its own thread while the event thread reads it;
     * null means disconnected.
     */
    protected volatile Connection m_client;
    /**
     * While false, getClient returns null and acquireClientExclusive refuses;
     * releaseClientExclusive sets it back to true.
     */
    protected boolean m_clientAvailable = true;
    protected Timer m_timer;
    /**
     * Queue of received packets; addPacket and actionPerformed touch it only inside synchronized
     * blocks on the vector itself.
     */
    protected Vector m_packets = new Vector();
    /**
     * Registration order, used to broadcast key, connection and save events and to look up string
     * editors.
     */
    protected Vector m_modules = new Vector();
    /**
     * Module id to module, used to route packets and to resolve Help menu items; a repeated id
     * replaces the older entry here while the list keeps both.
     */
    protected Hashtable m_moduleHash = new Hashtable();
    /**
     * Open DetachedFrame dialogs; saveProperties stores the bounds of each one under its title.
     */
    protected Vector m_detachedFrames = new Vector();

    protected Properties m_properties = new Properties();
    
    /**
     * Filled by setModuleList; m_modulePaths[i] is the jar for m_moduleNames[i].
     */
    protected String[] m_moduleNames;
    protected String[] m_modulePaths;
    
    /**
     * Asked in registration order by handleHyperlink.
     */
    protected Vector<HyperlinkListener> m_hyperlinkListeners = new Vector();
    
    Thread m_reconnectThread;

    CommonModule m_commonModule;
    ReportPanel m_reportPanel;
    ProfilerManagerPanel m_profilerPanel;
    CounterPanel m_counterPanel;
    MacroPanel m_macroPanel;
    TweakerManagerPanel m_tweakerManagerPanel;
    ConsolePanel m_consolePanel;
    MemoryProfilerPanel m_memoryProfilerPanel;
    FileSystemPanel m_fileSystemPanel;
    
    /**
     * Relative path, resolved against the process working directory.
     */
    static final String PREFS_PATH = "../../../glf_config/debugger_prefs.txt";
    /**
     * The single wait or progress dialog currently shown, or null when none is shown.
     */
    JDialog m_waitDialog;

    /** Creates new form MainPanel
     *@param   connector Connector instance or <i>null</i> if working disconnected.
     */
    public MainPanel(Connector connector) throws IOException {

        this(connector, true);
    }

    public MainPanel(Connector connector, boolean createUI) throws IOException {
        // The socket is opened before anything else is set up; a null connector gives an offline
        // frame with no Connection, timer or reconnect thread.
        this(connector, (connector != null ? connector.connect() : null), createUI);
    }

    public MainPanel(Connector connector, Socket socket, boolean createUI) throws IOException {
        m_connector = connector;
        if (m_connector != null) {
            m_client = new Connection(this, socket);
        }

        if (createUI) {
            // initComponents must run before registerModule, because registerModule adds
            // documentation items to menuHelp.
            initComponents();
            setSize(1200, 900);
            setIconImage(new ImageIcon(getClass().getResource("/icon.png")).getImage());

            // CTRL+SHIFT+<key> in this window or its detached panels goes to every module
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                // Acts only on key presses with both Ctrl and Shift held, while this frame or a
                // window it owns, such as a DetachedFrame, is active; every registered module then
                // receives the key code.
                public boolean dispatchKeyEvent(KeyEvent e) {
                    Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                    if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && e.isShiftDown()
                            && active != null && (active == MainPanel.this || active.getOwner() == MainPanel.this)) {
                        for (int i = 0; i < m_modules.size(); ++i) {
                            ((Module) m_modules.get(i)).handleKeyEvent(e.getKeyCode());
                        }
                    }
                    // Returning false lets normal key dispatch continue, so focused components
                    // still see the key.
                    return false;
                }
            });
        }
        
        // Preferences must be loaded before any panel is added, because addPanel reads saved
        // bounds to decide whether a panel starts detached.
        loadProperties();

        // The common module is registered without a tab; clearModules registers it again, so it
        // survives each rebuild.
        registerModule(m_commonModule = new CommonModule(this));

        if (m_connector != null) {
            // javax.swing.Timer fires on the event thread, so module parse calls and the status
            // label update run there.
            m_timer = new Timer(NORMAL_DELAY, this);
            m_timer.start();
            m_commonModule.requestDeviceInfos();
            m_commonModule.requestModuleList();

            // The thread loops for as long as the process runs; the process ends through
            // System.exit in formWindowClosing.
            m_reconnectThread = new Thread(new ReconnectTask());
            m_reconnectThread.start();
        }
    }

    public static Vector getClassLoaders() {
        return s_classLoaders;
    }

    /**
     * Resets the registry but keeps the common module; buildUI removes the tabs separately.
     */
    protected void clearModules() {
        m_modules.clear();
        m_moduleHash.clear();
        m_hyperlinkListeners.clear();

        registerModule(m_commonModule);
    }
    /**
     * Set the list of modules.
     *
     * @param names list of module names
     * @param paths corresponding module paths (jar static libraries)
     */
    public void setModuleList(String[] names, String[] paths) {
        
        // Both arrays are stored as given; loadListedModules indexes paths by the index of each
        // name, so paths must be at least as long as names.
        m_moduleNames = names;
        m_modulePaths = paths;
    }
    /**
     * Start building the GUI.
     */
    public void buildUI() {
        // Tabs appear in build order: modules from ./modules, then listed jars, then the built-in
        // panels, with console and report last.
        jTabbedPane1.removeAll();

        clearModules();
        loadExternalModules();
        // loadListedModules skips names already present as ids in m_moduleHash, so it runs after
        // loadExternalModules.
        loadListedModules();

        addPanel(m_memoryProfilerPanel = new MemoryProfilerPanel(this));
        addPanel(m_profilerPanel = new ProfilerManagerPanel(this));
        addPanel(m_counterPanel = new CounterPanel(this));
        addPanel(m_macroPanel = new MacroPanel(this));
        
        // The tweaker and file system panels are created only when a connection exists at build
        // time.
        if (m_client != null) {            
            addPanel(m_tweakerManagerPanel = new TweakerManagerPanel(this));            
            addPanel(m_fileSystemPanel = new FileSystemPanel(this));
            if (m_fileSystemPanel != null) {
                m_fileSystemPanel.startSynchronize();
            }
        }
        
        addPanel(m_consolePanel = new ConsolePanel(this));
        addPanel(m_reportPanel = new ReportPanel(this));
        m_reportPanel.updatePanels();
        // Runs after every panel is registered, so each module receives the current connection
        // state.
        onConnectionStateChanged(m_client != null);
    }    

    /**
     * Load the modules listed in ./modules; each file is named after the module class
     * and contains the path of its jar.
     */
    protected void loadExternalModules() {
      
        // listFiles returns null when ./modules is missing or is not a directory; the method then
        // does nothing.
        File f = new File("./modules");
        File[] files = f.listFiles();

        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; ++i) {
            // The file name serves as the fully qualified name of the class to load.
            String className = files[i].getName();

            // ignore hidden or system folders
            if (className.startsWith(".") || files[i].isHidden()) {
                continue;
            }

            try {
                // available() sizes the buffer, and the whole file content becomes the jar path,
                // resolved below ../../../ from the working directory.
                FileInputStream in = new FileInputStream("./modules/" + className);
                byte[] data = new byte[in.available()];
                in.read(data);
                in.close();
                String path = new String(data);//"../../../myPath/MyJar.jar"
                File file = new File("../../../" + path);
                URLClassLoader classLoader = new URLClassLoader(new URL[]{file.toURL()});               
                Class cls = classLoader.loadClass(className);

                Object[] args = {this};
                // getDeclaredConstructors returns constructors in no fixed order, so this works as
                // intended for a class with a single constructor taking a MainPanel.
                Object instance = cls.getDeclaredConstructors()[0].newInstance(args);
                
                 // An instance that is not a Module is still constructed, and its loader is still
                 // recorded, but it gets no tab.
                 if(instance instanceof Module) {
                addPanel((Module) instance);
                 }
                s_classLoaders.add(classLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }        
    }
    
    /**
     * Load an (modular debugger) external module
     */
    public void loadListedModules() {
        
        if (m_moduleNames == null) {
            return;
        }
        
        for (int i = 0; i < m_moduleNames.length; ++i) {
            String className = m_moduleNames[i];
            String jarPath = m_modulePaths[i];
            
            // Entries with an empty path are skipped. So are names already registered as ids,
            // which only matches when a module's id equals its class name.
            if (jarPath.length() > 0 && !m_moduleHash.containsKey(className)) {
                File file = new File("../../../" + jarPath);
                // A jar that does not exist is skipped without a message.
                if (!file.exists()) {
                   continue;
                }
                try {
                    File canonicalFile = file.getCanonicalFile();
                    JarFile jarFile = new JarFile(canonicalFile);
                    // The class to load comes from the jar manifest's Main-Class attribute, not
                    // from the listed name.
                    String mainClassName = jarFile.getManifest().getMainAttributes().getValue("Main-Class");
                    URLClassLoader classLoader = new URLClassLoader(new URL[] {canonicalFile.toURL()});                
                    Class cls = classLoader.loadClass( mainClassName);

                    Object[] args = {this};
                    Object instance = cls.getDeclaredConstructors()[0].newInstance(args);
                    
                    if(instance instanceof Module) {
                        addPanel((Module) instance);
                    }

                    s_classLoaders.add(classLoader);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Gives inner classes a way to reach the frame where this refers to the inner instance.
     */
    public MainPanel getFrame() {
        return this;
    }    
    
    /**
     * Load state saved in file before.
     */
    void loadState(String fileName) throws Exception {
        // After loading, the frame acts offline: saving and disconnecting are disabled, and every
        // module is told it is disconnected.
        DeviceInfos.load(this, new File(fileName));
        
        menuSaveState.setEnabled(false);
        menuDisconnect.setEnabled(false);

        for (int i = 0; i < m_modules.size(); ++i) {
            ((Module)m_modules.get(i)).onConnectionStateChanged(false);
        }
    }

    /**
     * Save current state to a file.
     */
    protected void saveSate() {
        try {
            JFileChooser fileChooser = new JFileChooser(".");
            // Proposes "<identifier>.xml" in the working directory as the default file name.
            fileChooser.setSelectedFile(new File("./" + m_device.m_identifier + ".xml"));

            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                m_device.saveState(this, new FileOutputStream(fileChooser.getSelectedFile()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getProperty(String propName, String defaultVal) {
        return m_properties.getProperty(propName, defaultVal);
    }

    public boolean getProperty(String propName, boolean defaultVal) {
        // The default is turned into text so that one lookup path serves both cases; parseBoolean
        // yields false for any text other than "true" in any case, so a stored "yes" reads as
        // false.
        String val = m_properties.getProperty(propName, "" + defaultVal);
        return Boolean.parseBoolean(val);
    }

    public int getProperty(String propName, int defaultVal) {
        // A stored value that is not an integer, such as "12px", makes parseInt throw
        // NumberFormatException to the caller.
        String val = m_properties.getProperty(propName, "" + defaultVal);
        return Integer.parseInt(val);
    }
    
    private void loadProperties() {
        // A missing or unreadable file (IOException) leaves the properties empty with no message;
        // other errors are printed.
        try {
            FileInputStream in = new FileInputStream(PREFS_PATH);
            m_properties.load(in);
        } catch (IOException ex) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveProperties() {
        try {
            FileOutputStream out = new FileOutputStream(PREFS_PATH);
            // Cleared so that the file holds only the currently detached frames and the settings
            // each module writes now.
            m_properties.clear();

            for (int i = 0; i < m_detachedFrames.size(); ++i) {
                DetachedFrame frame = (DetachedFrame) m_detachedFrames.get(i);
                // Bounds are stored as "x,y,w,h" under the dialog title, e.g. "100,50,640,480",
                // which addDetachedFrame parses back.
                m_properties.setProperty(frame.getTitle(), "" + frame.getX() + "," + frame.getY() + "," + frame.getWidth() + "," + frame.getHeight());
            }

            for (int i = 0; i < m_modules.size(); ++i) {
                ((Module) m_modules.get(i)).saveProperties(m_properties);
            }

            m_properties.store(out, "Preferences");
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    

    public void notifyConnectionClosed(MainPanel panel) {
        // May be called from any thread; the disconnect handling is posted to the event thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                onDisconnect();
            }
        });
    }

    public Connection getClient() {
        // Returns null both when disconnected and while a caller holds the connection exclusively.
        return m_clientAvailable ? m_client : null;
    }

    public Connection acquireClientExclusive() {
        if (!m_clientAvailable) {
            return null;
        }

        // A caller that receives the connection must call releaseClientExclusive afterwards, or
        // getClient keeps returning null.
        m_clientAvailable = false;
        return m_client;
    }

    public void releaseClientExclusive() {
        m_clientAvailable = true;
    }
    
    public void onDisconnect() {
        System.out.println("onDisconnect");
        // A null client makes timer ticks return early and lets ReconnectTask try again if auto
        // reconnect is on.
        m_client = null;
        hideWaitDialog();

        // With Keep Session checked, the window stays open as disconnected; otherwise it exits
        // through the same path as the Exit menu, which saves preferences first.
        if (chkKeepSessionAfterDisconnect.isSelected()) {
            onConnectionStateChanged(false);
        } else {
            menuExitActionPerformed(null);
        }
    }

    public void onConnectionStateChanged(boolean connected) {
        // For example, identifier D on address A and port P gives "... - D (A:P)" when connected
        // and "... - D (Disconnected)" otherwise.
        String title = "GLF Debugger - " + m_device.m_identifier;
        
        if (connected) {
            title += " (" + m_device.m_address + ":" + m_device.m_port + ")";
        }
        else {
            title += " (Disconnected)";
        }

        setTitle(title);
        
        // The null check covers frames built without a UI; this re-enables Disconnect even after
        // loadState disabled it.
        if (menuDisconnect != null) {
            menuDisconnect.setEnabled(true);
        }
        
        for (int i = 0; i < m_modules.size(); ++i) {
            ((Module)m_modules.get(i)).onConnectionStateChanged(connected);
        }
    }

    public void registerModule(Module module) {
        m_modules.add(module);
        m_moduleHash.put(module.m_id, module);
        
        //Add module docs to Help menu
        if (module.getWikiURL() != null) {
            // One Help item per module that has a documentation URL; the action command carries
            // the module id, so the module is looked up again at click time.
            JMenuItem menuItem = new JMenuItem(module.getTitle() + " Docs...");
            menuItem.setActionCommand(module.getID());
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    Module module = getModule(evt.getActionCommand());
                    
                    if (module != null) {
                        showWiki(module.getWikiURL());
                    }
                }
            });
            menuHelp.add(menuItem);
        }
    }

    private void addPanel(Module subPanel) {
        // Any saved bounds entry under the panel title makes the panel start in a detached dialog
        // instead of a tab.
        if (getProperty(subPanel.getTitle(), null) != null) {
            addDetachedFrame(new DetachedFrame(this, subPanel));
        } else {
            jTabbedPane1.add(subPanel, subPanel.getTitle());
            
            if (subPanel.getIcon() != null) {
                // The new tab is always the last one, at index getComponentCount() - 1.
                jTabbedPane1.setIconAt(jTabbedPane1.getComponentCount() -1, subPanel.getIcon());
            }
        }            
        
        // Each panel is registered whether it went to a tab or a dialog, so it still receives
        // packets and events.
        registerModule(subPanel);
    }

    void addDetachedFrame(DetachedFrame frame) {
        String bounds = getProperty(frame.getTitle(), null);

        if (bounds != null) {
            // Expects four comma-separated integers, with surrounding spaces trimmed, e.g. "100,
            // 50, 640, 480" gives Rectangle(100, 50, 640, 480); fewer tokens throw
            // NoSuchElementException.
            StringTokenizer st = new StringTokenizer(bounds, ",");
            int x = Integer.parseInt(st.nextToken().trim());
            int y = Integer.parseInt(st.nextToken().trim());
            int w = Integer.parseInt(st.nextToken().trim());
            int h = Integer.parseInt(st.nextToken().trim());
            frame.setBounds(new Rectangle(x, y, w, h));
        }

        m_detachedFrames.add(frame);
    }

    void reattachPanel(DetachedFrame frame, Module subPanel) {
        // A reattached panel goes to the end of the tab row, not back to its earlier position.
        jTabbedPane1.add(subPanel, subPanel.getTitle());
        jTabbedPane1.setIconAt(jTabbedPane1.getComponentCount() -1, subPanel.getIcon());
        // Removed from the list so that saveProperties stops storing bounds for it, and on the
        // next build the panel opens as a tab.
        m_detachedFrames.remove(frame);
    }

    /**
     * These formatting helpers delegate to Utils, so modules can reach them through the frame.
     */
    public NumberFormat getNumberFormat() {
        return Utils.getNumberFormat();
    }

    public String formatFloatMB(float value) {
        return Utils.formatFloatMB(value);
    }

    public String formatFloatKB(float value) {
        return Utils.formatFloatKB(value);
    }

    public String formatValue(long value) {
        return Utils.formatValue(value);
    }

    public String formatTimestamp(long timestamp) {
        return Utils.formatTimestamp(timestamp);
    }

    public String formatTimestampMS(long timestamp) {
        return Utils.formatTimestampMS(timestamp);
    }

    /** 
     * Timer tick: updates the status line and dispatches pending packets to their modules.
     * @see     ActionListener.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // While disconnected, ticks do nothing and queued packets wait until a live connection
        // returns.
        if (m_client == null || !m_client.isAlive()) {
            return;
        }

        synchronized (m_packets) {
            if (lblMemory != null) {
                lblMemory.setText("Debugger Memory: " + formatFloatMB( Runtime.getRuntime().totalMemory()) + " MB, Pending packets: " + m_packets.size());
            }
        }

        synchronized (m_packets) {
            try {
                // The whole queue is drained while the lock is held, so addPacket callers wait
                // until the drain ends. A packet whose module id is unknown is dropped.
                while (m_packets.size() > 0) {
                    Packet pkt = (Packet) m_packets.firstElement();

                    m_packets.remove(0);
                    Module module = (Module) m_moduleHash.get(pkt.m_module);

                    if (module != null) {
                        // Each packet gets a fresh DataInputStreamLE over its own payload bytes,
                        // so a module reads only its own packet.
                        DataInputStreamLE in = new DataInputStreamLE(new ByteArrayInputStream(pkt.m_data));
                        module.parse(pkt, in);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public CommonModule getCommonModule() {
        return m_commonModule;
    }

    public Vector getModules() {
        // Returns a copy, so callers can iterate while modules are added or cleared.
        return new Vector(m_modules);
    }

    public Module getModule(String id) {
        return (Module) m_moduleHash.get(id);
    }

    public StringEditorHandler getStringEditorHandler(Attribute attr) {
        StringEditorHandler handler;
        
        // The first module, in registration order, that returns a handler wins; if none does, a
        // default handler is used.
        for (Module module : ((Vector<Module>) m_modules)) {
            if ((handler = module.getModuleStringEditorHandler(attr)) != null) {
                return handler;
            }
        }
        
        return new StringDefaultAttributeEditorHandler(attr);
    }
    
    public MemoryProfilerPanel getMemoryProfiler() {
        return m_memoryProfilerPanel;
    }
    
    public void addHyperlinkListener(HyperlinkListener listener) {
        m_hyperlinkListeners.add(listener);
    }
    
    public void handleHyperlink(String hyperlink) {
        // The first listener that handles the link and is a Container is brought into view and
        // ends the loop; a listener that handles it but is not a Container lets the search go on.
        for (int i = 0; i < m_hyperlinkListeners.size(); ++i) {
            HyperlinkListener listener = m_hyperlinkListeners.get(i);
            
            if (listener.handleHyperlink(hyperlink)) {
                if (listener instanceof Container) {
                    showComponent((Container)listener);
                    break;
                }
            }
        }
    }
    
    public void showComponent(Container c) {
        Container parent;
        
        // Walks up the parent chain and selects the child in every enclosing JTabbedPane, so a
        // panel inside nested tabs becomes fully visible.
        while (c != null) {
            parent = c.getParent();

            if (parent instanceof JTabbedPane) {
                ((JTabbedPane)parent).setSelectedComponent(c);
            }
            
            c = parent;
        }
    }
    
    public void addPacket(Packet packet) {        
        int size;
        
        // wait until the pending queue has room
        do {
            synchronized (m_packets) {
                size = m_packets.size();
            }
        }
        while (size > 50);

        synchronized (m_packets) {
            m_packets.add(packet);
        }
    }

    private void showWiki(String val) {
        try {
            // Opens the URL in the system's default browser through java.awt.Desktop; any failure
            // is printed.
            Desktop.getDesktop().browse(new URI(val));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void showWaitDialog(String message) {
        
        // Only one wait dialog exists at a time; while one is showing, a new message is ignored.
        // The dialog from createDialog is modal, so setVisible blocks this call until the dialog
        // is hidden.
        if (m_waitDialog == null) {
            Object[] options = {"Cancel"};
            JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null,
                    options);
            m_waitDialog = pane.createDialog(this, "Please wait...");
            m_waitDialog.setVisible(true);
        }
    }

    public void showProgressDialog(String message, int current, int max) {
        
        // A plain wait dialog is replaced by a non-modal ProgressDialog; later calls only update
        // its text and bar, e.g. current 30 of max 120 shows the bar at 25%.
        if ((m_waitDialog == null) || (!(m_waitDialog instanceof ProgressDialog))) {
            hideWaitDialog();
            m_waitDialog = new ProgressDialog(this, false);
            m_waitDialog.setLocationRelativeTo(this);
            m_waitDialog.setVisible(true);
        }
        
        ProgressDialog progDlg = (ProgressDialog) m_waitDialog;
        progDlg.lblMessage.setText(message);
        progDlg.progress.setMaximum(max);
        progDlg.progress.setValue(current);
    }
    
    public void hideWaitDialog() {
        if (m_waitDialog != null) {
            m_waitDialog.setVisible(false);
            // Clearing the reference makes the next show call build a new dialog.
            m_waitDialog = null;
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        lblMemory = new JLabel();
        jMenuBar1 = new JMenuBar();
        menuFile = new JMenu();
        menuFinder = new JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        menuSaveState = new JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        menuDisconnect = new JMenuItem();
        menuExit = new JMenuItem();
        menuOptions = new JMenu();
        chkKeepSessionAfterDisconnect = new JCheckBoxMenuItem();
        chkAutoReconnect = new JCheckBoxMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        menuDetachPanel2 = new JMenuItem();
        menuHelp = new JMenu();
        menuDebuggerWiki = new JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        menuGLFWiki = new JMenuItem();

        // Closing the window also runs formWindowClosing, which ends the whole process.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("GLF Debugger");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));

        lblMemory.setText(" ");
        jPanel1.add(lblMemory);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        menuFile.setText("Device");

        menuFinder.setText("Device Finder...");
        menuFinder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuFinderActionPerformed(evt);
            }
        });
        menuFile.add(menuFinder);
        menuFile.add(jSeparator2);

        menuSaveState.setText("Save State...");
        menuSaveState.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuSaveStateActionPerformed(evt);
            }
        });
        menuFile.add(menuSaveState);

        menuFile.add(jSeparator3);

        menuDisconnect.setText("Disconnect");
        menuDisconnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuDisconnectActionPerformed(evt);
            }
        });
        menuFile.add(menuDisconnect);

        menuExit.setText("Exit");
        menuExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuExitActionPerformed(evt);
            }
        });
        menuFile.add(menuExit);

        jMenuBar1.add(menuFile);

        menuOptions.setText("Options");

        // Both options start checked; onDisconnect and ReconnectTask read them on every check.
        chkKeepSessionAfterDisconnect.setSelected(true);
        chkKeepSessionAfterDisconnect.setText("Keep Session After Disconnect");
        menuOptions.add(chkKeepSessionAfterDisconnect);

        chkAutoReconnect.setSelected(true);
        chkAutoReconnect.setText("Auto Reconnect");
        menuOptions.add(chkAutoReconnect);

        menuOptions.add(jSeparator1);

        menuDetachPanel2.setText("Detach Panel");
        menuDetachPanel2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuDetachPanel2ActionPerformed(evt);
            }
        });
        menuOptions.add(menuDetachPanel2);

        jMenuBar1.add(menuOptions);

        menuHelp.setText("Help");

        // F1 opens the debugger help page.
        menuDebuggerWiki.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        menuDebuggerWiki.setText("Debugger Help...");
        menuDebuggerWiki.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuDebuggerWikiActionPerformed(evt);
            }
        });
        menuHelp.add(menuDebuggerWiki);

        menuHelp.add(jSeparator4);

        menuGLFWiki.setText("GLF Docs...");
        menuGLFWiki.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuGLFWikiActionPerformed(evt);
            }
        });
        menuHelp.add(menuGLFWiki);

        jMenuBar1.add(menuHelp);

        setJMenuBar(jMenuBar1);
    }

    private void formWindowClosing(WindowEvent evt) {
        // Preferences are saved before the detached dialogs are disposed, so their bounds are
        // still recorded.
        saveProperties();

        for (int i = 0; i < m_detachedFrames.size(); ++i) {
            ((JDialog)m_detachedFrames.get(i)).dispose();
        }

        System.exit(0);
    }

    private void menuExitActionPerformed(java.awt.event.ActionEvent evt) {
        // Disposes the main frame, then follows the same shutdown path as closing the window.
        dispose();
        formWindowClosing(null);
    }

    private void menuDisconnectActionPerformed(java.awt.event.ActionEvent evt) {
        // Does nothing when already disconnected.
        if (m_client != null) {
            m_client.disconnect();
        }
    }

    private void menuDetachPanel2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Returns when no tab is selected.
        if (jTabbedPane1.getSelectedIndex() == -1) {
            return;
        }
        // Every tab is added from a Module, so the cast holds; the panel moves from its tab into a
        // dialog and stays registered.
        Module subPanel = (Module)jTabbedPane1.getComponentAt(jTabbedPane1.getSelectedIndex());

        if (subPanel != null) {
            jTabbedPane1.remove(jTabbedPane1.getSelectedIndex());
            addDetachedFrame(new DetachedFrame(this, subPanel));
        }
    }

    private void menuFinderActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Starts the device finder as a separate process, using the command that
            // DeviceFinderFrame supplies.
            Runtime.getRuntime().exec(DeviceFinderFrame.getDebuggerExe());
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    private void menuSaveStateActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            JFileChooser chooser = new JFileChooser(".");
            
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                // Unlike saveSate, this offers no default name; the stream is buffered and closed
                // after the state is written.
                OutputStream out = new BufferedOutputStream(new FileOutputStream(chooser.getSelectedFile()));
                m_device.saveState(this, out);
                out.close();
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    private void menuGLFWikiActionPerformed(java.awt.event.ActionEvent evt) {
        showWiki("https://docs.studio.example/category/development/tools-engines/glitch-glf/glf/");
    }

    private void menuDebuggerWikiActionPerformed(java.awt.event.ActionEvent evt) {
        showWiki("https://docs.studio.example/glf-debugger/");
    }


    // Variables declaration
    private JCheckBoxMenuItem chkAutoReconnect;
    private JCheckBoxMenuItem chkKeepSessionAfterDisconnect;
    private JMenuBar jMenuBar1;
    private JPanel jPanel1;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator4;
    /**
     * Holds every attached module panel; detached panels live in DetachedFrame dialogs instead.
     */
    private JTabbedPane jTabbedPane1;
    private JLabel lblMemory;
    private JMenuItem menuDebuggerWiki;
    private JMenuItem menuDetachPanel2;
    private JMenuItem menuDisconnect;
    private JMenuItem menuExit;
    private JMenu menuFile;
    private JMenuItem menuFinder;
    private JMenuItem menuGLFWiki;
    private JMenu menuHelp;
    private JMenu menuOptions;
    private JMenuItem menuSaveState;
    // End of variables declaration
//----------------------------------------------------------------------------------------------------------------
    class DetachedFrame extends JDialog {

        MainPanel m_mainPanel;
        Module m_subPanel;

        /**
         * The main frame owns the dialog, so the Ctrl+Shift key dispatcher treats it as part of
         * this window. The dialog is visible at once and sized like the panel, and
         * addDetachedFrame may then apply saved bounds.
         */
        DetachedFrame(MainPanel mainPanel, Module subPanel) {
            super(getFrame(), subPanel.getTitle());
            
            m_mainPanel = mainPanel;
            m_subPanel = subPanel;

            getContentPane().add(subPanel, BorderLayout.CENTER);
            setSize(subPanel.getSize());
            
            if (subPanel.getIcon() != null) {
                setIconImage(subPanel.getIcon().getImage());
            }
            
            setVisible(true);

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    // The panel is taken out of the dialog before going back to the tab pane; a
                    // JDialog hides by default on close, so the dialog itself is only hidden.
                    getContentPane().remove(m_subPanel);
                    m_mainPanel.reattachPanel((DetachedFrame) evt.getWindow(), m_subPanel);
                }
            });
        }
    }
    
    // Periodically tries to reconnect while the client is gone and auto reconnect is enabled.
    class ReconnectTask implements Runnable {

        public void run() {

            // Checks every RECONNECT_DELAY ms, e.g. every 2000 ms. Failed connects and
            // interruptions are ignored, and the loop simply tries again after the next pause.
            while (true) {
                try {
                    Thread.sleep(RECONNECT_DELAY);

                    if ((m_client == null) && chkAutoReconnect.isSelected()) {
                        // Runs off the event thread; only the volatile field is assigned here, and
                        // the UI update is posted to the event thread.
                        Socket clientSocket = m_connector.connect();
                        m_client = new Connection(getFrame(), clientSocket);

                        SwingUtilities.invokeLater(new ReconnectUI());
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    class ReconnectUI implements Runnable {

        public void run() {
            // Restores the connected title and tells every module that the connection is back, on
            // the event thread.
            onConnectionStateChanged(true);
            
            System.out.println("reconnected.");
        }
    }
}
