package debugger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Sorts the list returned by getData in place, by column m_colIndex, using that column's
 * direction.
 */
public abstract class SortableTableModel<ITEM> extends AbstractTableModel implements Comparator
{
	public static enum Direction {ASCENDING, DESCENDING};
	
	int m_colIndex = 0;
	// note: m_ascending must be the same size as th number of columns in the table
	boolean[] m_ascending;
	
	/**
	 * Sized from getColumnCount on first use. If the column count changes later, the array is not
	 * resized.
	 */
	void initialize()
	{
		if (m_ascending == null)
		{
			// based on the number of columns, size of the sorting Directions array has to change as well
			m_ascending = new boolean[getColumnCount()];
		}
	}
	
	public abstract List<ITEM> getData();
	
	public ITEM getItemAt(int row)
	{
		return getData().get(row);
	}
	
	public int getRow(ITEM item)
	{
		// Found with indexOf, so matching goes by equals; an item that is not present gives -1.
		return getData().indexOf(item);
	}


	// For the purpose of using this class inside JTable of SortableHeaderRenderer class, add 'SortableHeaderRenderer.create(m_table)'
	// to the sub classing class' constructor.
	public abstract int compare(ITEM o1, ITEM o2, int columnIndex);
	
	public void setSorting(int columnIndex, Direction dir)
	{
		initialize();
		// columnIndex must be below the column count the array was sized with.
		m_ascending[columnIndex] = (dir == Direction.ASCENDING);
		m_colIndex = columnIndex;
	}

	@SuppressWarnings("unchecked")
	public int compare(Object a, Object b)
	{
		// Descending order swaps the arguments instead of negating the result, which stays correct
		// even when compare returns Integer.MIN_VALUE.
		return m_ascending[m_colIndex] ? compare((ITEM)a, (ITEM)b, m_colIndex) : compare((ITEM)b, (ITEM)a, m_colIndex);
	}

	protected void sort()
	{
		// An index of -1 turns sorting off.
		if (m_colIndex == -1)
			return;

		initialize();

		if (getData() != null)
			Collections.sort(getData(), (Comparator<Object>)this);
		fireTableDataChanged();
	}

	protected void resort()
	{
		if (m_colIndex == -1)
			return;

		initialize();
	
		if (getData() != null)
		{
			Collections.sort(getData(), (Comparator<Object>)this);
			// Only row updates are signalled, so resort assumes the row count has not changed. Use
			// sort after adding or removing items.
			fireTableRowsUpdated(0, getData().size() - 1);
		}
	}
}
