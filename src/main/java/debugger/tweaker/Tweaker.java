/*
 * Base row panel for one attribute, plus the factory that builds the right subclass for it.
 * getTweaker derives a class name from the attribute's type and range and loads it through a
 * shared cache or the main panel's class loaders. When no instance results, it falls back to
 * DefaultTweaker. The final init stores the panel and attribute, adds a bold label, runs the
 * subclass hooks init and updateValue, hooks focus on the row and its widgets, then appends a blue
 * description label. Focus on those widgets is reported to the attribute panel.
 */
package debugger.tweaker;

import debugger.Attribute;
import debugger.AttributePanel;
import debugger.MainPanel;

public class Tweaker extends javax.swing.JPanel implements java.awt.event.FocusListener
{
    static java.awt.Font s_boldFont;
    /**
     * Caches loaded classes by full name; only successful loads are stored, so a missing class is
     * looked up again on each call.
     */
    static java.util.Hashtable s_classMapping = new java.util.Hashtable();
    
    protected AttributePanel m_attPanel;
    protected Attribute      m_att;
    protected javax.swing.JLabel m_desc;
    
    public static Tweaker getTweaker(AttributePanel attPanel, Attribute att)
    {
        if (s_boldFont == null) s_boldFont = new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11);
        
        Tweaker instance = null;
        
        try 
        {
            // An empty name skips the lookup and ends in DefaultTweaker.
            if (att.m_name.length() > 0)
            {
                // The first matching test picks the suffix: a range starting with {list}, then a
                // range holding "=", then one holding "[", then a value equal to {button} ignoring
                // case; otherwise plain Tweaker.
                String tweaker = "Tweaker";
                
                if (att.m_range != null && att.m_range.startsWith("{list}")) {
                    tweaker = "ListTweaker";
                } else if (att.m_range != null && att.m_range.indexOf("=") >= 0) {
                    tweaker = "ChoiceTweaker";
                } else if (att.m_range != null && att.m_range.indexOf("[") >= 0) {
                    tweaker = "SliderTweaker";
                } else if (att.m_value != null && att.m_value.compareToIgnoreCase("{button}") == 0) {
                    tweaker = "ButtonTweaker";
                }
                    
                // Example: type "string" with no range gives debugger.tweaker.StringTweaker, and
                // type "int" with range "[0,10]" gives debugger.tweaker.IntSliderTweaker. An empty
                // type makes substring throw, which the outer catch turns into the fallback.
                String className = "debugger.tweaker." + att.m_type.substring(0,1).toUpperCase() + att.m_type.substring(1) + tweaker;
                
                Class cls = (Class) s_classMapping.get(className);
                
                if (cls == null)
                {
                    try {
                        cls = Class.forName(className);
                        s_classMapping.put(className, cls);
                    } catch (ClassNotFoundException cnfe) {
                        // Each extra loader is tried in order and the first success is cached; if
                        // none loads the class, cls stays null and the fallback is used.
                        java.util.Vector cl = MainPanel.getClassLoaders();
                        
                        for (int i = 0; i < cl.size(); i ++)
                        {
                            try {
                                cls = Class.forName(className, false, (ClassLoader) cl.get(i));
                                s_classMapping.put(className, cls);
                                break;
                            } catch (Exception ex)
                            {
                                
                            }
                        }
                    }
                } 
                
                if (cls != null)
                {
                    try {
                        // A loaded class that is not a Tweaker fails this cast and lands in the
                        // outer catch.
                        instance = (Tweaker) cls.newInstance();
                        instance.init(attPanel, att);
                    } catch (IllegalAccessException iae) {
                        iae.printStackTrace();
                    } catch (InstantiationException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        } catch (Exception e)
        {
            System.out.println(att.m_name + ": " + e.toString());
            instance = null;
        }
        
        // The fallback shows its value in red, marking that no specific tweaker was built.
        if (instance == null) 
        {
            instance = new DefaultTweaker();
            instance.init(attPanel, att);
            ((DefaultTweaker) instance).m_value.setForeground(java.awt.Color.red);
        }
        
        return  instance;
    }

    /**
     * Order matters: the fields come first because subclass hooks read them, and the widgets exist
     * before updateValue fills them. Focus listeners are added after the widgets, and the
     * description label is added last.
     */
    final void init(AttributePanel attPanel, Attribute att)
    {
        m_attPanel    = attPanel;
        m_att      = att;

        setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10,2));
        setMaximumSize(new java.awt.Dimension(2000,32));
        
        if (getLabel() != null)
        {
            javax.swing.JLabel label = new javax.swing.JLabel(getLabel());
            label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD));
            label.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            label.setPreferredSize(new java.awt.Dimension(180, 20));
            add(label);
        }

        init();
        updateValue();
        registerFocusListeners(this);
        
        m_desc = new javax.swing.JLabel();
        m_desc.setForeground(java.awt.Color.BLUE);
        add(m_desc);
        if (att.m_desc != null && att.m_desc.length() > 0) {
            m_desc.setText(att.m_desc);
        }
    }

    protected void init()
    {
    }

    public boolean isEditable()
    {
        return m_attPanel.isEditable() && m_att.m_editable;
    }

    public String getName()
    {
        return m_att.m_name;
    }
    
    
    public String getLabel()
    {
        return m_att.m_name;
    }
    
    public debugger.StringEditorHandler getStringEditorHandler()
    {
        return m_attPanel.getMainPanel().getStringEditorHandler(m_att);
    }
    
    
    public void updateValue()
    {
    }
    
    public void updateRange()
    {
    }
    
    public void updateDescription()
    {
        m_desc.setText(m_att.m_desc);
    }

    /**
     * Builds a dotted path upward but stops before the topmost attribute, whose name is left out.
     * Example: root R holding G holding A gives "G.A". m_att must have a parent, since
     * hasParentAttribute is called on it.
     */
    public String getPath() {
        String path = m_att.getName();
        Attribute att;
        
        att = m_att.getParentAttribute();
        
        while (att.hasParentAttribute()) {
            path = att.getName() + "." + path;
            att = att.getParentAttribute();
        }
        
        return path;
    }
    
    /**
     * Walks the whole component tree so focus in any nested field reaches focusGained.
     */
    private void registerFocusListeners(java.awt.Component c) {
        c.addFocusListener(this);
        if (c instanceof java.awt.Container) {
            java.awt.Container container = (java.awt.Container) c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                registerFocusListeners(container.getComponent(i));
            }
        }
    }
    
    public void focusGained(java.awt.event.FocusEvent e) {
        m_attPanel.notifyTweakerGotFocus(this);
    }

    public void focusLost(java.awt.event.FocusEvent e) {
    }

}
