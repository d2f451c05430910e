/*
 * Accepts a text entry only if it parses as a float, and sets the attribute to the normalized
 * form, such as "1.0" for "1", before passing the event on; unparsable text is dropped without
 * that call.
 */
package debugger.tweaker;

import java.awt.event.ActionEvent;

/*
Float Attribute Panel
*/
public class FloatTweaker extends StringTweaker
{
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            m_att.m_value = "" + Float.parseFloat(m_value.getText());
            super.actionPerformed(evt);
        }
        catch (NumberFormatException e)
        {
        }
    }
}
