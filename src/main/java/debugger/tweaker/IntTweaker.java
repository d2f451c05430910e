/*
 * Accepts a text entry only if it parses as an int, so "007" is set as "7" before the event is
 * passed on; other text, including values beyond int range, is dropped.
 */
package debugger.tweaker;

import java.awt.event.ActionEvent;

/*
Int Attribute Panel
*/
public class IntTweaker extends StringTweaker
{
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            m_att.m_value = "" + Integer.parseInt(m_value.getText());
            super.actionPerformed(evt);
        }
        catch(NumberFormatException e)
        {
        }
    }
}
