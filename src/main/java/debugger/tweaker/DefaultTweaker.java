/*
 * A fallback panel that only shows the attribute's raw value text in a label, with no editing.
 */
package debugger.tweaker;

import javax.swing.JLabel;

/*
Default Attribute Panel
*/
public class DefaultTweaker extends Tweaker
{
    JLabel m_value;

    protected void init()
    {
        m_value = new JLabel();
        add(m_value);
    }

    public void updateValue()
    {
        m_value.setText(m_att.m_value);
    }
}
