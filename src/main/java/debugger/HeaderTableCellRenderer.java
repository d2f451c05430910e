package debugger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer for tables whose last row holds the totals: that row is drawn like the table header
 * (bold text on the header background), the other rows as AutoBackgroundTableCellRenderer draws
 * them.
 */
public class HeaderTableCellRenderer implements TableCellRenderer
{
	AutoBackgroundTableCellRenderer m_rowRenderer = new AutoBackgroundTableCellRenderer();
	AutoBackgroundTableCellRenderer m_totalRenderer = new AutoBackgroundTableCellRenderer();

	public HeaderTableCellRenderer()
	{
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (row != table.getRowCount() - 1)
			return m_rowRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		m_totalRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		m_totalRenderer.setFont(table.getFont().deriveFont(Font.BOLD));
		if (!isSelected)
		{
			Color background = UIManager.getColor("TableHeader.background");
			Color foreground = UIManager.getColor("TableHeader.foreground");
			m_totalRenderer.setBackground(background != null ? background : SystemColor.control);
			m_totalRenderer.setForeground(foreground != null ? foreground : SystemColor.controlText);
		}
		return m_totalRenderer;
	}
}
