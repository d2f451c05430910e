/*
 * Shows an attribute as a button labelled with the attribute's name; pressing it changes no value
 * and only notifies the attribute panel.
 */
package debugger.tweaker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/*
Button Attribute Panel
*/
public class ButtonTweaker extends Tweaker implements ActionListener
{
    JButton m_button;

    protected void init()
    {
        // Button
        m_button = new JButton(m_att.m_name);
        m_button.addActionListener(this);
        m_button.setEnabled(isEditable());
        add(m_button);
    }

    public void actionPerformed(ActionEvent evt)
    {
        m_attPanel.notifyValueChanged(this);
    }

    /**
     * The label is empty because the button itself already shows the attribute's name.
     */
    public String getLabel()
    {
        return "";
    }
}
