/*
 * Shows an attribute's choices as a scrolling list and writes the selected entry's value back to
 * the attribute. The choices come from the range text after the first '}', split on ';', and each
 * is a bare value or value=label. updateRange rebuilds the list and sizes the scroll area to fit
 * up to 24 rows, while updateValue reselects the current value. m_adjusting keeps both of these
 * from being reported as user edits.
 */
package debugger.tweaker;

import java.awt.Dimension;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/*
List Attribute Panel
*/
public class ListTweaker extends Tweaker implements ListSelectionListener
{
    JScrollPane m_scroll;
    JList m_list;
    DefaultListModel m_model;
    /**
     * Set while the code itself changes the selection, so valueChanged skips writing back and
     * notifying.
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
         * Looks up the display text for one value in a full range string, and falls back to the
         * value itself when it is not listed.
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

        /**
         * Only the first '=' splits the value from the label; "2=Two" is shown as "Two (2)".
         */
        static String getText(String desc)
        {
            int sep = desc.indexOf('=');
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
        m_model = new DefaultListModel();
        m_list = new JList(m_model);
        m_scroll = new JScrollPane(m_list);
        // The list is filled before the listener is attached, so the initial selection is not
        // reported.
        updateRange();
        m_list.addListSelectionListener(this);
        m_list.setEnabled(isEditable());
        add(m_scroll);
    }

    public void valueChanged(ListSelectionEvent evt)
    {
        // getValueIsAdjusting filters out the intermediate events of a click or drag, so only the
        // final selection is stored.
        if(!evt.getValueIsAdjusting() && m_list.getSelectedValue() != null && !m_adjusting)
        {
            m_att.m_value = ((Item)m_list.getSelectedValue()).value;
            m_attPanel.notifyValueChanged(this);
        }
    }

    public void updateValue()
    {
        m_adjusting = true;
        for(int i = 0; i < m_model.getSize(); i++)
        {
            Item item = (Item)m_model.get(i);
            if(item.value.equals(m_att.m_value))
                m_list.setSelectedIndex(i);
        }
        m_adjusting = false;
    }

    public void updateRange()
    {
        // Configure the list
        m_adjusting = true;
        m_model.removeAllElements();
        // The text up to and including the first '}' is skipped; with no '}', indexOf returns -1
        // and the whole range is used.
        StringTokenizer st = new StringTokenizer(m_att.m_range
                .substring(m_att.m_range.indexOf('}') + 1), ";");
        int index = 0;
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            Item item = new Item(token);
            m_model.addElement(item);
            if(item.value.equals(m_att.m_value))
                m_list.setSelectedIndex(index);
            index++;
        }

        // Update the height
        int visibleCount = Math.min(m_model.getSize(), 24);
        int height = visibleCount * 16;
        m_scroll.setPreferredSize(new Dimension(300, height));
        m_scroll.setMaximumSize(new Dimension(m_list.getWidth(), height));
        setMaximumSize(new Dimension(2000, height + 10));
        m_adjusting = false;
    }
}
