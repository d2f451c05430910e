/*
 * A JXTreeTable in which one shared renderer draws both the tree column and the plain cells. It
 * sets row colors through AutoBackgroundTableCellRenderer.setColors and shows the cell text.
 * prepareRenderer recolors column 0 to match the colors the default renderer gives column 1 in the
 * same row. getTreePath builds a root-first TreePath by walking parent links.
 */
package debugger;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class CustomTreeTable extends JXTreeTable
{
	CustomTableCellRenderer m_renderer = new CustomTableCellRenderer(this);

	public CustomTreeTable(TreeTableModel treeModel)
	{
		super(treeModel);
		setDefaultRenderer(Object.class, m_renderer);
		setTreeCellRenderer(m_renderer);
	}
	
	public Component prepareRenderer(TableCellRenderer renderer,
		int rowIndex, int vColIndex)
	{
		Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
		if(vColIndex == 0)
		{
			boolean isSelected = isRowSelected(rowIndex);
			Component ref = getDefaultRenderer(Object.class)
				.getTableCellRendererComponent(this, "ABC", isSelected, isSelected, rowIndex, 1);
			c.setBackground(ref.getBackground());
			c.setForeground(ref.getForeground());
		}
		return c;
	}

	public static class CustomTableCellRenderer extends DefaultTreeCellRenderer
		implements TableCellRenderer
	{
		JXTreeTable m_table;
		
		public CustomTableCellRenderer(JXTreeTable table)
		{
			m_table = table;
			setOpaque(true);
		}
		
		public JXTreeTable getTable()
		{
			return m_table;
		}

    	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			AutoBackgroundTableCellRenderer.setColors(this, isSelected, row);
			setText(value.toString());
			return this;
		}
    	
	    public Component getTreeCellRendererComponent(JTree tree,
	    	Object value, boolean isSelected, boolean expanded,
	            boolean leaf, int row, boolean hasFocus)
		{
			AutoBackgroundTableCellRenderer.setColors(this, isSelected, row);
			// The value here is a tree node, so the text comes from the model's column 0 for that
			// node rather than from the node's toString.
			setText(m_table.getTreeTableModel().getValueAt(value,0).toString());
			return this;
		}
	}
	
	public static TreePath getTreePath(TreeNode node)
	{
		Vector<TreeNode> pathVector = new Vector<TreeNode>();
		while(node != null)
		{
			// Each parent is inserted at the front, so C under B under A gives [A, B, C].
			pathVector.add(0, node);
			node = node.getParent();
		}
		TreeNode[] nodeArray = new TreeNode[pathVector.size()];
		// The elements are copied into a TreeNode[] because toArray() returns an Object[].
		System.arraycopy(pathVector.toArray(), 0, nodeArray, 0, nodeArray.length);
		return new TreePath(nodeArray);
	}

}
