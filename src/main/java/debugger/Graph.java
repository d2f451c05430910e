package debugger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Line graph of one or more named counters, each holding the latest window of samples sent by the
 * device. A 100 pixel label column on the left shows each counter's name and current (last)
 * value; the samples are drawn to its right.
 * Expanded, every counter gets its own band of height / count pixels (80 in the callers);
 * collapsed, all counters are drawn over each other in one band (34 pixels in the table).
 */
public class Graph extends JPanel
{
	/**
	 * Width of the label column. Cursor positions are measured from its right edge.
	 */
	public static final int LABEL_WIDTH = 100;
	static final int TOP_MARGIN = 4;
	static final int BOTTOM_MARGIN = 2;

	static final Color LABEL_BACKGROUND = new Color(224, 224, 224);
	static final Color PLOT_BACKGROUND = new Color(32, 32, 32);
	static final Color SEPARATOR = new Color(96, 96, 96);
	static final Color CURSOR = new Color(255, 255, 255, 160);
	static final Color[] COLORS =
	{
		new Color(80, 220, 80),
		new Color(255, 170, 40),
		new Color(80, 180, 255),
		new Color(255, 90, 90),
		new Color(220, 120, 255),
		new Color(240, 240, 80),
	};

	static class Counter
	{
		String m_name;
		/**
		 * Never written after it is stored, so copies of the graph may share it.
		 */
		int[] m_data;
		/**
		 * Largest sample seen since the counter was created: the scale when auto scale is off.
		 */
		int m_peak;

		Counter(String name, int[] data, int peak)
		{
			m_name = name;
			m_data = data;
			m_peak = peak;
		}
	}

	Vector<Counter> m_counters = new Vector<Counter>();
	boolean m_autoScale;
	boolean m_fill;
	/**
	 * x of the cursor, relative to the right edge of the label column; negative for none.
	 */
	int m_cursorPosition = -1;
	Font m_font = getFont();
	Font m_boldFont = m_font.deriveFont(Font.BOLD);
	NumberFormat m_format = NumberFormat.getIntegerInstance();

	public Graph()
	{
	}

	/**
	 * On, each counter is scaled to the largest of its current samples; off, to the largest
	 * sample it ever had, so the scale does not move with every update.
	 */
	public void setAutoScale(boolean autoScale)
	{
		m_autoScale = autoScale;
	}

	/**
	 * Fills the area under each line.
	 */
	public void setFill(boolean fill)
	{
		m_fill = fill;
	}

	/**
	 * Replaces the samples of the named counter with a copy of data[offset, offset+length),
	 * adding the counter after the others when it is new.
	 */
	public void updateCounter(String name, int[] data, int offset, int length)
	{
		int[] samples = Arrays.copyOfRange(data, offset, offset + length);
		Counter counter = getCounter(name);
		if (counter == null)
		{
			counter = new Counter(name, samples, 0);
			m_counters.add(counter);
		}
		for (int i=0; i<samples.length; i++)
			counter.m_peak = Math.max(counter.m_peak, samples[i]);
		counter.m_data = samples;
	}

	Counter getCounter(String name)
	{
		for (int i=0; i<m_counters.size(); i++)
		{
			Counter counter = m_counters.get(i);
			if (counter.m_name.equals(name))
				return counter;
		}
		return null;
	}

	public int getCount()
	{
		return m_counters.size();
	}

	public void clear()
	{
		m_counters.clear();
	}

	public void setCursorPosition(int x)
	{
		m_cursorPosition = x;
	}

	/**
	 * Takes the counters of graph (names, samples and peaks); scale, fill and cursor stay.
	 */
	public void copyFrom(Graph graph)
	{
		Vector<Counter> counters = new Vector<Counter>();
		Counter[] source = graph.m_counters.toArray(new Counter[0]);
		for (int i=0; i<source.length; i++)
			counters.add(new Counter(source[i].m_name, source[i].m_data, source[i].m_peak));
		m_counters = counters;
	}

	public void paint(Graphics g)
	{
		paint((Graphics2D)g, getWidth(), getHeight(), true);
	}

	/**
	 * Paints the graph into the area (0, 0, width, height); the transform is left as it was.
	 */
	public void paint(Graphics2D g, int width, int height, boolean expanded)
	{
		Counter[] counters = m_counters.toArray(new Counter[0]);
		int plotWidth = width - LABEL_WIDTH;

		g.setColor(LABEL_BACKGROUND);
		g.fillRect(0, 0, LABEL_WIDTH, height);
		g.setColor(PLOT_BACKGROUND);
		g.fillRect(LABEL_WIDTH, 0, plotWidth, height);
		g.setFont(m_font);

		if (counters.length == 0 || plotWidth <= 0)
			return;

		Object antialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (expanded)
		{
			int band = height / counters.length;
			for (int i=0; i<counters.length; i++)
			{
				int y = i * band;
				paintSamples(g, counters[i], COLORS[i % COLORS.length], y, plotWidth, band);

				g.setColor(SEPARATOR);
				g.drawLine(0, y + band - 1, width, y + band - 1);

				Shape clip = g.getClip();
				g.clipRect(0, y, LABEL_WIDTH - 2, band);
				g.setColor(Color.BLACK);
				g.setFont(m_boldFont);
				g.drawString(counters[i].m_name, 4, y + 13);
				g.setFont(m_font);
				g.setColor(Color.DARK_GRAY);
				int[] data = counters[i].m_data;
				if (data.length > 0)
					g.drawString(m_format.format(data[data.length - 1]), 4, y + 27);
				g.setColor(Color.GRAY);
				g.drawString("max " + m_format.format(getScaleMax(counters[i])), 4, y + 41);
				g.setClip(clip);
			}
		}
		else
		{
			for (int i=0; i<counters.length; i++)
				paintSamples(g, counters[i], COLORS[i % COLORS.length], 0, plotWidth, height);

			// Counters of a group share the name part before the first '.'
			String label = counters[0].m_name;
			int sep = label.indexOf('.');
			if (counters.length > 1 && sep > 0)
				label = label.substring(0, sep);
			Shape clip = g.getClip();
			g.clipRect(0, 0, LABEL_WIDTH - 2, height);
			g.setColor(Color.BLACK);
			g.setFont(m_boldFont);
			g.drawString(label, 4, 13);
			g.setFont(m_font);
			g.setClip(clip);
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);

		if (m_cursorPosition >= 0 && m_cursorPosition < plotWidth)
		{
			int x = LABEL_WIDTH + m_cursorPosition;
			g.setColor(CURSOR);
			g.drawLine(x, 0, x, height - 1);

			if (expanded)
			{
				int band = height / counters.length;
				for (int i=0; i<counters.length; i++)
					paintCursorValues(g, counters, i, i + 1, x, i * band + 13, width, plotWidth);
			}
			else
				paintCursorValues(g, counters, 0, counters.length, x, 13, width, plotWidth);
		}
	}

	/**
	 * Draws the counter's samples as a line over the full plot width, in the band starting at
	 * y of the given height.
	 */
	void paintSamples(Graphics2D g, Counter counter, Color color, int y, int plotWidth, int height)
	{
		int[] data = counter.m_data;
		int n = data.length;
		if (n == 0)
			return;

		int min = 0;
		for (int i=0; i<n; i++)
			min = Math.min(min, data[i]);
		int max = getScaleMax(counter);
		if (max == min)
			max = min + 1;

		double bottom = y + height - 1 - BOTTOM_MARGIN;
		double scale = (double)(height - 1 - TOP_MARGIN - BOTTOM_MARGIN) / ((double)max - min);

		// A single sample is drawn as a flat line across the plot
		int points = Math.max(n, 2);
		int[] xs = new int[points + 2];
		int[] ys = new int[points + 2];
		for (int i=0; i<points; i++)
		{
			int value = data[Math.min(i, n - 1)];
			xs[i] = LABEL_WIDTH + (int)((long)i * (plotWidth - 1) / (points - 1));
			ys[i] = (int)Math.round(bottom - (value - (double)min) * scale);
		}

		if (m_fill)
		{
			int zero = (int)Math.round(bottom + min * scale);
			xs[points] = xs[points - 1];
			ys[points] = zero;
			xs[points + 1] = xs[0];
			ys[points + 1] = zero;
			g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 96));
			g.fillPolygon(xs, ys, points + 2);
		}

		g.setColor(color);
		g.drawPolyline(xs, ys, points);
	}

	/**
	 * Value drawn at the top of the counter's band: its largest current sample with auto scale,
	 * else the largest it ever had (never below 0).
	 */
	int getScaleMax(Counter counter)
	{
		int max = m_autoScale ? 0 : counter.m_peak;
		for (int i=0; i<counter.m_data.length; i++)
			max = Math.max(max, counter.m_data[i]);
		return max;
	}

	/**
	 * Writes the values under the cursor of counters [first, last) on one line beside the cursor,
	 * each in its counter's colour; on the left of the cursor when they do not fit on its right.
	 */
	void paintCursorValues(Graphics2D g, Counter[] counters, int first, int last, int x, int textY, int width, int plotWidth)
	{
		String[] texts = new String[last - first];
		int textWidth = 0;
		for (int i=first; i<last; i++)
		{
			int[] data = counters[i].m_data;
			if (data.length == 0)
				texts[i - first] = "";
			else
			{
				int index = (plotWidth > 1) ? (int)Math.round((double)m_cursorPosition * (data.length - 1) / (plotWidth - 1)) : 0;
				texts[i - first] = m_format.format(data[Math.min(index, data.length - 1)]) + " ";
			}
			textWidth += g.getFontMetrics().stringWidth(texts[i - first]);
		}

		int textX = (x + 3 + textWidth <= width) ? x + 3 : x - 3 - textWidth;
		for (int i=first; i<last; i++)
		{
			g.setColor(COLORS[i % COLORS.length]);
			g.drawString(texts[i - first], textX, textY);
			textX += g.getFontMetrics().stringWidth(texts[i - first]);
		}
	}
}
