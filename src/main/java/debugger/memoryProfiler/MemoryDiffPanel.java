/*
 * Shows the difference between two memory snapshots as allocations that are new and allocations
 * that were freed, for each allocator and context. compare loads the second snapshot, orders the
 * pair by date, and splits the allocations of each allocator index by hash lookup into two derived
 * snapshots, m_new and m_dealloc. Their context counts are rebuilt by computeStats, and those
 * snapshots then feed the allocator combo and the context table. Picking a context row filters the
 * allocation table through updateCurrentContext, and picking an allocation asks the main panel's
 * common module to resolve its call stack. Resolved frames are shown through setCallStackSymbols.
 */
package debugger.memoryProfiler;

import debugger.CallStackTableModel;
import debugger.HeaderTableCellRenderer;
import debugger.MainPanel;
import debugger.SortableHeaderRenderer;
import debugger.SortableTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class MemoryDiffPanel extends JPanel {

    /**
     * Owner panel, used for number and timestamp formatting and to reach the module that resolves
     * call-stack symbols.
     */
    MainPanel m_mainPanel;
    ContextTableModel m_contextTableModel = new ContextTableModel();
    AllocTableModel m_allocTableModel = new AllocTableModel();
    CallStackTableModel m_callStackTableModel = new CallStackTableModel();
    /**
     * Deallocation and new-allocation results of the last compare; they start as empty snapshots
     * rather than null and are read by updateCurrentContext and the allocator combo listener.
     */
    MemorySnapshot m_dealloc = MemorySnapshot.createEmpty();
    MemorySnapshot m_new = MemorySnapshot.createEmpty();

    
    public MemoryDiffPanel(MainPanel mainPanel) {
        
        m_mainPanel = mainPanel;

        initComponents();
        
        tableContexts.setModel(m_contextTableModel);
        tableContexts.setDefaultRenderer(Object.class, new HeaderTableCellRenderer());
        
        // Only a settled, non-empty context selection rebuilds the allocation list; intermediate
        // drag events are ignored.
        tableContexts.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) return;
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                if (!lsm.isSelectionEmpty()) {
                    updateCurrentContext();
                }
            }
        });
        
        tableAllocations.setModel(m_allocTableModel);
        SortableHeaderRenderer.create(tableAllocations);
        // A settled allocation selection requests that allocation's call stack. The selected view
        // row is used directly as an index into m_allocations.
        tableAllocations.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) return;
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                if (!lsm.isSelectionEmpty() && m_allocTableModel.m_allocator.m_allocations != null) {
                    requestCallStackSymbols((MemorySnapshot.Allocation) m_allocTableModel.m_allocations.get(tableAllocations.getSelectedRow()));
                }
            }
        });
        
        tableCallstack.setModel(m_callStackTableModel);
    }

    
    public void clear() {
        // Empties all three tables, then requests a collection so the released snapshot data can
        // be reclaimed.
        m_contextTableModel.updateData(null, null);
        m_allocTableModel.updateData(null, null, new Vector());
        m_callStackTableModel.updateData(null, null, null);
        System.gc();
    }
    
    
    /**
     * Fills the call-stack table from three parallel arrays of resolved function names, file names
     * and line numbers.
     */
    public void setCallStackSymbols(String[] functionNames, String[] fileNames, int[] lines) {
        m_callStackTableModel.updateData(functionNames, fileNames, lines);
    }
    
    
    /**
     * Rebuilds the allocation table for the chosen view (combo index 0 is "New Allocations",
     * otherwise "Deallocations") and the chosen allocator. With no allocator selected it returns
     * without changing anything.
     */
    private void updateCurrentContext() {
        if (cmbAllocators.getSelectedIndex() < 0) return;
        MemorySnapshot snapshot = cmbView.getSelectedIndex() == 0 ? m_new : m_dealloc;
        MemorySnapshot.Allocator allocator = snapshot.m_allocators[cmbAllocators.getSelectedIndex()];
        Vector allocations = new Vector(allocator.m_allocations.length);
        // The last context row is the total row, so that row or no selection (-1) lists every
        // allocation. For any other row only allocations whose context index equals that row pass
        // the mask; for example, row 2 gives a mask with only index 2 true.
        int index = tableContexts.getSelectedRow();
        if (index >= 0 && index < tableContexts.getRowCount() - 1) {
            boolean mask[] = ((ContextTableModel) tableContexts.getModel()).getContextMask(index);
            for (int i=0; i<allocator.m_allocations.length; i++) {
                if (mask[allocator.m_allocations[i].m_context]) {
                    allocations.add(allocator.m_allocations[i]);
                }
            }
        } else {
            for (int i=0; i<allocator.m_allocations.length; i++) {
                allocations.add(allocator.m_allocations[i]);
            }
        }
        m_allocTableModel.updateData(snapshot, allocator, allocations);
        // The previous call stack belongs to an allocation that may no longer be listed, so it is
        // cleared.
        m_callStackTableModel.updateData(null, null, null);
        System.gc();
    }
    
    
    /**
     * Turns the allocation's call stack into raw values using the snapshot currently shown in the
     * allocation table and sends them for symbol resolution. Any exception is printed and
     * swallowed, which leaves the call-stack table as it was.
     */
    private void requestCallStackSymbols(MemorySnapshot.Allocation allocation) {
        try {
            int[] callStack = allocation.getCallStack(m_allocTableModel.m_snapshot);
            if (callStack != null) {
                m_mainPanel.getCommonModule().requestCallStackSymbols(callStack, m_mainPanel.getModule("MEMORYMO"), "");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Diffs oldSnapshot against the snapshot loaded from info. On an IOException both combos' data
     * and all tables are cleared, and the exception is not rethrown.
     */
    public void compare(MemorySnapshot oldSnapshot, MemorySnapshot.Info info) throws IOException {
        
        try {
            
            // Drop the previous results before loading, so their memory can be reclaimed during
            // the load. If the load throws, the panel is left with these empty snapshots, and with
            // no allocator or context of the previous results.
            m_dealloc = MemorySnapshot.createEmpty();
            m_new = MemorySnapshot.createEmpty();
            System.gc();
                        
            MemorySnapshot newSnapshot = MemorySnapshot.load(info);
            
            // Swaps the pair so oldSnapshot is always the earlier one; otherwise new allocations
            // and deallocations would come out reversed.
            if (oldSnapshot.m_info.m_date.after(newSnapshot.m_info.m_date)) {
                MemorySnapshot temp = newSnapshot;
                newSnapshot = oldSnapshot;
                oldSnapshot = temp;
            }
            
            // Whichever snapshot has more allocators is the reference. Both results get that many
            // allocators, and an index missing from one side is diffed against an empty hash.
            MemorySnapshot ref = oldSnapshot.m_allocators.length > newSnapshot.m_allocators.length ? oldSnapshot : newSnapshot;
            MemorySnapshot dealloc = new MemorySnapshot();
            dealloc.m_info = oldSnapshot.m_info;
            dealloc.m_allocators = new MemorySnapshot.Allocator[ref.m_allocators.length];
            MemorySnapshot newAlloc = new MemorySnapshot();
            newAlloc.m_info = newSnapshot.m_info;
            newAlloc.m_allocators = new MemorySnapshot.Allocator[ref.m_allocators.length];
            
            // Per allocator, oldHash first takes every old allocation. Each new allocation found
            // in oldHash is removed from it, and the others go to newHash. For example, old
            // {A,B,C} and new {B,C,D} leave {A} as deallocated and {D} as new. Matching relies on
            // the allocations' equals and hashCode.
            for (int i=0; i<ref.m_allocators.length; i++) {
                Hashtable oldHash = new Hashtable();
                Hashtable newHash = new Hashtable();
                if (i < oldSnapshot.m_allocators.length) {
                    compare(oldSnapshot.m_allocators[i], null, oldHash);
                }
                if (i < newSnapshot.m_allocators.length) {
                    compare(newSnapshot.m_allocators[i], oldHash, newHash);
                }
                dealloc.m_allocators[i] = new MemorySnapshot.Allocator();
                dealloc.m_allocators[i].m_allocations = new MemorySnapshot.Allocation[oldHash.size()];
                // Hashtable order is unspecified, so the resulting arrays have no particular
                // order.
                System.arraycopy(
                        oldHash.values().toArray(), 0,
                        dealloc.m_allocators[i].m_allocations, 0, oldHash.size());
                newAlloc.m_allocators[i] = new MemorySnapshot.Allocator();
                newAlloc.m_allocators[i].m_allocations = new MemorySnapshot.Allocation[newHash.size()];
                System.arraycopy(
                        newHash.values().toArray(), 0,
                        newAlloc.m_allocators[i].m_allocations, 0, newHash.size());
            }
            
            computeStats(dealloc, ref);
            computeStats(newAlloc, ref);
            
            // The allocator combo's action listener indexes m_dealloc and m_new, so they are
            // replaced before the combo is refilled.
            m_dealloc = dealloc;
            m_new = newAlloc;
            
            // Keeps the previously chosen allocator index across the refill. Only if that index
            // still exists is it reselected and the context table loaded.
            int allocatorID = cmbAllocators.getSelectedIndex();
            if (allocatorID < 0) allocatorID = 0;
            cmbAllocators.removeAllItems();
            for (int i=0; i<ref.m_allocators.length; i++) {
                ref.m_allocators[i].updateContexts();
                cmbAllocators.addItem(ref.m_allocators[i]);
            }
            if (allocatorID < cmbAllocators.getItemCount()) {
                cmbAllocators.setSelectedIndex(allocatorID);
                m_contextTableModel.updateData(dealloc.m_allocators[allocatorID], m_new.m_allocators[allocatorID]);
            }

            System.gc();
            
            updateCurrentContext();

        } catch(IOException e) {
            e.printStackTrace();
            cmbAllocators.removeAllItems();
            clear();
        }
        
    }
    
    
    /**
     * Gives each result allocator the name, capacity and context lists of the reference allocator
     * at the same index, and recounts contexts from its own allocations only. Every cloned context
     * starts at zero. Each allocation then adds 1 to its context's count and its size to that
     * context's used memory, so two allocations of 16 and 32 in context 2 give count 2 and 48
     * bytes. updateContexts runs only after these counts are set.
     */
    private void computeStats(MemorySnapshot snapshot, MemorySnapshot ref) {
        
        for (int i=0; i<snapshot.m_allocators.length; i++) {
            snapshot.m_allocators[i].m_name = ref.m_allocators[i].m_name;
            snapshot.m_allocators[i].m_capacity = ref.m_allocators[i].m_capacity;
            
            snapshot.m_allocators[i].m_sharedContexts = new MemorySnapshot.Context[ref.m_allocators[i].m_sharedContexts.length];
            for (int k=0; k<snapshot.m_allocators[i].m_sharedContexts.length; k++) {
                MemorySnapshot.Context sharedContext = snapshot.m_allocators[i].m_sharedContexts[k] = ref.m_allocators[i].m_sharedContexts[k].clone();
                sharedContext.m_allocationCount = 0;
                sharedContext.m_usedMemory = 0;
            }
 
            snapshot.m_allocators[i].m_contexts = new MemorySnapshot.Context[ref.m_allocators[i].m_contexts.length];
            for (int k=0; k<snapshot.m_allocators[i].m_contexts.length; k++) {
                MemorySnapshot.Context context = snapshot.m_allocators[i].m_contexts[k] = ref.m_allocators[i].m_contexts[k].clone();
                context.m_allocationCount = 0;
                context.m_usedMemory = 0;
            }
            
            for (int k=0; k<snapshot.m_allocators[i].m_allocations.length; k++) {
                MemorySnapshot.Allocation allocation = snapshot.m_allocators[i].m_allocations[k];
                MemorySnapshot.Context context = snapshot.m_allocators[i].m_contexts[allocation.m_context];
                context.m_allocationCount++;
                context.m_usedMemory += allocation.m_size;
            }
            
            snapshot.m_allocators[i].updateContexts();
            
        }
        
    }
    
    
    /**
     * With oldHash null, every allocation is put in newHash, which is how the old side is
     * collected. Otherwise an allocation already in oldHash is removed from it, so oldHash ends
     * holding only what the newer snapshot lacks. An allocator with a null allocation array adds
     * nothing.
     */
    private void compare(MemorySnapshot.Allocator allocator, Hashtable oldHash, Hashtable newHash) {
        MemorySnapshot.Allocation[] allocations = allocator.m_allocations;
        if (allocations == null) return;
        for (int k=0; k<allocations.length; k++) {
            if (oldHash != null && oldHash.containsKey(allocations[k])) {
                oldHash.remove(allocations[k]);
            } else {
                newHash.put(allocations[k], allocations[k]);
            }
        }
    }
    
    
    /**
     * Builds the layout: an allocator bar on top, then the context table above a second split.
     * That split holds the view combo with the allocation table above the call-stack table.
     */
    private void initComponents() {
                
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        cmbAllocators = new JComboBox<>();
        jSplitPane1 = new JSplitPane();
        jScrollPane6 = new JScrollPane();
        tableContexts = new JTable();
        jSplitPane2 = new JSplitPane();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jLabel3 = new JLabel();
        cmbView = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        tableAllocations = new JTable();
        jScrollPane2 = new JScrollPane();
        tableCallstack = new JTable();

        setLayout(new BorderLayout());

        jPanel1.setPreferredSize(new Dimension(774, 30));
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel1.setText("Allocator:");
        jPanel1.add(jLabel1);

        cmbAllocators.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbAllocatorsActionPerformed(evt);
            }
        });
        jPanel1.add(cmbAllocators);

        add(jPanel1, BorderLayout.PAGE_START);

        jSplitPane1.setDividerLocation(180);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        // These placeholder table models are replaced by the constructor once this method returns.
        tableContexts.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane6.setViewportView(tableContexts);

        jSplitPane1.setTopComponent(jScrollPane6);

        jSplitPane2.setDividerLocation(200);
        jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 0.5 divides extra height equally between the allocation and
        // call-stack tables.
        jSplitPane2.setResizeWeight(0.5);

        jPanel2.setLayout(new BorderLayout());

        jPanel3.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel3.setText("View:");
        jPanel3.add(jLabel3);

        cmbView.setModel(new DefaultComboBoxModel<>(new String[] { "New Allocations", "Deallocations" }));
        cmbView.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbViewActionPerformed(evt);
            }
        });
        jPanel3.add(cmbView);

        jPanel2.add(jPanel3, BorderLayout.PAGE_START);

        tableAllocations.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(tableAllocations);

        jPanel2.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane2.setTopComponent(jPanel2);

        tableCallstack.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(tableCallstack);

        // On a vertical split the right component is the bottom one.
        jSplitPane2.setRightComponent(jScrollPane2);

        jSplitPane1.setRightComponent(jSplitPane2);

        add(jSplitPane1, BorderLayout.CENTER);
    }

    /**
     * Loads the context table with the chosen allocator from both result snapshots. A negative
     * index, which happens while the combo is being emptied, is ignored.
     */
    private void cmbAllocatorsActionPerformed(ActionEvent evt) {
        int allocatorID = cmbAllocators.getSelectedIndex();
        if (allocatorID >= 0) {
            m_contextTableModel.updateData(m_dealloc.m_allocators[allocatorID], m_new.m_allocators[allocatorID]);
        }
    }

    private void cmbViewActionPerformed(ActionEvent evt) {
        updateCurrentContext();
    }

    private JComboBox cmbAllocators;
    private JComboBox cmbView;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane6;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    private JTable tableAllocations;
    private JTable tableCallstack;
    private JTable tableContexts;

    /**
     * Context rows of one allocator, with one extra last row for the allocator's total. Each row
     * pairs the deallocation and new-allocation context at the same index.
     */
    class ContextTableModel extends AbstractTableModel {

        String[] m_columnNames = {
            "Context",
            "New Allocations",
            "New Memory",
            "Deallocations",
            "Deallocated Memory",
            "Diff Allocations",
            "Diff Memory"
        };
        
        MemorySnapshot.Allocator m_deAllocator;
        MemorySnapshot.Allocator m_newAllocator;

        public void updateData(MemorySnapshot.Allocator deAllocator, MemorySnapshot.Allocator newAllocator) {
            m_deAllocator = deAllocator;
            m_newAllocator = newAllocator;
            fireTableDataChanged();
        }
        
        /**
         * Marks only the given context index as selected, in an array sized by the new-allocation
         * side's context count.
         */
        public boolean[] getContextMask(int index) {
            boolean mask[] = new boolean[m_newAllocator.m_contexts.length];
            mask[index] = true;
            return mask;
        }

        public String getColumnName(int col) {
            return m_columnNames[col].toString();
        }

        public int getRowCount() {
            // The +1 is the total row; with no allocator set, the table has no rows, which keeps
            // getValueAt from being called.
            return m_deAllocator != null ? m_deAllocator.m_contexts.length + 1 : 0;
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }

        public Object getValueAt(int row, int col) {
            // A row past the context array is the total row and uses m_total of each side.
            MemorySnapshot.Context deallocContext = row < m_deAllocator.m_contexts.length ? m_deAllocator.m_contexts[row] : m_deAllocator.m_total; 
            MemorySnapshot.Context allocContext = row < m_newAllocator.m_contexts.length ? m_newAllocator.m_contexts[row] : m_newAllocator.m_total;
            if (col == 0) {
                return m_deAllocator.getFullPath(deallocContext);
            } else if (col == 1) {
                return "" + allocContext.m_allocationCount;
            } else if (col == 2) {
                return m_mainPanel.formatValue(allocContext.m_usedMemory);
            } else if (col == 3) {
                return "" + deallocContext.m_allocationCount;
            } else if (col == 4) {
                return m_mainPanel.formatValue(deallocContext.m_usedMemory);
            } else if (col == 5) {
                // Diff columns are new minus deallocated; 10 new and 4 deallocated allocations
                // show 6, and a net release shows a negative value.
                return "" + (allocContext.m_allocationCount - deallocContext.m_allocationCount);
            } else if (col == 6) {
                return m_mainPanel.formatValue(allocContext.m_usedMemory - deallocContext.m_usedMemory);
            }
            return "";
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }

    /**
     * Sortable list of the allocations shown for the current view, allocator and context. getData
     * hands the same vector to the sorting base class.
     */
    class AllocTableModel extends SortableTableModel {

        String[] m_columnNames = {
            "Context",
            "Size",
            "File Name",
            "Line",
            "Timestamp"
        };
        
        MemorySnapshot m_snapshot;
        MemorySnapshot.Allocator m_allocator;
        Vector m_allocations = new Vector();
        
        /**
         * sort is called after the new vector is stored, so it works on the new data.
         */
        public void updateData(MemorySnapshot snapshot, MemorySnapshot.Allocator allocator, Vector allocations) {
            m_snapshot = snapshot;
            m_allocator = allocator;
            m_allocations = allocations;
            sort();
        }

        public List getData() {
            return m_allocations;
        }
        
        public String getColumnName(int col) {
            return m_columnNames[col].toString();
        }

        public int getRowCount() {
            return m_allocations.size();
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }

        public Object getValueAt(int row, int col) {
            MemorySnapshot.Allocation alloc = (MemorySnapshot.Allocation) m_allocations.get(row);
            if (col == 0) {
                return m_allocator.getFullPath(alloc.m_context);
            } else if (col == 1) {
                return m_mainPanel.formatValue(alloc.m_size);
            } else if (col == 2) {
                return alloc.m_fileName;
            } else if (col == 3) {
                return "" + alloc.m_line;
            } else if (col == 4) {
                return m_mainPanel.formatTimestamp(alloc.m_timestamp);
            }
            return "";
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        /**
         * Orders by the clicked column. Context, size and line compare by integer difference, file
         * names ignore case, and timestamps use Long.compare.
         */
        public int compare(Object a, Object b, int columnIndex) {
            MemorySnapshot.Allocation ta = (MemorySnapshot.Allocation) a;
            MemorySnapshot.Allocation tb = (MemorySnapshot.Allocation) b;
            switch(columnIndex) {
            case 0: return ta.m_context - tb.m_context;
            case 1: return ta.m_size - tb.m_size;
            case 2: return ta.m_fileName.compareToIgnoreCase(tb.m_fileName);
            case 3: return ta.m_line - tb.m_line;
            case 4: return Long.compare(ta.m_timestamp, tb.m_timestamp);
            }            
            return 0;
        }

    }

}
