package debugger;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that gives rows alternating backgrounds, so long tables stay readable.
 * Selected rows use the system selection colours.
 */
public class AutoBackgroundTableCellRenderer extends DefaultTableCellRenderer
{
	/**
	 * Background of the odd rows; even rows use the plain text background.
	 */
	static final Color ALTERNATE_BACKGROUND = new Color(237, 242, 250);

	public AutoBackgroundTableCellRenderer()
	{
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setColors(this, isSelected, row);
		return this;
	}

	/**
	 * Sets the background and foreground of c for the given view row: selection colours when
	 * selected, otherwise alternating row backgrounds.
	 */
	public static void setColors(Component c, boolean isSelected, int row)
	{
		if (isSelected)
		{
			c.setBackground(SystemColor.textHighlight);
			c.setForeground(SystemColor.textHighlightText);
		}
		else
		{
			c.setBackground((row % 2 == 0) ? SystemColor.text : ALTERNATE_BACKGROUND);
			c.setForeground(SystemColor.textText);
		}
	}
}
