/*
 * Swing panel that draws a pie chart in the right part of its area, a color-keyed legend of names
 * down the left and the title under the pie. updateData replaces the names, fractions and title
 * and repaints; until values are set, only the background is drawn. Slice colors come from an
 * AutoColoring looked up by name, so a name keeps the same color across updates.
 */
package debugger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;

import javax.swing.JPanel;

public class PieChart extends JPanel
{
	Font m_font = getFont();
	String m_names[];
	float m_values[];
	String m_title;
	AutoColoring m_autoColoring = new AutoColoring();

	public PieChart()
	{
		initComponents();
	}
	
	public void setAutoColoring(AutoColoring autoColoring)
	{
		m_autoColoring = autoColoring;
	}

	public void updateData(final String names[], final float values[], final String title)
	{
		m_names = names;
		m_values = values;
		m_title = title;
		repaint();
	}

	public void paint(Graphics gfx)
	{
		gfx.setColor(SystemColor.control);
		gfx.fillRect(0, 0, getWidth(), getHeight());
		paint(gfx, getWidth(), getHeight());
	}

	public void paint(Graphics gfx, int width, int height)
	{
		Graphics2D g = (Graphics2D)gfx;

		g.setFont(m_font);
		
		if (m_values == null)
			return;
		
		// The pie is a square a third of the width wide, capped by the height; e.g. 600x150 gives
		// a 150-pixel pie at x = 600 - 150 - 4 = 446.
		int size = Math.min(width / 3, height);
		int x = width - size - 4;

		g.setColor(Color.GRAY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// A gray disc one pixel larger on each side shows around the slices as the pie's outline.
		g.fillArc(x - 1, 0, size + 2, size + 2, 0, 360);
		
		int yText = 4;
		int angle = 0;
		for (int i=0; i<m_values.length; i++)
		{
			// Values are fractions of a full circle rounded to whole degrees, so 0.25 gives 90
			// degrees.
			int a = (int)(0.5f + m_values[i]*360);

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// filled arc
			g.setColor(m_autoColoring.getColor(m_names[i]));
			g.fillArc(x, 1, size, size, angle, a);
	
			angle += a;

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

			// text
			g.fillRect(4, yText, 8, 8);
			g.setColor(Color.BLACK);
			g.drawString(m_names[i], 16, yText+8);
			
			yText += 12;
		}
		
		// text
		g.setColor(Color.BLACK);
		g.drawString(m_title,
				x + size/2 - (int)g.getFontMetrics().getStringBounds(m_title, g).getWidth() / 2,
				size + 12);
	}
	
	public int getRequiredHeight(int width)
	{
		if (m_values == null)
			return width / 3 + 16;
		// Tall enough for one 12-pixel legend line per value or for the pie, whichever is taller,
		// plus 16 for the title.
		return Math.max(12 * m_values.length, width / 3) + 16;
	}
	

	private void initComponents()
	{
		setLayout(null);
	}

}
