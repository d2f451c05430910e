package debugger;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.Hashtable;

/**
 * Gives each name its own colour, chosen the first time the name is asked for and kept until
 * reset. Hues are spread by the golden ratio so that consecutive names get distinct colours.
 */
public class AutoColoring
{
	/**
	 * Height of the boxes the gradients are made for (the timeline's event boxes).
	 */
	static final int GRADIENT_HEIGHT = 17;

	Hashtable<String, Color> m_colors = new Hashtable<String, Color>();
	Hashtable<String, Paint> m_gradients = new Hashtable<String, Paint>();
	int m_nextIndex = 0;

	public AutoColoring()
	{
	}

	public Color getColor(String name)
	{
		Color color = m_colors.get(name);
		if (color == null)
		{
			float hue = (m_nextIndex++ * 0.618034f) % 1.0f;
			color = Color.getHSBColor(hue, 0.65f, 0.8f);
			m_colors.put(name, color);
		}
		return color;
	}

	/**
	 * Vertical gradient from a lighter shade at the top to the name's colour at the bottom of a
	 * 17 pixel box.
	 */
	public Paint getGradient(String name)
	{
		Paint gradient = m_gradients.get(name);
		if (gradient == null)
		{
			Color color = getColor(name);
			gradient = new GradientPaint(0, 0, blend(color, Color.WHITE, 0.45f), 0, GRADIENT_HEIGHT, color);
			m_gradients.put(name, gradient);
		}
		return gradient;
	}

	/**
	 * Gives name a darker variant of baseName's colour, so the two read as one family.
	 */
	public void deriveGradient(String name, String baseName)
	{
		Color base = getColor(baseName);
		m_colors.put(name, blend(base, Color.BLACK, 0.35f));
		m_gradients.remove(name);
	}

	/**
	 * Forgets every colour; names get new colours, starting again from the first hue.
	 */
	public void reset()
	{
		m_colors.clear();
		m_gradients.clear();
		m_nextIndex = 0;
	}

	static Color blend(Color a, Color b, float t)
	{
		return new Color(
			(int)(a.getRed() + (b.getRed() - a.getRed()) * t),
			(int)(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
			(int)(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
	}
}
