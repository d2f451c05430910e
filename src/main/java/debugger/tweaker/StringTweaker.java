/*
 * Edits an attribute value as a one-line text field plus a "..." button that hands the value to a
 * separate string editor. init builds both widgets, and updateValue refills them from the
 * attribute. Pressing Enter, or leaving a changed field, writes the text back to the attribute and
 * tells the attribute panel.
 */
package debugger.tweaker;

import debugger.StringAttributeEditor;

public class StringTweaker extends Tweaker implements java.awt.event.ActionListener, java.awt.event.FocusListener
{
    javax.swing.JPanel     m_panel;
    javax.swing.JTextField m_value;
    javax.swing.JButton    m_button;
    
    protected void init()
    {
        m_panel = new javax.swing.JPanel();
        m_panel.setLayout(new javax.swing.BoxLayout(m_panel, javax.swing.BoxLayout.X_AXIS));

        m_value = new javax.swing.JTextField();
        m_value.setPreferredSize(new java.awt.Dimension(300,20));
        m_value.addActionListener(this);
        // isEditable reads m_attPanel and m_att, which the base init sets before it calls this
        // hook.
        m_value.setEditable(isEditable());
        
        m_button = new javax.swing.JButton();
        m_button.setText("...");
        m_button.setPreferredSize(new java.awt.Dimension(20,20));
        m_button.setVisible(false);
        m_button.addActionListener(this);
    
        m_panel.add(m_value);
        m_panel.add(m_button);
        
        add(m_panel);
    }
    
    public void actionPerformed(java.awt.event.ActionEvent evt) 
    {
        System.out.println(evt);
        // A null event comes from focusLost and, like Enter, commits the field's text.
        if (evt != null && evt.getSource() == m_button) {
            (new StringAttributeEditor()).edit(getStringEditorHandler());
        } else {
            m_att.m_value = m_value.getText();
            m_attPanel.notifyValueChanged(this);
        }
    }
    
    public void focusGained(java.awt.event.FocusEvent e) {
        super.focusGained(e);
    }
    
    public void focusLost(java.awt.event.FocusEvent e)    
    {
        // Leaving a changed field commits its text, the same as pressing Enter. The field shows line
        // breaks as spaces, so an untouched value with lines is left as it is.
        if (!m_value.getText().equals(m_att.m_value.replace('\n', ' '))) actionPerformed(null);
    }
    
    public void updateValue()
    {
        // Example: a value 400 pixels wide in the field's font beats the 300-pixel preferred width
        // and shows the button; any newline shows it too.
        int w = m_value.getFontMetrics(m_value.getFont()).stringWidth(m_att.m_value);
        m_button.setVisible(w > m_value.getPreferredSize().width || m_att.m_value.contains("\n"));
        m_value.setText(m_att.m_value);
    }
}
