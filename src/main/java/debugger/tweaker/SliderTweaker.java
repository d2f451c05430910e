/*
 * Edits a numeric attribute with a slider whose limits come from a "[min, max]" pair in the
 * attribute's range text. When max is under 256 the slider works in steps of 1/256 so that
 * fractional values can be set; otherwise it uses the values directly. updateValue moves the
 * slider to the attribute's value without firing a change, and stateChanged turns the slider
 * position back into text and notifies the attribute panel.
 */
package debugger.tweaker;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
Slider Attribute Panel
*/
public class SliderTweaker extends Tweaker implements ChangeListener
{
    // Controls
    JSlider m_slider;
    JLabel m_value;

    double m_min;
    double m_max;
    double m_range;

    static final double SCALE_FACTOR = 256;

    protected void init()
    {
        // Takes the text between the first '[' and the next ']' and splits it at the first comma,
        // so "[0, 1]" gives a min of 0 and a max of 1.
        String range = m_att.m_range.substring(m_att.m_range.indexOf('[') + 1, m_att.m_range.indexOf(']'));
        int sep = range.indexOf(',');
        m_min = Double.parseDouble(range.substring(0, sep).trim());
        m_max = Double.parseDouble(range.substring(sep + 1).trim());
        m_range = m_max - m_min;

        m_slider = new JSlider();
        m_slider.setEnabled(isEditable());
        // For the range [0, 1] the slider runs from 0 to 256, so a slider value of 128 means 0.5;
        // for [0, 1000] it runs from 0 to 1000 one to one.
        if(m_max < SCALE_FACTOR)
        {
            m_slider.setMinimum((int)(m_min * SCALE_FACTOR));
            m_slider.setMaximum((int)(m_max * SCALE_FACTOR));
        }
        else
        {
            m_slider.setMinimum((int)m_min);
            m_slider.setMaximum((int)m_max);
        }
        m_slider.setPreferredSize(new Dimension(200, 20));
        m_slider.addChangeListener(this);

        m_value = new JLabel();

        add(m_slider);
        add(m_value);
    }

    public void updateValue()
    {
        // The listener is removed while the slider is set, so setting it does not write the value
        // back or notify the panel.
        m_slider.removeChangeListener(this);
        if(m_max < SCALE_FACTOR)
            m_slider.setValue((int)(Double.parseDouble(m_att.m_value) * SCALE_FACTOR));
        else
            m_slider.setValue((int)Double.parseDouble(m_att.m_value));
        m_slider.addChangeListener(this);
        updateLabel();
    }

    public void updateLabel()
    {
        m_value.setText(m_att.m_value);
    }

    public void stateChanged(ChangeEvent e)
    {
        if(m_max < SCALE_FACTOR)
        {
            // Int attributes in the scaled mode are truncated: a slider value of 300 on a [0, 10]
            // range gives 300 / 256 = 1.17, which is stored as "1".
            if(m_att.m_type.equals("int"))
                m_att.m_value = Integer.toString((int)(m_slider.getValue() / SCALE_FACTOR));
            else
                m_att.m_value = Double.toString(m_slider.getValue() / SCALE_FACTOR);
        }
        else
            m_att.m_value = Integer.toString(m_slider.getValue());
        updateLabel();
        m_attPanel.notifyValueChanged(this);
    }
}
