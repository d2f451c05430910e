/*
 * Shows a matrix attribute of 16 comma-separated numbers, as a 4 by 4 table when the attribute is
 * editable and as a single text label otherwise. updateValue splits the value into m_values, and
 * the table model reads each cell from that array.
 */
package debugger.tweaker;

import java.awt.Color;
import java.awt.Dimension;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;

/*
Matrix Attribute Panel
*/
public class MatrixTweaker extends Tweaker
{
    JTable m_table;
    MatrixTableModel m_model;
    /**
     * Sixteen cells in row-major order, filled by updateValue and read by getValueAt.
     */
    String m_values[];
    JLabel m_value;

    public void init()
    {
        m_values = new String[16];
        if(isEditable())
        {
            m_model = new MatrixTableModel();
            m_table = new JTable(m_model);
            m_table.setPreferredSize(new Dimension(300, 64));
            m_table.setBackground(getBackground());
            m_table.setBorder(new LineBorder(Color.BLACK));
            add(m_table);
        }
        else
        {
            m_value = new JLabel();
            add(m_value);
        }
        setMaximumSize(new Dimension(2000, 70));
    }

    public void updateValue()
    {
        if(m_model != null)
        {
            StringTokenizer st = new StringTokenizer(m_att.m_value, ",");
            // Exactly 16 tokens are read: a value with fewer makes nextToken throw
            // NoSuchElementException, and any extra tokens are ignored.
            for(int i = 0; i < m_values.length; i++)
                m_values[i] = st.nextToken().trim();
            m_model.updateData();
        }
        else if(m_value != null)
        {
            m_value.setText(m_att.m_value);
        }
    }

    class MatrixTableModel extends AbstractTableModel
    {

        public void updateData()
        {
            // Makes the table read every cell again after m_values has been refilled.
            fireTableDataChanged();
        }

        public String getColumnName(int col)
        {
            return "";
        }

        public int getRowCount()
        {
            return 4;
        }

        public int getColumnCount()
        {
            return 4;
        }

        public boolean isCellEditable(int row, int col)
        {
            return false;
        }

        public Object getValueAt(int row, int col)
        {
            // Row-major index: row 1, column 2 reads m_values[6].
            return m_values[row * 4 + col];
        }
    }
}
