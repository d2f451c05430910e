/*
 * Makes a JTable's column headers sort its rows: create installs a renderer that wraps the
 * header's default renderer and adds an up or down icon on the sorted column, plus a mouse
 * listener on the header. A click on a column sorts by that column, and another click on the same
 * column flips its direction. The state lives in the table's SortableTableModel (current column
 * plus one direction flag per column), so the model must be of that type, and the click handler
 * and the renderer share that state. Rows that were selected stay selected across the re-sort.
 */
package debugger;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class SortableHeaderRenderer implements TableCellRenderer
{
	static Icon m_upIcon;
	static Icon m_downIcon;
	JTable m_table;
	TableCellRenderer m_tableCellRenderer;
	
	protected SortableHeaderRenderer(JTable table)
	{
		m_table = table;
    m_table.getTableHeader().addMouseListener(new HeaderMouseHandler());
    // The header's default renderer is captured before create replaces it, so it is still the one
    // that draws the header text.
    m_tableCellRenderer = table.getTableHeader().getDefaultRenderer();
    
    if (!(table.getModel() instanceof SortableTableModel))
    	throw new IllegalArgumentException("Model not instanceof SortableTableModel");
    
    // make sure all sorting Directions array is initialized
    SortableTableModel sortable = (SortableTableModel)table.getModel();
    // Allocates the per-column direction flags once, sized from the current column count.
    sortable.initialize();

    // The icons are static, so they load once per process, from the classpath root.
    if (m_upIcon == null)
    	m_upIcon = new ImageIcon(getClass().getResource("/up.png"));
    if (m_downIcon == null)
    	m_downIcon = new ImageIcon(getClass().getResource("/down.png"));
	}
	
	public static void create(JTable table)
	{
		table.getTableHeader().setDefaultRenderer(new SortableHeaderRenderer(table));
	}

	class HeaderMouseHandler extends MouseAdapter
	{
    public void mouseClicked(MouseEvent e)
    {
      JTableHeader h = (JTableHeader)e.getSource();
      TableColumnModel columnModel = h.getColumnModel();
      int viewColumn = columnModel.getColumnIndexAtX(e.getX());
      // A click outside every column gives -1; otherwise the view column is mapped to its model
      // index, so sorting follows the data even after columns are moved.
      int column = (viewColumn != -1) ? columnModel.getColumn(viewColumn).getModelIndex() : -1;

      SortableTableModel sortable = (SortableTableModel) h.getTable().getModel();

      if (column != -1)
      {
      	// Only a repeat click on the current sort column flips its direction; a newly chosen
      	// column keeps its last direction, which starts out false and so sorts descending.
      	if (column == sortable.m_colIndex)
          sortable.m_ascending[column] = !sortable.m_ascending[column];

        sortable.m_colIndex = column;

        // With nothing selected the rows are simply re-sorted; otherwise the selection is tracked
        // by item, because row indices change when the rows are sorted.
        if (m_table.getSelectedRowCount() == 0)
        {
        	sortable.resort();
        }
        else
        {
        	// remember current items selected
        	ListSelectionModel selectionModel = m_table.getSelectionModel();
        	Object anchorItem = sortable.getItemAt(selectionModel.getAnchorSelectionIndex());
        	List<Object> items = new ArrayList<Object>();
	        for (int selectedRow : m_table.getSelectedRows())
	        {
        		Object selectedItem = sortable.getItemAt(selectedRow);
        		if (selectedItem != anchorItem)
        			items.add(selectedItem);
        	}
          // The anchor, if it is still selected, is added last so it is re-selected last;
          // addSelectionInterval then leaves it as anchor and lead.
          if (selectionModel.isSelectedIndex(selectionModel.getAnchorSelectionIndex()))
            items.add(anchorItem);
          
        	// clear the selection and re-sort the table
	        m_table.clearSelection();
	      	sortable.resort();
	      	
	      	// re-select the formerly selected items
	      	for (Object item : items)
	      	{
	      		// getRow finds each item's new position with indexOf, so with equal items each one
	      		// maps to the first match.
	      		int row = sortable.getRow(item);
	      		selectionModel.addSelectionInterval(row, row);
	      	}
      	}
      }
    }
  }
	
	public Component getTableCellRendererComponent(JTable table, Object value,
																								 boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component c = m_tableCellRenderer.getTableCellRendererComponent(table, value,
																				isSelected, hasFocus, row, column);
		// Only label-based header components get the icon, and their text is placed to the left of
		// it.
		if (c instanceof JLabel)
		{
			JLabel l = (JLabel) c;
			l.setHorizontalTextPosition(JLabel.LEFT);
			// Converts to a model index so the comparison with m_colIndex, which the click handler
			// stores as a model index, still holds after columns are reordered.
			int modelColumn = table.convertColumnIndexToModel(column);
	
			SortableTableModel sortable = (SortableTableModel)table.getModel();
			if (sortable.m_colIndex == modelColumn)
			{
				l.setIcon(sortable.m_ascending[modelColumn] ? m_upIcon : m_downIcon);
			}
			else
			{
				l.setIcon(null);
			}
		}
		return c;
	}
	
}
