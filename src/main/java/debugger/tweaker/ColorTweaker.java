/*
 * Edits a color attribute stored as an ARGB hex string, using four 0 to 255 sliders for red,
 * green, blue and alpha, a color chooser dialog, a swatch and a text readout. The sliders and the
 * dialog button exist only when the attribute is editable; otherwise only the swatch and the
 * readout are shown. updateValue parses the attribute and pushes the color to every control, while
 * slider moves and dialog picks save the new color to the attribute and notify the attribute
 * panel. saveValue and updateLabelValue are the hooks that subclasses override to use a different
 * text format.
 */
package debugger.tweaker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
Color Attribute Panel
*/
public class ColorTweaker extends Tweaker implements ActionListener, ChangeListener
{
    /**
     * Indices into m_channels, in the same order as the CHANNELS labels.
     */
    static final int RED = 0;
    static final int GREEN = 1;
    static final int BLUE = 2;
    static final int ALPHA = 3;
    static final String[] CHANNELS = {"R", "G", "B", "A"};

    // Controls
    JSlider[] m_channels;
    JButton m_button;
    JLabel m_sample;
    JLabel m_value;

    protected void init()
    {
        m_sample = new JLabel("    ");
        m_sample.setOpaque(true);
        m_value = new JLabel();

        if(isEditable())
        {
            m_channels = new JSlider[CHANNELS.length];
            for(int i = 0; i < m_channels.length; i++)
            {
                m_channels[i] = new JSlider();
                m_channels[i].setMinimum(0);
                m_channels[i].setMaximum(255);
                m_channels[i].setPreferredSize(new Dimension(75, 24));
                m_channels[i].addChangeListener(this);

                add(new JLabel(CHANNELS[i] + ":"));
                add(m_channels[i]);
            }

            // Init dialog button
            m_button = new JButton(" ... ");
            m_button.addActionListener(this);
            add(m_button);
        }
        add(m_sample);
        add(m_value);
    }

    public void updateValue()
    {
        try
        {
            // The value is parsed as a long because a hex value with alpha above 7f, such as
            // "ff0000ff", is larger than Integer.MAX_VALUE; the cast keeps the low 32 bits, which
            // is the ARGB int with alpha in the top byte.
            int argb = (int)Long.parseLong(m_att.m_value, 16);
            updateColor(new Color(argb, true), true);
        }
        catch(NumberFormatException e)
        {
            // A malformed value is printed, and the controls keep their previous color.
            e.printStackTrace();
        }
    }

    void updateColor(Color color, boolean channels)
    {
        m_sample.setBackground(color);
        updateLabelValue(color);

        // The sliders are detached while they are set, so moving them one by one cannot fire
        // stateChanged and save a half-updated color; channels is false when the call comes from a
        // slider, which already holds the value.
        if(channels && m_channels != null)
        {
            for(int i = 0; i < m_channels.length; i++)
            {
                m_channels[i].removeChangeListener(this);
            }
            m_channels[ALPHA].setValue(color.getAlpha());
            m_channels[RED].setValue(color.getRed());
            m_channels[GREEN].setValue(color.getGreen());
            m_channels[BLUE].setValue(color.getBlue());
            for(int i = 0; i < m_channels.length; i++)
            {
                m_channels[i].addChangeListener(this);
            }
        }
    }

    public void actionPerformed(ActionEvent evt)
    {
        Color color = JColorChooser.showDialog(this,
                "Select color",
                m_sample.getBackground());

        if(color != null)
        {
            // The chooser's pick keeps its RGB but takes its alpha from the alpha slider: a pick
            // of 336699 with the slider at 128 gives 80336699.
            color = new Color(color.getRGB() & 0xFFFFFF |
                              (m_channels[ALPHA].getValue()) << 24, true);
            saveValue(color);
            updateColor(color, true);
            m_attPanel.notifyValueChanged(this);
        }
    }

    public void stateChanged(ChangeEvent e)
    {
        // The color is built from all four sliders, and updateColor is called with channels set to
        // false so that the sliders are not reset while the user drags one.
        Color color = new Color(m_channels[RED].getValue(),
                                m_channels[GREEN].getValue(),
                                m_channels[BLUE].getValue(),
                                m_channels[ALPHA].getValue());
        saveValue(color);
        updateColor(color, false);
        repaint();
        m_attPanel.notifyValueChanged(this);
    }

    protected void updateLabelValue(Color color)
    {
        m_value.setText("R=" + color.getRed() + " " +
                        "G=" + color.getGreen() + " " +
                        "B=" + color.getBlue() + " " +
                        "A=" + color.getAlpha());
    }

    protected void saveValue(Color color)
    {
        // Leading zeros are dropped, so opaque red is saved as "ffff0000" and fully transparent
        // blue as "ff"; updateValue reads both forms back.
        m_att.m_value = Integer.toHexString(color.getRGB());
    }
}
