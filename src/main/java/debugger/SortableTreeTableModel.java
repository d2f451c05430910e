/*
 * Tree-table model that sorts the children of nodes by one column, with the subclass supplying
 * compare for a given column. m_colIndex picks the column, where -1 means unsorted, and
 * m_ascending keeps a direction for each column that defaults to false, meaning descending. sort
 * walks the rows now shown and reorders each one's children through the model's remove and insert
 * calls. It then restores expansion and selection.
 */
package debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

public abstract class SortableTreeTableModel extends DefaultTreeTableModel implements Comparator
{
    public enum Direction {ASCENDING, DESCENDING};
    
    int m_colIndex = -1;
    boolean[] m_ascending;
    
    /**
     * The array is sized to the column count on the first call and kept after that.
     */
    void initialize()
    {
        if (m_ascending == null)
            m_ascending = new boolean[getColumnCount()];
    }
    
    public abstract int compare(Object o1, Object o2, int column);
    
    /**
     * Only sets state; nothing is reordered until sort runs.
     */
    public void setSorting(int column, Direction dir)
    {
        initialize();
        m_ascending[column] = (dir == Direction.ASCENDING);
        m_colIndex = column;
    }
    
    @Override
    public int compare(Object o1, Object o2)
    {
        // Descending order comes from swapping the arguments, not from negating the result.
        return m_ascending[m_colIndex] ? compare(o1, o2, m_colIndex) : compare(o2, o1, m_colIndex);
    }
    
    public void sort(JTable table)
    {
        JXTreeTable treeTable = (JXTreeTable)table;
        
        TreePath path = treeTable.getTreeSelectionModel().getLeadSelectionPath();
        TreeNode selectedNode = (path != null) ? (TreeNode)path.getLastPathComponent() : null;
        
        // Only nodes visible now, and a hidden root, have their children sorted. Children of
        // collapsed nodes keep their order.
        AbstractMutableTreeTableNode[] visibleNodes = new AbstractMutableTreeTableNode[treeTable.getRowCount()];
        // Expanded nodes are recorded before any change, because removing a node from its parent
        // makes the tree drop the expanded state of that node and its descendants.
        HashSet<AbstractMutableTreeTableNode> expanded = new HashSet<AbstractMutableTreeTableNode>();
        for (int i = 0; i < treeTable.getRowCount(); i++)
        {
            visibleNodes[i] = (AbstractMutableTreeTableNode)treeTable.getPathForRow(i).getLastPathComponent();
            if (treeTable.isExpanded(i))
                expanded.add(visibleNodes[i]);
        }
        
        // A hidden root is no row, but its children are the top-level rows.
        if (!treeTable.isRootVisible())
            sortChildren((AbstractMutableTreeTableNode)getRoot());
        // Rows are handled in display order, so each parent is rebuilt and re-expanded before its
        // children are. A child handled first would lose its expansion again when its parent's
        // children are removed.
        for (int i = 0; i < visibleNodes.length; i++)
        {
            AbstractMutableTreeTableNode node = visibleNodes[i];
            sortChildren(node);
            if (expanded.contains(node))
                treeTable.expandPath(CustomTreeTable.getTreePath(node));
        }
        if (selectedNode != null)
            treeTable.getTreeSelectionModel().setSelectionPath(CustomTreeTable.getTreePath(selectedNode));
    }
    
    protected void sortChildren(AbstractMutableTreeTableNode parent)
    {
        if (m_colIndex == -1)
            return;
        
        initialize();
        ArrayList<MutableTreeTableNode> children = new ArrayList<MutableTreeTableNode>(parent.getChildCount());
        for (int i = 0; i < parent.getChildCount(); i++)
            children.add((MutableTreeTableNode)parent.getChildAt(i));
        Collections.sort(children, this);
        
        // Removal runs from the last index down so the indices still to remove stay valid, and
        // reinsertion at 0..n-1 then gives the sorted order. Each call fires the model's change
        // events.
        for (int i = parent.getChildCount() - 1; i >= 0; i--)
            removeNodeFromParent((MutableTreeTableNode)parent.getChildAt(i));
        
        for (int i = 0; i < children.size(); i++)
            insertNodeInto(children.get(i), parent, i);
    }
}
