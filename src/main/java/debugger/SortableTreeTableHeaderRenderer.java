/*
 * Header renderer for a JXTreeTable whose model is a SortableTreeTableModel. create builds it and
 * installs it as the header's default renderer, and the constructor keeps the header's previous
 * default renderer to delegate to. Clicks on the header go to HeaderMouseHandler, which changes
 * the model's sort column or direction and asks the model to sort. Painting then reads the same
 * two model fields to pick the arrow icon.
 */
package debugger;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTreeTable;

public class SortableTreeTableHeaderRenderer implements TableCellRenderer
{
    /**
     * Loaded once from the classpath and shared by every instance.
     */
    static Icon m_upIcon;
    static Icon m_downIcon;
    
    JXTreeTable m_table;
    TableCellRenderer m_tableCellRenderer;
    
    protected SortableTreeTableHeaderRenderer(JXTreeTable table)
    {
        m_table = table;
        m_table.getTableHeader().addMouseListener(new HeaderMouseHandler());
        // Read before create replaces the header's default renderer, so this is the renderer that
        // was in place, and it does the real painting.
        m_tableCellRenderer = table.getTableHeader().getDefaultRenderer();
        
        if (!(table.getTreeTableModel() instanceof SortableTreeTableModel))
            throw new IllegalArgumentException("Model not instanceof SortableTreeTableModel");
        
        SortableTreeTableModel sortable = (SortableTreeTableModel)table.getTreeTableModel();
        sortable.initialize();
        
        if (m_upIcon == null)
            m_upIcon = new ImageIcon(getClass().getResource("/up.png"));
        if (m_downIcon == null)
            m_downIcon = new ImageIcon(getClass().getResource("/down.png"));
    }
    
    public static void create(JXTreeTable table)
    {
        table.getTableHeader().setDefaultRenderer(new SortableTreeTableHeaderRenderer(table));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component c = m_tableCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (c instanceof JLabel)
        {
            JLabel l = (JLabel)c;
            l.setHorizontalTextPosition(JLabel.LEFT);
            int modelColumn = table.convertColumnIndexToModel(column);
            SortableTreeTableModel sortable = (SortableTreeTableModel)m_table.getTreeTableModel();
            // The icon is cleared on other columns because the delegate may hand back the same
            // label for every column, which would otherwise keep an arrow on a column that is not
            // sorted.
            if ((modelColumn != -1) && (sortable.m_colIndex == modelColumn))
                l.setIcon(sortable.m_ascending[modelColumn] ? m_upIcon : m_downIcon);
            else
                l.setIcon(null);
        }
        return c;
    }
    
    class HeaderMouseHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            JTableHeader h = (JTableHeader)e.getSource();
            TableColumnModel columnModel = h.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            // Click outside of any column
            if (viewColumn == -1)
                return;
            int column = columnModel.getColumn(viewColumn).getModelIndex();
            SortableTreeTableModel sortable = (SortableTreeTableModel)m_table.getTreeTableModel();

            if (column != -1)
            {
                // Clicking the sorted column flips its direction, while clicking another column
                // moves the sort there and keeps that column's last direction. Example: sorted on
                // column 2 ascending, a click on 2 makes it descending; a click on 3 then sorts by
                // 3 using m_ascending[3], which is false at first, so descending.
                if (column == sortable.m_colIndex)
                    sortable.m_ascending[column] = !sortable.m_ascending[column];
                sortable.m_colIndex = column;
                sortable.sort(m_table);
            }
        }
    }
}
