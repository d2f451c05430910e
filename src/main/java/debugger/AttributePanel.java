package debugger;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import debugger.tweaker.Tweaker;
import debugger.tweaker.TweakerGroup;

/**
 * Shows an attribute tree as rows of tweakers. Top-level groups are tabs when tabs are on, nested
 * groups are framed TweakerGroups, and each leaf is one Tweaker row.
 */
public class AttributePanel extends JPanel
{
    protected MainPanel  m_mainPanel;
    protected boolean    m_tabs;
    protected boolean    m_editable;
    protected Attribute  m_attributes;
    protected String     m_className;
    protected JComponent m_centerPanel;
    /**
     * The tweakers of the current tree, by attribute name.
     */
    protected Hashtable  m_tweakers = new Hashtable();

    public AttributePanel(MainPanel mainPanel)
    {
        m_mainPanel = mainPanel;
        setLayout(new BorderLayout());
    }

    public void setTabs(boolean tabs)
    {
        m_tabs = tabs;
    }

    public boolean isEditable()
    {
        return m_editable;
    }

    public MainPanel getMainPanel()
    {
        return m_mainPanel;
    }

    /**
     * Replaces the shown tree. The root's children are laid out in order: with tabs, each group
     * becomes a tab and leaves directly under the root share a tab named after the class; without
     * tabs, everything goes into one scrolling column.
     */
    public void readAttributes(Attribute attributes)
    {
        m_attributes = attributes;
        m_className = attributes.m_name;
        m_tweakers.clear();

        if (m_centerPanel != null)
            remove(m_centerPanel);

        if (m_tabs)
        {
            JTabbedPane tabs = new JTabbedPane();
            JPanel rootTab = null;
            for (int i = 0; i < attributes.getChildCount(); i++)
            {
                Attribute child = (Attribute) attributes.getChildAt(i);
                if (isGroup(child))
                {
                    TweakerGroup tab = new TweakerGroup(child.m_name);
                    addChildren(child, tab.createContainer(true));
                    tabs.addTab(child.m_name, tab);
                }
                else
                {
                    if (rootTab == null)
                    {
                        TweakerGroup tab = new TweakerGroup(m_className);
                        rootTab = tab.createContainer(true);
                        tabs.insertTab(m_className, null, tab, null, 0);
                    }
                    rootTab.add(createTweaker(child));
                }
            }
            for (int i = 0; i < tabs.getTabCount(); i++)
                ((TweakerGroup) tabs.getComponentAt(i)).getContainer().add(Box.createVerticalGlue());
            m_centerPanel = tabs;
        }
        else
        {
            TweakerGroup all = new TweakerGroup(m_className);
            addChildren(attributes, all.createContainer(true));
            all.getContainer().add(Box.createVerticalGlue());
            m_centerPanel = all;
        }

        add(m_centerPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * Adds a framed TweakerGroup for each group and a tweaker row for each leaf of group.
     */
    void addChildren(Attribute group, JPanel container)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            Attribute child = (Attribute) group.getChildAt(i);
            if (isGroup(child))
            {
                TweakerGroup frame = new TweakerGroup(child.m_name);
                addChildren(child, frame.createContainer(false));
                container.add(frame);
            }
            else
                container.add(createTweaker(child));
        }
    }

    Tweaker createTweaker(Attribute att)
    {
        Tweaker tweaker = Tweaker.getTweaker(this, att);
        m_tweakers.put(att.m_name, tweaker);
        return tweaker;
    }

    static boolean isGroup(Attribute att)
    {
        return att.m_type.equals("group") || att.getChildCount() > 0;
    }

    /**
     * Called by a tweaker after it changed its attribute's value. Subclasses send it on.
     */
    public void notifyValueChanged(Tweaker tweaker)
    {
    }

    /**
     * Called when focus enters a tweaker's row. Subclasses track it.
     */
    public void notifyTweakerGotFocus(Tweaker tweaker)
    {
    }
}
