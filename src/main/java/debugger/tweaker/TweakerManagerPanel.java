/*
 * Mirrors the tweakable instances a connected target reports, one TweakerPanel per instance
 * address, each shown as a name-sorted tab or alone in a dialog. A one-second timer polls for the
 * instance list and for values of the selected tab and of detached auto-refresh panels. parse
 * turns the replies into adds, removes and value updates. Dialog bounds are kept per instance
 * name, so a name seen detached before reopens detached. A keyword search across all panels fills
 * a result table whose rows highlight a tweaker. After a disconnect, the last focused tweaker is
 * revealed again when its instance returns.
 */
package debugger.tweaker;

import debugger.Connection;
import debugger.DataInputStreamLE;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;
import debugger.PacketWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.table.AbstractTableModel;

public class TweakerManagerPanel extends Module implements ActionListener {

    javax.swing.Timer m_timer;
    

    /**
     * Each constant's ordinal is its packet id, both for packets sent and for those parsed, so
     * reordering or inserting constants changes every later id.
     */
    enum MessageType {
        REQUEST_INSTANCES,
        REQUEST_VALUES,
        SET_VALUE,
        ADD_INSTANCE,
        REMOVE_INSTANCE,
        VALUES,
        ADD_WINDOW_INSTANCE
    };
    
    SearchResultModel m_searchResultModel = new SearchResultModel();
    /**
     * Keyed by the address the target sends; putting the same address again replaces the map
     * entry.
     */
    Hashtable<Integer, TweakerPanel> m_tweakerPanels = new Hashtable();
    /**
     * Filled when a detached panel leaves its dialog; a stored name makes that instance's next add
     * open detached.
     */
    Hashtable<String, Rectangle> m_detachedRects = new Hashtable();
    
    String m_lastTweakerPanelFocus = "";
    String m_lastTweakerFocus = "";
    /**
     * Set on disconnect; while true, showLastTweaker tries after each add to reveal the tweaker
     * named by the two fields above.
     */
    boolean m_showLastTweaker;
    
    /** Creates new form TweakerManagerPanel */
    public TweakerManagerPanel(MainPanel mainPanel) {
        super(mainPanel, "TWEAKERS", "Tweakers", "/tweakers.png");
        initComponents();
        // javax.swing.Timer fires actionPerformed on the event thread every 1000 ms.
        m_timer = new javax.swing.Timer(1000, this);
        m_timer.start();
        
        tableSearchResult.setModel(m_searchResultModel);
        tableSearchResult.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                int index;
                SearchResult sr;
                
                // Only the settled selection acts, not the steps of a drag.
                if (e.getValueIsAdjusting()) return;
                
                index = tableSearchResult.getSelectedRow();
                if (index >= 0) {
                    // The row index is used directly as an index into the model's data.
                    sr = m_searchResultModel.m_data.get(index);
                    ensureTweakerVisible(sr.m_tweaker);
                }
            }
        });
    }
    
    public void parse(Packet packet, DataInputStreamLE in) throws IOException 
    {
        int address;
        String instanceName;
        boolean detachWindow;
        
        // Requests sent by the debugger are never received; their ids are ignored.
        switch (MessageType.values()[packet.m_id])
        {
            // The switch indexes values() with the raw id, so an id past the last constant throws
            // out of parse.
            case ADD_INSTANCE:
            case ADD_WINDOW_INSTANCE:
            {
                // Payload: little-endian address, then the name, then whatever the new
                // TweakerPanel reads from the same stream.
                address        = in.readIntLE();
                instanceName   = in.readString();
                // A window instance, or one whose bounds are remembered for its name, opens detached.
                detachWindow   = m_detachedRects.containsKey(instanceName) || packet.m_id == MessageType.ADD_WINDOW_INSTANCE.ordinal();
                addInstance(address, instanceName, detachWindow, in);
            } break;
            
            case REMOVE_INSTANCE:
            {
                address = in.readIntLE();
                removeInstance(address);
            } break;
            
            case VALUES:
            {
                address = in.readIntLE();
                // Values for an address with no panel are ignored by updateTweakableValues.
                updateTweakableValues(address, in);
            } break;
        }
    }
    
    public void onConnectionStateChanged(boolean connected)
    {
        // On connect, polling restarts and each known panel is removed, with detached ones saving
        // their bounds; panels come back only through later ADD packets.
        if (connected)
        {
            m_timer.start();
            tweakers.removeAll();
            Enumeration<Integer> e = m_tweakerPanels.keys();
            while(e.hasMoreElements()) 
            {
                removeInstance(e.nextElement());
            }
        } else
        {
            m_timer.stop();
            // On disconnect, panels stay in place and the flag arms showLastTweaker for when
            // instances are added again.
            m_showLastTweaker = true;
        }
        
        // Panels still present are told the new state; on connect this runs after the removals
        // above.
        Enumeration<TweakerPanel> e = m_tweakerPanels.elements();
        while (e.hasMoreElements())
        {
            e.nextElement().onConnectionStateChanged(connected);
        }
    }

    
    protected void requestTweakableInstances() throws IOException 
    {
        send(new PacketWriter(MessageType.REQUEST_INSTANCES.ordinal()));
    }
    
    protected void requestTweakableValues(int tweakableAddress) throws IOException 
    {
        PacketWriter pw = new PacketWriter(MessageType.REQUEST_VALUES.ordinal());
        pw.writeIntLE(tweakableAddress);
        send(pw);
    }
    
    /**
     * Payload: little-endian address, then the new value as an XML string.
     */
    void setTweakableValue(int tweakableAddress, String xml) throws IOException
    {
        PacketWriter pw = new PacketWriter(MessageType.SET_VALUE.ordinal());
        pw.writeIntLE(tweakableAddress);
        pw.writeString(xml);
        send(pw);
    }
    
    
    public void actionPerformed(ActionEvent e) {
        try 
        {
            Connection connection = m_mainPanel.getClient();
            // Without a client, nothing is sent and the timer keeps running.
            if (connection == null) return;
            
            if (!connection.isAlive())
            {
                // A dead connection stops polling until the next connect starts the timer again.
                m_timer.stop();
            } else
            {
                // Each tick asks for the full instance list. Values are then requested for the
                // selected tab and for each detached panel, each only with auto-refresh on; other
                // tabs get none while unselected.
                requestTweakableInstances();
                
                if (tweakers.getSelectedComponent() != null)
                {
                    TweakerPanel panel = (TweakerPanel) tweakers.getSelectedComponent();
                    
                    if (panel.isAutoRefreshEnabled())
                    {
                        requestTweakableValues(panel.m_address);
                    }
                }
                
                Enumeration<TweakerPanel> it = m_tweakerPanels.elements();
                while (it.hasMoreElements())
                {
                    TweakerPanel panel = it.nextElement();
                    if (isDetached(panel) && panel.isAutoRefreshEnabled())
                    {
                        requestTweakableValues(panel.m_address);
                    }
                }
            }
        } catch (Exception ex)
        {
            // A send failure is printed and the timer keeps firing.
            ex.printStackTrace();
        }
    }
    
    public void addInstance(int address, String instanceName, boolean detachWindow, InputStream in)
                throws IOException
    {
        TweakerPanel panel = new TweakerPanel(m_mainPanel, this, address, instanceName, in);
        
        if (detachWindow) {
            detachPanel(panel);
        } else {
            attachPanel(panel);
        }
        
        // Once the panel is placed and stored, showLastTweaker may reveal a tweaker inside it.
        m_tweakerPanels.put(address, panel);
        showLastTweaker();
    }
    
    public void removeInstance(int address)
    {
        // An unknown address gives null, which removeFromParent ignores, so removal is then a
        // no-op.
        removeFromParent(getInstance(address));
        m_tweakerPanels.remove(address);
    }
    
    public void removeFromParent(final TweakerPanel panel)
    {
        if (panel != null) 
        {
            if (isDetached(panel)) {
                JDialog dialog;
                
                // The fourth ancestor is the dialog: content pane, layered pane, root pane, then
                // JDialog. Bounds are saved before dispose so the instance reopens there.
                dialog = (JDialog) panel.getParent().getParent().getParent().getParent();
                m_detachedRects.put(panel.m_instanceName, dialog.getBounds());
                dialog.setVisible(false);
                dialog.dispose();
            } else
            {
                tweakers.remove(panel);
            }
        }
    }
    
    public void attachPanel(final TweakerPanel panel)
    {
        int        index;
        TweakerPanel tp;
        
        // Taking the panel out of any tab or dialog first keeps it in one place only.
        removeFromParent(panel);
        
        // Finds the first tab whose name sorts after the new one, keeping tabs in String.compareTo
        // order. Example: tabs "alpha" and "gamma" with new "beta" stop at index 1. An equal name
        // goes after the existing one.
        for (index = 0; index < tweakers.getComponentCount(); index++) {
            tp = (TweakerPanel) tweakers.getComponentAt(index);
            if (panel.m_instanceName.compareTo(tp.m_instanceName) < 0) 
                break;
        }

        tweakers.add(panel, panel.m_instanceName, index);
    }
    
    public void detachPanel(final TweakerPanel panel)
    {
        Rectangle rect;
        removeFromParent(panel);
        
        // The dialog packs and shows itself in its constructor; remembered bounds, if any, are
        // applied afterwards.
        DetachedDialog dialog = new DetachedDialog(m_mainPanel.getOwner(), panel);
        
        rect            = m_detachedRects.get(panel.m_instanceName);

        if (rect != null) dialog.setBounds(rect);
    } 
    
    public boolean isDetached(TweakerPanel panel)
    {
        if (panel.getParent() != null)
        {
            // a detached panel sits in the content pane of its dialog
            Component c = panel.getParent().getParent().getParent().getParent();
            return c instanceof JDialog;
        }
        
        return false;
    }
    
    class DetachedDialog extends JDialog
    {
        TweakerPanel m_panel;
        
        DetachedDialog(java.awt.Window owner, TweakerPanel panel)
        {
            super(owner, panel.m_instanceName);
            
            m_panel = panel;
            
            getContentPane().add(panel, BorderLayout.CENTER);
            setIconImage(panel.m_tweakerManager.getIcon().getImage());
            pack();
            setVisible(true);
            
            // Closing the window puts the panel back as a tab instead of dropping it, and forgets its
            // bounds, so the instance comes back as a tab after a reconnect too.
            addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosing(java.awt.event.WindowEvent evt) 
                {
                    // removeFromParent saves the bounds, so they are removed only after it.
                    m_panel.m_tweakerManager.removeFromParent(m_panel);
                    m_panel.m_tweakerManager.m_detachedRects.remove(m_panel.m_instanceName);
                    // Emptying the content pane leaves the panel parentless, so attachPanel's own
                    // removeFromParent does not treat it as detached and save the bounds again.
                    getContentPane().remove(m_panel);
                    m_panel.m_tweakerManager.attachPanel(m_panel);
                }
            });
        }
    }
    
    public void updateTweakableValues(int address, InputStream in) 
        throws IOException
    {
        TweakerPanel panel = getInstance(address);
        if (panel != null)
        {
            panel.updateValues(in);
        }
    }

    private TweakerPanel getInstance(int address)
    {
        return m_tweakerPanels.get(address);
    }
    
    /**
     * A query object passed to every panel's findTweakers, whose matches are read from m_result
     * afterwards.
     */
    public static class SearchQuery
    {
        String[] m_keywords;
        Vector<SearchResult> m_result = new Vector();
    }
    
    public static class SearchResult 
    {
        String   m_location;
        Tweaker m_tweaker;
    }
    
    /**
     * Columns show the result's path, then the attribute's current value and description, read
     * whenever the table renders.
     */
    class SearchResultModel extends AbstractTableModel
    {
        private Vector<SearchResult> m_data = new Vector();
        String[] m_columnNames = new String[] {"Name", "Value", "Description"};
        
        public SearchResultModel() {
        }
        
        /**
         * Keeps the given vector itself, so the search's result list becomes the table's data.
         */
        public void updateData(Vector<SearchResult> data) {
            m_data = data;
            fireTableDataChanged();
        }
        
        public String getColumnName(int col) {
            return m_columnNames[col];
        }
        
        public int getRowCount() {
            return m_data.size();
        }
        
        public int getColumnCount() {
            return m_columnNames.length;
        }
        
        public boolean isCellEditable(int row, int col) {
            return false;
        }
        
        public Object getValueAt(int row, int col) {
            SearchResult result = m_data.get(row);
            
            if (col == 0) {
                return result.m_location;
            } else if (col == 1) {
                return result.m_tweaker.m_att.m_value;
            } else 
            {
                return result.m_tweaker.m_att.m_desc;
            }
        }
    }
    
    /**
     * Remembered so its highlight can be reset to the normal control color when another tweaker is
     * selected.
     */
    Tweaker m_lastSelectedTweaker = null;
    void ensureTweakerVisible(Tweaker t) 
    {
        if (m_lastSelectedTweaker != null) 
        {
            m_lastSelectedTweaker.setBackground(java.awt.SystemColor.control);
        }
        m_lastSelectedTweaker = t;
        m_lastSelectedTweaker.setBackground(java.awt.SystemColor.controlHighlight);
        // Asks the main panel to show t, then scrolls t's parent so t's bounds are in view; the
        // parent must be a JComponent.
        m_mainPanel.showComponent(t);
        ((javax.swing.JComponent) t.getParent()).scrollRectToVisible(t.getBounds());
    }
    
    void notifyTweakerGotFocus(debugger.tweaker.Tweaker t) {
        // The cast requires t's attribute panel to be a TweakerPanel.
        m_lastTweakerPanelFocus = ((TweakerPanel) t.m_attPanel).m_instanceName;
        m_lastTweakerFocus      = t.getPath();
    }

    void showLastTweaker() {
        SearchQuery query;
        TweakerPanel panel;
        
        // Finds the panel with the remembered instance name, selects its tab if it is not
        // detached, and gathers its tweakers with a one-empty-keyword query. The result whose path
        // equals the remembered path is then shown and the flag cleared. Without a match, the flag
        // stays set and the next add tries again.
        if (m_showLastTweaker) {
            query = new TweakerManagerPanel.SearchQuery();
            query.m_keywords = new String[] {""};
            Enumeration<TweakerPanel> e = m_tweakerPanels.elements();
            while (e.hasMoreElements()) {
                panel = e.nextElement();
                if (panel.m_instanceName.equals(m_lastTweakerPanelFocus)) {
                    if (!isDetached(panel)) tweakers.setSelectedComponent(panel);
                    panel.findTweakers(query);
                    break;
                }
            }

            for (int i = 0; i < query.m_result.size(); i++) {
                if (query.m_result.get(i).m_location.equals(m_lastTweakerFocus)) 
                {
                    ensureTweakerVisible(query.m_result.get(i).m_tweaker);
                    m_showLastTweaker = false;
                    break;
                }
            }
        }
        
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jSplitPane1 = new javax.swing.JSplitPane();
        tweakers = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        txtKeywords = new javax.swing.JTextField();
        lblMatchCount = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tableSearchResult = new javax.swing.JTable();

        setLayout(new java.awt.BorderLayout());

        jSplitPane1.setBorder(null);
        // The divider starts 700 pixels down, and resize weight 1.0 gives all extra height to the
        // tabs above the search area.
        jSplitPane1.setDividerLocation(700);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setResizeWeight(1.0);
        tweakers.setTabPlacement(javax.swing.JTabbedPane.LEFT);
        jSplitPane1.setLeftComponent(tweakers);

        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabel1.setText("Search:");
        jPanel2.add(jLabel1);

        txtKeywords.setPreferredSize(new java.awt.Dimension(150, 20));
        // The search reruns on every key release.
        txtKeywords.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtKeywordsKeyReleased(evt);
            }
        });
        jPanel2.add(txtKeywords);

        lblMatchCount.setText(" ");
        jPanel2.add(lblMatchCount);

        jPanel1.add(jPanel2, java.awt.BorderLayout.NORTH);

        tableSearchResult.setModel(new javax.swing.table.DefaultTableModel(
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
        jScrollPane1.setViewportView(tableSearchResult);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel1);

        add(jSplitPane1, java.awt.BorderLayout.CENTER);

    }

    private void txtKeywordsKeyReleased(java.awt.event.KeyEvent evt)
    {
        SearchQuery query = new SearchQuery();
        // The lowercased text is split on single spaces, so doubled spaces give empty keywords;
        // for example, "foo  bar" gives foo, an empty string and bar.
        query.m_keywords = txtKeywords.getText().toLowerCase().split(" ");
        
        Enumeration<TweakerPanel> e = m_tweakerPanels.elements();
        while (e.hasMoreElements()) 
        {
            e.nextElement().findTweakers(query);
        }
        // The count covers matches from all panels together.
        lblMatchCount.setText(query.m_result.size() + " results");
        
        m_searchResultModel.updateData(query.m_result);
    }
    
    
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JLabel lblMatchCount;
    private javax.swing.JTable tableSearchResult;
    private javax.swing.JTabbedPane tweakers;
    private javax.swing.JTextField txtKeywords;
    
}
