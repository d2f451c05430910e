/*
 * Shows one checkbox per event name in a single-column table and uses those checkboxes to decide
 * which events pass. FilterTableModel keeps each name's checkbox in m_labels and the same
 * checkboxes, sorted by text ignoring case, in m_rows; new names arrive through updateFilters or
 * updateFiltersFromLabels and start checked. Clicking a checkbox on a selected row, or pressing
 * Toggle Selected, changes the checkbox state and then calls the ChangeListener, which can then
 * read getSelectedFilters or pass events through filter.
 */
package debugger.profiler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class FilterPanel extends JPanel {
  FilterTableModel                      m_filterTableModel = new FilterTableModel();
  ChangeListener                        m_listener;

  /**
   * initComponents must run first since it creates tableFilters; its temporary model is replaced
   * here by the filter model, whose column 0 gets the checkbox renderer and editor.
   */
  public FilterPanel(ChangeListener listener) {
    initComponents();
    m_listener = listener;
    tableFilters.setModel(m_filterTableModel);
    tableFilters.getColumnModel().getColumn(0).setCellRenderer(new FilterTableCellRenderer());
    tableFilters.getColumnModel().getColumn(0).setCellEditor(new FilterTableCellEditor());
    // Only a stopped edit notifies the listener; by then the editor has already copied the new
    // state into the model's checkbox.
    tableFilters.getColumnModel().getColumn(0).getCellEditor().addCellEditorListener(new CellEditorListener() {
      public void editingCanceled(ChangeEvent e) {
      }
      public void editingStopped(ChangeEvent e) {
        m_listener.onFilterChanged();
      }
    });
  }

  /**
   * Only the name map is emptied: the rows stay as they were until the next update rebuilds them,
   * and names seen again come back checked.
   */
  public void clearFilters() {
    m_filterTableModel.clearFilters();
  }

  public void updateFilters(Vector events) {
    m_filterTableModel.updateFilters(events);
  }

  public void updateFiltersFromLabels(Vector<String> labels) {
    m_filterTableModel.updateFiltersFromLabels(labels);
  }

  public Vector filter(Vector events) {
    return m_filterTableModel.filter(events);
  }

  /**
   * Selects and scrolls to the row whose checkbox text equals name; nothing changes when no row
   * matches.
   */
  public void setSelectedFilter(String name) {
    for (int i = 0; i < m_filterTableModel.m_rows.size(); i++) {
      JCheckBox check = (JCheckBox)m_filterTableModel.m_rows.get(i);
      if (check.getText().equals(name)) {
        tableFilters.getSelectionModel().setSelectionInterval(i, i);
        tableFilters.scrollRectToVisible(tableFilters.getCellRect(i, 0, true));
      }
    }
  }

  /**
   * Reads the name map rather than the rows, returning every name whose checkbox is ticked.
   */
  public HashSet<String> getSelectedFilters() {
    HashSet<String> list = new HashSet<String>();
    Enumeration e = m_filterTableModel.m_labels.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      JCheckBox c = (JCheckBox)m_filterTableModel.m_labels.get(key);
      if (c.isSelected()) {
        list.add(key);
      }
    }
    return list;
  }

  private void initComponents() {
    jScrollPane4 = new JScrollPane();
    tableFilters = new JTable();
    jPanel6 = new JPanel();
    btnToggleFilters = new JButton();

    setLayout(new BorderLayout());

    tableFilters.setModel(new DefaultTableModel(
      new Object [][] {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null}
      },
      new String [] {
        "Title 1", "Title 2", "Title 3", "Title 4"
      }
    ));
    jScrollPane4.setViewportView(tableFilters);

    add(jScrollPane4, BorderLayout.CENTER);

    jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));

    btnToggleFilters.setText("Toggle Selected");
    btnToggleFilters.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnToggleFiltersActionPerformed(evt);
      }
    });

    jPanel6.add(btnToggleFilters);

    add(jPanel6, BorderLayout.SOUTH);

  }

  private void btnToggleFiltersActionPerformed(ActionEvent evt) {
    m_filterTableModel.toggleSelected(tableFilters);
    m_listener.onFilterChanged();
  }

  private JButton btnToggleFilters;
  private JPanel jPanel6;
  private JScrollPane jScrollPane4;
  private JTable tableFilters;

  /**
   * Draws the model's own checkbox for the cell, recoloured with the system highlight colours when
   * the row is selected.
   */
  class FilterTableCellRenderer extends JCheckBox implements TableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JCheckBox check = (JCheckBox)value;
      check.setBackground(isSelected ? SystemColor.textHighlight : SystemColor.text);
      check.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
      return check;
    }
  }

  class FilterTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    JCheckBox m_checkBox = new JCheckBox();
    JCheckBox m_value;

    FilterTableCellEditor() {
      m_checkBox.addActionListener(this);
    }

    /**
     * Editing starts only on a selected row; for other rows no component is returned. m_value
     * keeps the model's checkbox so actionPerformed can write back to it.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      if (isSelected) {
        m_value = (JCheckBox)value;
        m_checkBox.setText(m_value.getText());
        m_checkBox.setSelected(m_value.isSelected());
        return m_checkBox;
      }
      return null;
    }

    /**
     * The model has no setValueAt override, so this value is dropped; the checkbox state reaches
     * the model through m_value instead.
     */
    public Object getCellEditorValue() {
      return "";
    }

    public void actionPerformed(ActionEvent event) {
      m_value.setSelected(m_checkBox.isSelected());
      fireEditingStopped();
    }
  }

  /**
   * Also serves as the comparator that orders the rows by checkbox text, ignoring case.
   */
  static class FilterTableModel extends AbstractTableModel implements Comparator {
    Vector     m_rows;
    Hashtable  m_labels;

    FilterTableModel() {
      m_rows = new Vector();
      m_labels = new Hashtable();
    }

    /**
     * Keeps events whose name is unknown or ticked; with names a and b known and b unticked,
     * events named a, b, c give a and c.
     */
    public Vector filter(Vector events) {
      Vector output = new Vector();
      for (int i = 0; i < events.size(); i++) {
        Event event = (Event)events.get(i);
        JCheckBox label = (JCheckBox)m_labels.get(event.m_name);
        if (label == null || label.isSelected()) {
          output.add(event);
        }
      }
      return output;
    }

    /**
     * Flips every selected row; the update event spans all rows, so with no rows it is fired for
     * rows 0 to -1.
     */
    public void toggleSelected(JTable table) {
      for (int i = 0; i < m_rows.size(); i++) {
        JCheckBox check = (JCheckBox)m_rows.get(i);
        if (table.isRowSelected(i)) {
          check.setSelected(!check.isSelected());
        }
      }
      fireTableRowsUpdated(0, m_rows.size() - 1);
    }

    public void clearFilters() {
      m_labels.clear();
    }

    /**
     * Events must be Event objects. Existing checkboxes keep their state; the rows are rebuilt
     * from the whole map and re-sorted on each call.
     */
    public void updateFilters(Vector events) {
      for (int i = 0; i < events.size(); i++) {
        Event event = (Event)events.get(i);
        if (!m_labels.containsKey(event.m_name)) {
          m_labels.put(event.m_name, new JCheckBox(event.m_name, true));
        }
      }
      m_rows = new Vector(m_labels.values());
      Collections.sort(m_rows, this);
      fireTableDataChanged();
    }

    public void updateFiltersFromLabels(Vector<String> labels) {
      for (int i = 0; i < labels.size(); i++) {
        String label = labels.get(i);
        if (!m_labels.containsKey(label)) {
          m_labels.put(label, new JCheckBox(label, true));
        }
      }
      m_rows = new Vector(m_labels.values());
      Collections.sort(m_rows, this);
      fireTableDataChanged();
    }

    public String getColumnName(int col) { return ""; }
    public int getRowCount() { return m_rows.size(); }
    public int getColumnCount() { return 1; }
    /**
     * Each row's value is the JCheckBox itself, which the renderer and editor cast back.
     */
    public Object getValueAt(int row, int col) {
      return m_rows.get(row);
    }

    public boolean isCellEditable(int row, int col) {
      return true;
    }

    public int compare(Object a, Object b) {
      JCheckBox ta = (JCheckBox)a;
      JCheckBox tb = (JCheckBox)b;
      return ta.getText().compareToIgnoreCase(tb.getText());
    }
  }

  interface ChangeListener {
    public void onFilterChanged();
  }
}
