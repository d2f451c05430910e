package debugger;

import javax.swing.table.AbstractTableModel;

/**
 * One row per call stack entry, innermost first as the device sends them: function, source file
 * and line.
 */
public class CallStackTableModel extends AbstractTableModel
{
	String[] m_columnNames = { "Function", "File", "Line" };
	String[] m_functions = new String[0];
	String[] m_files = new String[0];
	int[] m_lines = new int[0];

	public CallStackTableModel()
	{
	}

	/**
	 * Shows the given symbols; null arrays empty the table.
	 */
	public void updateData(String[] functions, String[] files, int[] lines)
	{
		m_functions = (functions != null) ? functions : new String[0];
		m_files = (files != null) ? files : new String[0];
		m_lines = (lines != null) ? lines : new int[0];
		fireTableDataChanged();
	}

	public String getColumnName(int col)
	{
		return m_columnNames[col];
	}

	public int getRowCount()
	{
		return m_functions.length;
	}

	public int getColumnCount()
	{
		return m_columnNames.length;
	}

	public Object getValueAt(int row, int col)
	{
		switch (col)
		{
		case 0: return m_functions[row];
		case 1: return m_files[row];
		default: return "" + m_lines[row];
		}
	}

	public boolean isCellEditable(int row, int col)
	{
		return false;
	}
}
