/*
 * Shows a boolean attribute as a check box and writes each click back to the attribute as the text
 * true or false, then notifies the owning attribute panel.
 */
package debugger.tweaker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/*
Bool Attribute Panel
*/
public class BoolTweaker extends Tweaker implements ActionListener
{
    JCheckBox m_value;

    protected void init()
    {
        // Checkbox
        m_value = new JCheckBox();
        m_value.addActionListener(this);
        m_value.setEnabled(isEditable());
        add(m_value);
    }

    public void actionPerformed(ActionEvent evt)
    {
        m_att.m_value = m_value.isSelected() ? "true" : "false";
        m_attPanel.notifyValueChanged(this);
    }

    public void updateValue()
    {
        // Both "1" and "true", in any case, count as checked, but a click always stores "true" or
        // "false", so a value of "1" becomes "true" after the first toggle.
        m_value.setSelected(m_att.m_value.equalsIgnoreCase("1") ||
                            m_att.m_value.equalsIgnoreCase("true"));
    }
}
