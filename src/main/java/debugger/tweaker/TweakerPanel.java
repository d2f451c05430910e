/*
 * Builds a panel of tweakers from an attribute tree read as XML and keeps it in step with later
 * snapshots of the same tree. Each snapshot is reduced to a name hash. A changed hash means the
 * structure changed, so the tweakers are rebuilt and focus goes back to the tweaker with the same
 * path. An unchanged hash means only values, ranges and descriptions are copied in place. Edits go
 * back out through the manager as one-attribute XML tagged with m_address, and searches walk the
 * Swing component tree.
 */
package debugger.tweaker;

import debugger.Attribute;
import debugger.AttributePanel;
import debugger.AttributeReader;
import debugger.AttributeWriter;
import debugger.MainPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Panel to show a list of tweakers.
 */

public class TweakerPanel extends AttributePanel
{
	/**
	 * Receives value changes, focus notices and detach requests, and is revalidated after a
	 * rebuild.
	 */
	TweakerManagerPanel		m_tweakerManager;
	/**
	 * Passed unchanged with every value sent to the manager, to say which target the edit belongs
	 * to.
	 */
	int						m_address;
	String					m_instanceName;
	/**
	 * Structure fingerprint of the tree shown now; updateValues compares against it to choose
	 * between rebuilding and updating in place.
	 */
	String					m_nameHash = "";

    public TweakerPanel(MainPanel mainPanel, TweakerManagerPanel tweakerManager, int address, String instanceName, InputStream in) throws IOException
    {
		super(mainPanel);
		setTabs(true);
        m_tweakerManager = tweakerManager;
        m_address = address;
		m_instanceName = instanceName;
		m_editable = true;
        initComponents();
		readXML(in);		
    }

	public void onConnectionStateChanged(boolean connected)
	{
		chkAutoRefresh.setEnabled(connected);
	}	
	
    /**
     * Replaces the whole attribute tree and records its name hash, so the next updateValues can
     * tell whether the structure moved.
     */
    public void readXML(InputStream in) throws IOException
    {
		readAttributes(AttributeReader.read(in));
		m_nameHash = AttributeReader.toNameHash(m_attributes);
    }	

	public boolean isAutoRefreshEnabled()
	{
		return chkAutoRefresh.isSelected();
	}

	/**
	 * Depth-first search of c's descendants, not c itself; true as soon as any of them holds
	 * keyboard focus.
	 */
	boolean childHasFocus(Container c)
	{
		for (int i=0; i<c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (child.hasFocus())
				return true;
			if ((child instanceof Container) && childHasFocus((Container)c.getComponent(i)))
				return true;
		}	
		return false;
	}

	/**
	 * The stream is read once into a tree that serves both branches, so the hash and the applied
	 * values come from the same snapshot.
	 */
	public void updateValues(InputStream in) throws IOException
	{
		Attribute attr = AttributeReader.read(in);
		String nameHash = AttributeReader.toNameHash(attr);
		if (!nameHash.equals(m_nameHash)) {
			// The path is remembered rather than the tweaker, because readAttributes replaces the
			// tweaker objects.
			String focusedTweakerPath = null;			
			for (Enumeration e=m_tweakers.elements(); e.hasMoreElements();) {
				Tweaker t = (Tweaker)e.nextElement();
				if (childHasFocus(t)) {
					focusedTweakerPath = t.getPath();
					break;
				}
			}
			readAttributes(attr);
			m_nameHash = nameHash;
			m_tweakerManager.revalidate();
			if (focusedTweakerPath != null) for (Enumeration e=m_tweakers.elements(); e.hasMoreElements();) {
				Tweaker t = (Tweaker)e.nextElement();
				if (t.getPath().equals(focusedTweakerPath)) {
					// Deferred on the event queue so the focus request and scrolling run after
					// events already queued, such as the layout pass that revalidate asks for.
					EventQueue.invokeLater(new TweakerFocusTask(t));
					break;
				}
			}	
		}
		else updateGroup(attr);
	}

	/**
	 * Recurses over the whole subtree, matching tweakers by attribute name; children are visited
	 * even when no tweaker matches the parent. A range is only replaced when the tweaker already
	 * has one and it differs, so a tweaker without a range never gains one here. Value and
	 * description are always overwritten.
	 */
	public void updateGroup(Attribute group)
	{
		Tweaker tweaker = (Tweaker)m_tweakers.get(group.m_name);
		if (tweaker != null) {
			if (tweaker.m_att.m_range != null && !tweaker.m_att.m_range.equals(group.m_range)) {
				tweaker.m_att.m_range = group.m_range;
				tweaker.updateRange();
			}
 			tweaker.m_att.m_value = group.m_value;
			tweaker.m_att.m_desc = group.m_desc;			
			tweaker.updateValue();
			tweaker.updateDescription();
		}
		for (int i=0; i<group.getChildCount(); i++) {
			Attribute child = (Attribute)group.getChildAt(i);
			updateGroup(child);		
		}
	}


	class TweakerFocusTask implements Runnable
	{
		Tweaker	m_tweaker;

		TweakerFocusTask(Tweaker t)
		{
			m_tweaker = t;
		}

		public void run()
		{
			m_tweakerManager.ensureTweakerVisible(m_tweaker);
			m_tweaker.requestFocus();
		}
	}

	/**
	 * Only the edited attribute is sent, wrapped in an attributes element. Any failure is printed
	 * and swallowed, so the edit stays in the UI even if sending fails.
	 */
	public void notifyValueChanged(Tweaker tweaker)
	{
		try {
			// Strings go to the device as the low 8 bits of each char, so the XML declares that encoding.
			String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
			xml += "<attributes>\n";
			xml += tweaker.m_att.toXml()+"\n";
			xml += "</attributes>\n";
			m_tweakerManager.setTweakableValue(m_address, xml);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void notifyTweakerGotFocus(Tweaker tweaker)
	{
		m_tweakerManager.notifyTweakerGotFocus(tweaker);
	}	

	public void findTweakers(TweakerManagerPanel.SearchQuery query)
	{
		findTweakers(m_centerPanel, query);
	}
	
	/**
	 * A tweaker matches when every keyword occurs in its lower-cased name. Keywords are not
	 * lower-cased here, so an empty keyword list matches every tweaker. Matching tweakers are not
	 * searched further. Tab panes are walked through their tab contents, and scroll panes only
	 * through the viewed component.
	 */
	protected void findTweakers(JComponent component, TweakerManagerPanel.SearchQuery query)
	{
		if (component instanceof Tweaker) {
			Tweaker tweaker = (Tweaker)component;
			boolean match = true;
			for (int i=0; i<query.m_keywords.length; i++) {
				if (tweaker.getName().toLowerCase().indexOf(query.m_keywords[i]) < 0) {
					match = false;
					break;
				}
			}
			if (match) {
				TweakerManagerPanel.SearchResult sr = new TweakerManagerPanel.SearchResult();
				sr.m_location = tweaker.getPath();
				sr.m_tweaker = tweaker;
				query.m_result.add(sr);
			}
		}
		else if (component instanceof JTabbedPane) {
			JTabbedPane tabbedPane = (JTabbedPane)component;
			for (int i=0; i<tabbedPane.getComponentCount(); i++) {
				findTweakers((JComponent)tabbedPane.getComponentAt(i), query);
			}
		}
		else if (component instanceof JScrollPane) {
			findTweakers((JComponent)((JScrollPane)component).getViewport().getView(), query);	
		}
		else if (component instanceof JComponent) {
			for (int i=0; i<component.getComponentCount(); i++) {
				findTweakers((JComponent)component.getComponent(i), query);		
			}
		}
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        jPanel1 = new javax.swing.JPanel();
        btnDetach = new javax.swing.JButton();
        btnSaveAs = new javax.swing.JButton();
        chkAutoRefresh = new javax.swing.JCheckBox();

        setLayout(new java.awt.BorderLayout());

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        btnDetach.setText("Detach");
        btnDetach.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnDetachActionPerformed(evt);
            }
        });

        jPanel1.add(btnDetach);

        btnSaveAs.setText("Export...");
        btnSaveAs.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnSaveAsActionPerformed(evt);
            }
        });

        jPanel1.add(btnSaveAs);

        chkAutoRefresh.setText("Auto Refresh");
        // No listener is attached; the state is read through isAutoRefreshEnabled and enabled or
        // disabled by onConnectionStateChanged.
        jPanel1.add(chkAutoRefresh);

        add(jPanel1, java.awt.BorderLayout.PAGE_START);

    }

    private void btnSaveAsActionPerformed(java.awt.event.ActionEvent evt)
    {
        try {
			JFileChooser chooser = new JFileChooser(".");
			// Suggests a file in the current directory named after m_className with a .xml suffix.
			chooser.setSelectedFile(new File("./"+m_className+".xml"));			
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				// Exports the full attribute tree held now, not only the tweakers that were
				// edited.
				AttributeWriter.write(m_attributes, new FileOutputStream(chooser.getSelectedFile()));
			}
        }
        catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not export the attributes: " + e.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
        }		
    }

    private void btnDetachActionPerformed(java.awt.event.ActionEvent evt)
    {
    	// The manager decides where the detached panel goes.
    	m_tweakerManager.detachPanel(this);
    }
    
    
    private javax.swing.JButton btnDetach;
    private javax.swing.JButton btnSaveAs;
    private javax.swing.JCheckBox chkAutoRefresh;
    private javax.swing.JPanel jPanel1;

}
