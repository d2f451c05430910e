package debugger.tweaker;

import java.awt.Color;
import java.util.StringTokenizer;

/*
Colorf Attribute Panel
*/
public class ColorfTweaker extends ColorTweaker
{
    /**
     * Expects four comma-separated floats "r, g, b, a" in 0..1. With fewer tokens nextToken
     * throws, and Color rejects out-of-range components.
     */
    public void updateValue()
    {
        StringTokenizer st = new StringTokenizer(m_att.m_value, ",");
        float r = Float.parseFloat(st.nextToken().trim());
        float g = Float.parseFloat(st.nextToken().trim());
        float b = Float.parseFloat(st.nextToken().trim());
        float a = Float.parseFloat(st.nextToken().trim());
        updateColor(new Color(r, g, b, a), true);
    }

    /**
     * Shows the stored floats, not the color argument, so the text matches m_att.m_value exactly.
     */
    protected void updateLabelValue(Color color)
    {
        StringTokenizer st = new StringTokenizer(m_att.m_value, ",");
        float r = Float.parseFloat(st.nextToken().trim());
        float g = Float.parseFloat(st.nextToken().trim());
        float b = Float.parseFloat(st.nextToken().trim());
        float a = Float.parseFloat(st.nextToken().trim());
        m_value.setText("R=" + r + " " +
                        "G=" + g + " " +
                        "B=" + b + " " +
                        "A=" + a);
    }

    /**
     * Built from the color, not the sliders, since the chooser saves before it moves the sliders to
     * its color. A channel at 128 is saved as 0.5019608.
     */
    protected void saveValue(Color color)
    {
        m_att.m_value = color.getRed() / 255f + ", " +
                        color.getGreen() / 255f + ", " +
                        color.getBlue() / 255f + ", " +
                        color.getAlpha() / 255f;
    }
}
