/*
 * Panel holding a named group of tweakers stacked vertically, either inside a scroll pane or
 * framed by a rounded border with the name painted on it. createContainer picks the form and
 * returns the panel that callers must add rows to. getContainer returns that same panel and is
 * null before the first call.
 */
package debugger.tweaker;

public class TweakerGroup extends javax.swing.JPanel
{
    String m_name;
    javax.swing.JPanel      m_container;
    /**
     * The 16-pixel top inset leaves room for the title painted over the frame's top edge.
     */
    java.awt.Insets   m_insets       = new java.awt.Insets(16, 8, 8, 8);
    boolean         m_drawTitle;
    
    
    public TweakerGroup(String name)
    {
        m_name = name;
    }
    
    public String getName()
    {
        return m_name;
    }
    
    public javax.swing.JPanel getContainer()
    {
        return m_container;
    }
    
    public javax.swing.JPanel createContainer(boolean scroll)
    {
        m_container = this;
            
        if (scroll)
        {
            setLayout(new java.awt.BorderLayout());
            javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
            add(jScrollPane1, java.awt.BorderLayout.CENTER);
            m_container = new javax.swing.JPanel();
            jScrollPane1.setViewportView(m_container);
            jScrollPane1.getVerticalScrollBar().setUnitIncrement(50);
        } else 
        {
            m_drawTitle = true;
        }
            
        m_container.setLayout(new javax.swing.BoxLayout(m_container, javax.swing.BoxLayout.Y_AXIS));
            
        return m_container;
    }
    
    public java.awt.Insets getInsets()
    {
        return m_insets;
    }
    
    public void paint(java.awt.Graphics g)
    {
        super.paint(g);
        
        if (m_drawTitle)
        {
            g.setColor(java.awt.Color.GRAY);
            // The frame starts at half the top inset, y 8, so the title with baseline 12 straddles
            // its top line.
            g.drawRoundRect(m_insets.left, m_insets.top/2, 
                            getWidth() - m_insets.left - m_insets.right - 1, 
                            getHeight() - m_insets.top/2 - m_insets.bottom - 1, 10, 10);

            g.setColor(java.awt.SystemColor.control);
            // A control-colored box 10 pixels wider than the name, starting at x 20, blanks the
            // frame line behind the text drawn at x 25.
            g.fillRect(20, 0, (int) g.getFontMetrics().getStringBounds(m_name, g).getWidth() + 10, 12);
            g.setColor(java.awt.Color.BLACK);
            g.drawString(m_name, 25, 12);
        }
    }
}
