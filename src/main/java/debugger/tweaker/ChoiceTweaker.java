/*
 * Shows an attribute whose range is a semicolon-separated list of choices in a combo box, and
 * stores the chosen entry's value back into the attribute. Each entry is either a bare value or
 * value=label; Item splits the entry so that the combo shows the label with the value in brackets,
 * while the attribute keeps only the value. updateRange rebuilds the items and updateValue
 * reselects the entry that matches the current value, and neither of them reports a user change.
 */
package debugger.tweaker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JComboBox;

/*
Choice Attribute Panel
*/
public class ChoiceTweaker extends Tweaker implements ActionListener
{
    JComboBox m_comboBox;
    /**
     * True while updateRange fills the combo box, so the action events fired by adding items and
     * by setSelectedIndex are not taken as user edits.
     */
    boolean m_adjusting;

    static class Item
    {
        String text;
        String value;

        Item(String desc)
        {
            text = getText(desc);
            value = getValue(desc);
        }

        public String toString()
        {
            return text;
        }

        /**
         * Finds the display text for one value within a whole range string: for the range
         * "0=Off;1=On" and the value "1" it returns "On (1)", and for a value that is not listed
         * it returns the value itself.
         */
        static String getText(String desc, String value)
        {
            StringTokenizer st = new StringTokenizer(desc, ";");
            while(st.hasMoreTokens())
            {
                String item = st.nextToken();
                if(getValue(item).equals(value)) return getText(item);
            }
            return value;
        }

        static String getText(String desc)
        {
            int sep = desc.indexOf('=');
            // "1=On" is shown as "On (1)" and a token without '=' is shown as it is; only the
            // first '=' splits, so any later ones stay in the label.
            return sep >= 0 ? desc.substring(sep + 1) + " (" + getValue(desc) + ")" : desc;
        }

        static String getValue(String desc)
        {
            int sep = desc.indexOf('=');
            return sep >= 0 ? desc.substring(0, sep) : desc;
        }
    }

    protected void init()
    {
        // Combo box
        m_comboBox = new JComboBox();
        // The items are filled before the listener is attached, so the initial selection is not
        // reported as a change.
        updateRange();
        m_comboBox.addActionListener(this);
        m_comboBox.setEnabled(isEditable());
        add(m_comboBox);
    }

    public void actionPerformed(ActionEvent evt)
    {
        if(m_comboBox.getSelectedItem() != null && !m_adjusting)
        {
            m_att.m_value = ((Item)m_comboBox.getSelectedItem()).value;
            m_attPanel.notifyValueChanged(this);
        }
    }

    public void updateValue()
    {
        // The listener is detached while the index is set, so reselecting neither writes back to
        // the attribute nor notifies the panel.
        m_comboBox.removeActionListener(this);
        for(int i = 0; i < m_comboBox.getItemCount(); i++)
        {
            Item item = (Item)m_comboBox.getItemAt(i);
            // If no item matches, the previous selection stays; if several items match, the last
            // one is selected.
            if(item.value.equals(m_att.m_value))
                m_comboBox.setSelectedIndex(i);
        }
        m_comboBox.addActionListener(this);
    }

    public void updateRange()
    {
        // Configure the ComboBox
        m_adjusting = true;
        // removeAllItems and addItem can fire action events on the combo box; m_adjusting makes
        // actionPerformed ignore them.
        m_comboBox.removeAllItems();
        StringTokenizer st = new StringTokenizer(m_att.m_range, ";");
        int index = 0;
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            Item item = new Item(token);
            m_comboBox.addItem(item);
            if(item.value.equals(m_att.m_value))
                m_comboBox.setSelectedIndex(index);
            index++;
        }
        m_adjusting = false;
    }
}
