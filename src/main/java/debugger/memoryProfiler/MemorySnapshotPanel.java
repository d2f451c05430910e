/*
 * Shows one memory snapshot for the allocator picked in the Allocator combo: a context list in
 * three views, a context tree, a pie chart of shared contexts against the heap, a context
 * hierarchy drawn by a TimelinePanel and, when allocations are enabled, tables of single
 * allocations, grouped allocations, a size distribution and a call stack, plus a memory layout.
 * setSnapshot stores the snapshot and picks the allocator, and updateSnapshot then refreshes every
 * model from the shared m_allocator. updateCurrentContext filters that allocator's allocations by
 * the selected context row and hands the result to the allocation models and the layout. Once a
 * snapshot is set, updateSnapshot reads m_targetDevice, so setTargetDevice is expected to have
 * been called first. Picking an allocation row requests call stack symbols, which arrive later
 * through setCallStackSymbols.
 */
package debugger.memoryProfiler;

import debugger.AutoBackgroundTableCellRenderer;
import debugger.CallStackTableModel;
import debugger.CustomTreeTable;
import debugger.Graph;
import debugger.HeaderTableCellRenderer;
import debugger.MainPanel;
import debugger.PieChart;
import debugger.SortableHeaderRenderer;
import debugger.SortableTableModel;
import debugger.perfCounter.CounterPanel;
import debugger.profiler.Event;
import debugger.profiler.TimelinePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * As the TimelinePanel's selection listener, this panel gets clicks on the context hierarchy
 * through mouseEventSelection and supplies tooltips through getEventDescription.
 */
public class MemorySnapshotPanel extends JPanel implements TimelinePanel.SelectionListener {
	/**
	 * Supplies the value formatters and the modules looked up by name ("PERFCNT", "MEMORYMO").
	 */
	MainPanel m_mainPanel;

	/**
	 * The ordinals index both m_contextTableModels and the items of cmbViewType ("Hierarchical",
	 * "Exclusive (Self)", "Inclusive"), so all three orders must stay the same.
	 */
	public enum ContextViewType {
		HIERARCHICAL,
		EXCLUSIVE,
		INCLUSIVE,
	}

	/**
	 * Index 0 lists every context of the allocator, index 1 its shared contexts (exclusive) and
	 * index 2 its inclusive contexts, matching the ContextViewType ordinals.
	 */
	ContextTableModel[]         m_contextTableModels = new ContextTableModel[] {new ContextTableModel(), new SharedContextTableModel(true), new SharedContextTableModel(false)};
	/**
	 * Rebuilds its tree only when it receives a different allocator object.
	 */
	ContextTreeTableModel       m_contextTreeTableModel = new ContextTreeTableModel();
	JXTreeTable                 m_contextTreeTable;
	AllocTableModel             m_allocTableModel = new AllocTableModel();
	GroupedAllocTableModel      m_groupedAllocTableModel = new GroupedAllocTableModel(); 
	DistributionTableModel      m_distributionTableModel = new DistributionTableModel();
	CallStackTableModel         m_callStackTableModel = new CallStackTableModel();
	PieChart                    m_chart;
	TimelinePanel               m_contextHierarchy;
	/**
	 * Stays null until setSnapshot runs, and updateSnapshot does nothing before that.
	 */
	MemorySnapshot              m_snapshot;
	/**
	 * The allocator every view is built from; it is set by the Allocator combo and by setSnapshot.
	 */
	MemorySnapshot.Allocator    m_allocator;
	MemoryProfilerPanel.TargetDevice m_targetDevice;
	MemoryLayout                m_memoryLayout;
	/**
	 * Created only in monitor mode, so it stays null otherwise.
	 */
	Graph                       m_graph;
	boolean                     m_isMonitor;

	/**
	 * Bytes added per allocation in the Overhead and Total Size columns of the distribution table;
	 * it stays at 32 until setAllocationOverhead is called.
	 */
	int                         m_allocationOverhead = 32;

	/** Creates new form MemorySnapshotPanel */
	public MemorySnapshotPanel(MainPanel mainPanel, boolean allocations, boolean isMonitor) {
		// The allocations flag decides whether the lower tab pane with the allocation tables and
		// the layout is shown at all.
		m_mainPanel = mainPanel;
		// Must run first, because everything below uses the components it creates.
		initComponents();
		
		m_isMonitor = isMonitor;
		if(isMonitor) {
			m_graph = new Graph();
			m_graph.setAutoScale(true);
			m_graph.setFill(true);
			JScrollPane scroll = new JScrollPane(m_graph);
			scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setPreferredSize(new Dimension(50, 140));
			// topPanel keeps the allocator row in its SOUTH slot, so the graph sits above that
			// row.
			topPanel.add(scroll, BorderLayout.NORTH);
		}

		m_chart = new PieChart();
		m_chart.setPreferredSize(new Dimension(350, 250));
		jPanel1.add(m_chart, BorderLayout.EAST);

		// Starts in the hierarchical view, which matches cmbViewType's initial index 0.
		tableContexts.setModel(m_contextTableModels[ContextViewType.HIERARCHICAL.ordinal()]);
		SortableHeaderRenderer.create(tableContexts);
		// Every view's model is made ready for sorting, since "View:" can swap one in before a snapshot.
		for (ContextTableModel model : m_contextTableModels) model.setSorting(0, SortableTableModel.Direction.DESCENDING);
		tableContexts.setDefaultRenderer(Object.class, new HeaderTableCellRenderer());
		tableContexts.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Waits for the final event of a drag so the allocation tables are rebuilt once
				// per selection.
				if(e.getValueIsAdjusting()) return;
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				// An empty selection is ignored, so clearing the row leaves the allocation tables
				// filtered as before.
				if (!lsm.isSelectionEmpty()) {
					updateCurrentContext();
				}
			}
		});

		// Selecting a tree node selects the same context in the list table, and the list's own
		// listener then refreshes the allocation tables.
		m_contextTreeTable = new CustomTreeTable(m_contextTreeTableModel);
		m_contextTreeTable.setTreeCellRenderer(new NameTableCellRenderer(m_contextTreeTable));
		m_contextTreeTable.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
            	DefaultMutableTreeTableNode node = (DefaultMutableTreeTableNode) e.getPath().getLastPathComponent();
            	MemorySnapshot.Context context = (MemorySnapshot.Context)node.getUserObject();
            	// Changing the combo index fires cmbViewTypeActionPerformed, which swaps in the
            	// hierarchical model and refreshes it before the search below.
            	if(cmbViewType.getSelectedIndex() != ContextViewType.HIERARCHICAL.ordinal())
            		cmbViewType.setSelectedIndex(ContextViewType.HIERARCHICAL.ordinal());
            	// A linear search by reference over the rows of the current model; nothing is
            	// selected when no row holds the node's context.
            	for(int i=0; i<((ContextTableModel)tableContexts.getModel()).getData().size(); i++) {
            		if(((ContextTableModel)tableContexts.getModel()).getContext(i) == context) {
            			tableContexts.setRowSelectionInterval(i, i);
            			break;
            		}
            	}
            }
        });
		jScrollPane1.setViewportView(m_contextTreeTable);

		// Contexts are drawn as timeline events with no time ticks, and this panel receives its
		// selection callbacks.
		m_contextHierarchy = new TimelinePanel();
		m_contextHierarchy.setTicksVisible(false);
		m_contextHierarchy.setPreferredSize(new Dimension(100, 200));
        m_contextHierarchy.setSelectionListener(this);
		jScrollPane2.setViewportView(m_contextHierarchy);

		// Always created, but it is added to a tab only when allocations are enabled.
		m_memoryLayout = new MemoryLayout(this, mainPanel);

		if (allocations) {
			tableAllocations.setModel(m_allocTableModel);
			SortableHeaderRenderer.create(tableAllocations);
			tableAllocations.setDefaultRenderer(Object.class, new AutoBackgroundTableCellRenderer());
			// The widths follow AllocTableModel's column order: Context, Size, File Name, Line.
			tableAllocations.getColumnModel().getColumn(0).setPreferredWidth(128);
			tableAllocations.getColumnModel().getColumn(1).setPreferredWidth(48);
			tableAllocations.getColumnModel().getColumn(2).setPreferredWidth(320);
			tableAllocations.getColumnModel().getColumn(3).setPreferredWidth(48);
			tableAllocations.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if(e.getValueIsAdjusting()) return;
					ListSelectionModel lsm = (ListSelectionModel)e.getSource();
					// The model's allocator is null until its first updateData call, so the guard
					// checks it before use. The selected row is then taken as an index into the
					// model's row list.
					if (!lsm.isSelectionEmpty() && m_allocTableModel.m_allocator.m_allocations != null) {
						requestCallStackSymbols((MemorySnapshot.Allocation)m_allocTableModel.m_allocations.get(tableAllocations.getSelectedRow()));
					}
				}
			});

			tableGroupedAllocations.setModel(m_groupedAllocTableModel);
			SortableHeaderRenderer.create(tableGroupedAllocations);
			tableGroupedAllocations.setDefaultRenderer(Object.class, new AutoBackgroundTableCellRenderer());
			// The widths follow GroupedAllocTableModel's order: Context, Allocations, Size, File
			// Name.
			tableGroupedAllocations.getColumnModel().getColumn(0).setPreferredWidth(128);
			tableGroupedAllocations.getColumnModel().getColumn(1).setPreferredWidth(48);
			tableGroupedAllocations.getColumnModel().getColumn(2).setPreferredWidth(48);
			tableGroupedAllocations.getColumnModel().getColumn(3).setPreferredWidth(320);

			tableDistribution.setModel(m_distributionTableModel);
			// Columns 1 and 2 (Allocations and Bucket Usage) return ProgressValue objects rather
			// than strings, so they need the progress renderer.
			tableDistribution.getColumnModel().getColumn(1).setCellRenderer(new ProgressTableCellRenderer());
			tableDistribution.getColumnModel().getColumn(2).setCellRenderer(new ProgressTableCellRenderer());

			tableCallStack.setModel(m_callStackTableModel);
			tableCallStack.setDefaultRenderer(Object.class, new AutoBackgroundTableCellRenderer());

			// initComponents leaves the bottom of this split empty, and only this branch fills it
			// with the tab pane.
			jSplitPane4.setBottomComponent(jTabbedPane2);
			jTabbedPane2.add("Layout", m_memoryLayout);
		}
		else {
			// Without allocations the divider is hidden and pushed far down, so the context views
			// fill the space above an empty panel.
			jSplitPane4.setDividerSize(0);
			jSplitPane4.setDividerLocation(2000);
			jSplitPane4.setBottomComponent(new JPanel());
		}

		// Chart and hierarchy share one coloring keyed by name, so a context keeps the same color
		// in both.
		m_chart.setAutoColoring(m_contextHierarchy.getAutoColoring());
	}

	/**
	 * Refreshes the chosen model from m_allocator before returning it, which also changes the list
	 * table when that model is the one on screen.
	 */
	public ContextTableModel getContextTableModel(ContextViewType viewType) {
		ContextTableModel model = m_contextTableModels[viewType.ordinal()];
		model.updateData(m_allocator);
		return(model);
	}

	public void setTargetDevice(MemoryProfilerPanel.TargetDevice targetDevice) {
		// Refreshes the views at once; before any snapshot is set this is a no-op.
		m_targetDevice = targetDevice;
		updateSnapshot();
	}

	public void setAllocationOverhead(int overhead) {
		// The new overhead goes into the snapshot when there is one, and is kept here for the
		// distribution columns that updateSnapshot rebuilds.
		if (m_snapshot != null) {
			m_snapshot.setAllocationOverhead(overhead);
		}
		m_allocationOverhead = overhead;
		updateSnapshot();
	}

	public void setSnapshot(MemorySnapshot snapshot) {
		// The previous combo index is read first so the same allocator position can be picked
		// again in the new snapshot.
		m_snapshot = snapshot;

		// Update list of allocator names
		int allocatorID = cmbAllocators.getSelectedIndex();
		// Adding the first item to the emptied combo selects it, which fires
		// cmbAllocatorsActionPerformed. So m_allocator can change, and updateSnapshot can run,
		// while this loop is still going.
		cmbAllocators.removeAllItems();
		for (int i = 0; i < snapshot.m_allocators.length; i++) {
			// Each allocator's contexts are updated before the allocator is offered in the combo.
			snapshot.m_allocators[i].updateContexts();
			cmbAllocators.addItem(snapshot.m_allocators[i]);
		}
		// Example: index 2 before, but the new snapshot has only two allocators, so nothing is
		// chosen here and the first allocator, chosen when it was added, stays current. An index
		// of -1 (empty combo) likewise falls through.
		if (allocatorID >= 0 && allocatorID < snapshot.m_allocators.length) {
			cmbAllocators.setSelectedIndex(allocatorID);
			m_allocator = snapshot.m_allocators[allocatorID];
		}
		// Also reached after the combo's own events, so the views may be rebuilt more than once
		// per snapshot.
		updateSnapshot();
		
		if(m_isMonitor) {
			// In monitor mode the graph copies the "Alloc" graph of the "PERFCNT" module and grows
			// 80 pixels for each unit of its count. Nothing happens when the module or the graph
			// is absent.
			CounterPanel counterPanel = (CounterPanel)m_mainPanel.getModule("PERFCNT");
			if(counterPanel != null) {
				Graph allocGraph = counterPanel.getGraph("Alloc");
				if(allocGraph != null) {
					m_graph.copyFrom(allocGraph);
					m_graph.setPreferredSize(new Dimension(50, 80*m_graph.getCount()));
					m_graph.repaint();
				}
			}
		}
	}

	protected void updateSnapshot() {
		
		// Nothing can be shown until setSnapshot has run.
		if(m_snapshot == null) return;

		// ---- Update contexts ----
		int row = tableContexts.getSelectedRow();
		((ContextTableModel)tableContexts.getModel()).updateData(m_allocator);
		// Restores the row number rather than the context. Because updateData sorts the rows
		// again, the same row number may now hold a different context, and setting the selection
		// also fires the list listener.
		if(row < tableContexts.getRowCount()) tableContexts.getSelectionModel().setSelectionInterval(row, row);
		
		// The tree model skips this when the allocator has not changed, so the tree keeps its
		// state across refreshes of the same allocator.
		m_contextTreeTableModel.updateData(m_allocator);

		// ---- Update allocations table ----
		m_allocTableModel.updateData(m_allocator, new Vector());
		// Every allocation model is cleared first, so the tables stay empty if
		// updateCurrentContext returns early for an allocator without allocation records.
		m_groupedAllocTableModel.updateData(m_allocator, new Vector());
		m_distributionTableModel.updateData(m_allocator, new Vector());
		m_callStackTableModel.updateData(null, null, null);
		lblGroupedAllocations.setText("");		

		// ---- Update pie chart ----
		// If selected allocator is not the first one (which is the heap) display the capacity of
		// the allocator instead of target device the heap size.
		int targetDeviceHeap = m_targetDevice.m_heap;
		// Example: device heap 512 MB, and the second allocator is selected with a capacity of 64
		// MB, so 64 MB becomes the reference size. A capacity of 0 keeps the device heap.
		if (cmbAllocators.getSelectedIndex() > 0 && m_allocator.m_capacity > 0) {
			targetDeviceHeap = m_allocator.m_capacity;
		}
		// The larger of used memory and the reference size. Example: 80 MB used against a 64 MB
		// capacity gives 80 MB, so the pie fractions divide by 80 MB rather than 64 MB.
		int targetDeviceHeapAdjusted = m_allocator.m_total.getTotal() > targetDeviceHeap ? m_allocator.m_total.getTotal() : targetDeviceHeap;
		String[] names = new String[m_allocator.m_sharedContexts.length];
		float[] values = new float[m_allocator.m_sharedContexts.length];
		for(int i=0; i<m_allocator.m_sharedContexts.length; i++) {
			names[i] = m_allocator.m_sharedContexts[i].m_name;
			// Each slice is a shared context's total as a fraction of the adjusted heap.
			values[i] = (float)m_allocator.m_sharedContexts[i].getTotal() / targetDeviceHeapAdjusted;
		}
		m_chart.updateData(names, values, "Heap: " + m_mainPanel.formatValue(targetDeviceHeapAdjusted));
		// Shows the unadjusted reference size. In the example above it reads 80 MB / 64 MB, and
		// Available Memory then shows -16 MB.
		lblUsedMemory.setText("<html>Used Memory: " + m_mainPanel.formatValue(m_allocator.m_total.getTotal()) + " / " + m_mainPanel.formatValue(targetDeviceHeap));
		int availableHeap = targetDeviceHeap - m_allocator.m_total.getTotal();
		lblAvailableMemory.setText(" Available Memory: " + m_mainPanel.formatValue(availableHeap));
		// Red marks zero as well as negative free memory.
		lblAvailableMemory.setForeground(availableHeap > 0 ? Color.BLACK : Color.RED);

		// ---- Update context hierarchy ----
		m_contextHierarchy.setEvents(m_allocator.contextsToEvents());
		// Run last because it rebuilds the allocation tables that were cleared above and needs the
		// hierarchy events already set.
		updateCurrentContext();
	}

	public void setCallStackSymbols(String[] functionNames, String[] fileNames, int[] lines) {
		m_callStackTableModel.updateData(functionNames, fileNames, lines);
	}

	private void updateCurrentContext() {
		// Maps the selected row to an index into the allocator's context array (or into the shared
		// or inclusive array for those views). No selection and the trailing total row give -1.
		int contextIndex = ((ContextTableModel)tableContexts.getModel()).getContextIndex(tableContexts.getSelectedRow());
		switch(ContextViewType.values()[cmbViewType.getSelectedIndex()]) {
		// In the hierarchical view the context index is passed straight to the hierarchy as the
		// selected event.
		case HIERARCHICAL: m_contextHierarchy.setHighlight(null); m_contextHierarchy.setSelectedEvent(contextIndex); break;
		default:
			// The other views highlight by shared context name instead, and only when the index is
			// within range of m_sharedContexts.
			if (contextIndex >= 0 && contextIndex < m_allocator.m_sharedContexts.length)
				m_contextHierarchy.setHighlight(m_allocator.m_sharedContexts[contextIndex].m_name); 
			break;
		}

		// Allocators without allocation records stop here, after the hierarchy has been updated.
		if (m_allocator == null || m_allocator.m_allocations == null) {
			return;
		}

		Vector allocations = new Vector(m_allocator.m_allocations.length);
		MemorySnapshot.Allocator allocator = m_allocTableModel.m_allocator;
		
		// rowCount - 1 leaves out the trailing total row, so selecting the total shows every
		// allocation.
		if (contextIndex >= 0 && contextIndex < tableContexts.getRowCount() - 1) {
			boolean[] mask = ((ContextTableModel)tableContexts.getModel()).getContextMask(contextIndex);
			for (int i = 0; i < m_allocator.m_allocations.length; i++) {
				// Example: an allocation whose m_context is 5 is kept only when mask[5] is true.
				if (mask[m_allocator.m_allocations[i].m_context])
					allocations.add(m_allocator.m_allocations[i]);
			}
			// The layout receives the full allocation array together with the mask, not the
			// filtered list.
			m_memoryLayout.setAllocations(m_allocator.m_allocations, ((ContextTableModel)tableContexts.getModel()).getContextMask(contextIndex));
		} else {
			for (int i = 0; i < m_allocator.m_allocations.length; i++) 
				allocations.add(m_allocator.m_allocations[i]);
			// A null mask is passed when no single context is selected.
			m_memoryLayout.setAllocations(m_allocator.m_allocations, null);
		}

		// Update allocations table
		m_allocTableModel.updateData(allocator, allocations);

		// Update grouped allocations table
		m_groupedAllocTableModel.updateData(allocator, allocations);

		// Update distribution table
		m_distributionTableModel.updateData(allocator, allocations);
		
		// The shown call stack belonged to an allocation row that has just been replaced, so it is
		// cleared.
		m_callStackTableModel.updateData(null, null, null);
		// The count is the number of distinct grouping keys, not the number of allocations.
		lblGroupedAllocations.setText("" + m_groupedAllocTableModel.m_groups.size() + " grouped allocations");
	}
		  
	private void requestCallStackSymbols(MemorySnapshot.Allocation allocation) {
		try {
			// A null call stack means nothing is requested.
			int[] callStack = allocation.getCallStack(m_snapshot);
			if (callStack != null)
				m_mainPanel.getCommonModule().requestCallStackSymbols(callStack, m_mainPanel.getModule("MEMORYMO"), "");
		} catch (Exception e) {
			// Errors are printed and swallowed, so a failing lookup never breaks the table's
			// selection handling.
			e.printStackTrace();
		}
	}

	public void setCurrentAllocation(MemorySnapshot.Allocation alloc) {
		// Matches by reference. When the allocation is missing, for example because the current
		// context filter excludes it, nothing changes.
		for (int i = 0; i < m_allocTableModel.m_allocations.size(); i++) {
			if (m_allocTableModel.m_allocations.get(i) == alloc) {
				tableAllocations.setRowSelectionInterval(i, i);
				tableAllocations.scrollRectToVisible(tableAllocations.getCellRect(i, 0, true));
				// Also brings the Allocations tab to the front so the selected row is visible.
				jTabbedPane2.setSelectedComponent(jPanel6);
			}
		}
	}
	
	public void mouseEventSelection(Event event) {
		// Hierarchy events are expected to be ContextEvents, and any other Event type fails this
		// cast.
		ContextEvent contextEvent = (ContextEvent)event;
		Vector<MemorySnapshot.Context> sortedContexts = m_contextTableModels[cmbViewType.getSelectedIndex()].m_sortedContexts;
		// The first try is the event's own context inside the current view's sorted rows; row i of
		// the list table shows m_sortedContexts[i].
		int index = sortedContexts.indexOf(contextEvent.m_context);
		
		for (int a = 0; a < m_snapshot.m_allocators.length; a++) {
			MemorySnapshot.Context[] sharedContexts = m_snapshot.m_allocators[a].m_sharedContexts;
			// Otherwise it looks by name through every allocator's shared contexts and then its
			// inclusive contexts. The loop conditions stop the search once a row is found.
			for(int i=0; index == -1 && i<sharedContexts.length; i++) {
				if(sharedContexts[i].m_name.equals(event.m_name)) {
					index = sortedContexts.indexOf(sharedContexts[i]);
				}
			}
			MemorySnapshot.Context[] inclusiveContexts = m_snapshot.m_allocators[a].m_inclusiveContexts;
			for(int i=0; index == -1 && i<inclusiveContexts.length; i++) {
				if(inclusiveContexts[i].m_name.equals(event.m_name)) {
					index = sortedContexts.indexOf(inclusiveContexts[i]);
				}
			}
		}
		
		// When no match is found the selection stays as it was. A match fires the list listener
		// and refreshes the allocation tables.
		if(index >= 0)
			tableContexts.getSelectionModel().setSelectionInterval(index, index);
	}

    /**
     * The event's duration is shown as the inclusive size in megabytes.
     */
    public String getEventDescription(Event event) {
    	String desc = "<html>Name: <b>" + event.m_name + "</b><br>";
        desc += "<html>Inclusive: <b>" + m_mainPanel.formatFloatMB(event.getDuration()) + " MB</b><br>";
        return(desc);
    }

	/**
	 * Range selections on the hierarchy are ignored.
	 */
	public void selectionRangeChanged(long min, long max) {
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPane2 = new javax.swing.JTabbedPane();
        jPanel6 = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane3 = new javax.swing.JScrollPane();
        tableAllocations = new javax.swing.JTable();
        jScrollPane5 = new javax.swing.JScrollPane();
        tableCallStack = new javax.swing.JTable();
        jPanel10 = new javax.swing.JPanel();
        jPanel11 = new javax.swing.JPanel();
        lblGroupedAllocations = new javax.swing.JLabel();
        chkContext = new javax.swing.JCheckBox();
        chkFileName = new javax.swing.JCheckBox();
        chkLine = new javax.swing.JCheckBox();
        jScrollPane4 = new javax.swing.JScrollPane();
        tableGroupedAllocations = new javax.swing.JTable();
        jPanel7 = new javax.swing.JPanel();
        jScrollPane7 = new javax.swing.JScrollPane();
        tableDistribution = new javax.swing.JTable();
        jPanel12 = new javax.swing.JPanel();
        jSplitPane4 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jSplitPane2 = new javax.swing.JSplitPane();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        cmbViewType = new javax.swing.JComboBox();
        jScrollPane6 = new javax.swing.JScrollPane();
        tableContexts = new javax.swing.JTable();
        jPanel4 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        btnExpand = new javax.swing.JButton();
        btnCollapse = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        topPanel = new javax.swing.JPanel();
        jPanel13 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        cmbAllocators = new javax.swing.JComboBox();
        lblUsedMemory = new javax.swing.JLabel();
        lblAvailableMemory = new javax.swing.JLabel();

        jPanel6.setLayout(new java.awt.BorderLayout());

        // The allocations table sits above the call stack table, and a resize weight of 1.0 gives
        // all extra height to the allocations table.
        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setResizeWeight(1.0);

        // A placeholder model, replaced in the constructor when allocations are enabled.
        tableAllocations.setModel(new javax.swing.table.DefaultTableModel(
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
        tableAllocations.setShowHorizontalLines(false);
        tableAllocations.setShowVerticalLines(false);
        jScrollPane3.setViewportView(tableAllocations);

        jSplitPane1.setLeftComponent(jScrollPane3);

        tableCallStack.setModel(new javax.swing.table.DefaultTableModel(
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
        jScrollPane5.setViewportView(tableCallStack);

        jSplitPane1.setRightComponent(jScrollPane5);

        jPanel6.add(jSplitPane1, java.awt.BorderLayout.CENTER);

        jTabbedPane2.addTab("Allocations", jPanel6);

        jPanel10.setLayout(new java.awt.BorderLayout());

        jPanel11.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        lblGroupedAllocations.setText(" ");
        jPanel11.add(lblGroupedAllocations);

        // All three grouping boxes start checked, so groups are keyed on context, file and line
        // together.
        chkContext.setSelected(true);
        chkContext.setText("Context");
        chkContext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkContextActionPerformed(evt);
            }
        });
        jPanel11.add(chkContext);

        chkFileName.setSelected(true);
        chkFileName.setText("FileName");
        chkFileName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkFileNameActionPerformed(evt);
            }
        });
        jPanel11.add(chkFileName);

        chkLine.setSelected(true);
        chkLine.setText("Line");
        chkLine.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkLineActionPerformed(evt);
            }
        });
        jPanel11.add(chkLine);

        jPanel10.add(jPanel11, java.awt.BorderLayout.PAGE_START);

        tableGroupedAllocations.setModel(new javax.swing.table.DefaultTableModel(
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
        tableGroupedAllocations.setShowHorizontalLines(false);
        tableGroupedAllocations.setShowVerticalLines(false);
        jScrollPane4.setViewportView(tableGroupedAllocations);

        jPanel10.add(jScrollPane4, java.awt.BorderLayout.CENTER);

        jTabbedPane2.addTab("Grouped Allocations", jPanel10);

        jPanel7.setLayout(new java.awt.BorderLayout());

        tableDistribution.setModel(new javax.swing.table.DefaultTableModel(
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
        jScrollPane7.setViewportView(tableDistribution);

        jPanel7.add(jScrollPane7, java.awt.BorderLayout.CENTER);

        jTabbedPane2.addTab("Size Distribution", jPanel7);

        setLayout(new java.awt.BorderLayout());

        jPanel12.setLayout(new java.awt.BorderLayout());

        // The top of this split holds the context views and the chart, and the constructor decides
        // the bottom.
        jSplitPane4.setDividerLocation(250);
        jSplitPane4.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane4.setResizeWeight(0.5);

        jPanel1.setLayout(new java.awt.BorderLayout());

        jSplitPane2.setDividerLocation(180);
        jSplitPane2.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.setResizeWeight(1.0);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabel8.setText("View:");
        jPanel3.add(jLabel8);

        // The item order must match ContextViewType's ordinals, because the selected index picks
        // the table model.
        cmbViewType.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Hierarchical", "Exclusive (Self)", "Inclusive" }));
        cmbViewType.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbViewTypeActionPerformed(evt);
            }
        });
        jPanel3.add(cmbViewType);

        jPanel2.add(jPanel3, java.awt.BorderLayout.PAGE_START);

        // A placeholder model; the constructor replaces it with the hierarchical context model.
        tableContexts.setModel(new javax.swing.table.DefaultTableModel(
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
        tableContexts.setShowHorizontalLines(false);
        tableContexts.setShowVerticalLines(false);
        jScrollPane6.setViewportView(tableContexts);

        jPanel2.add(jScrollPane6, java.awt.BorderLayout.CENTER);

        jTabbedPane1.addTab("List", jPanel2);

        jPanel4.setLayout(new java.awt.BorderLayout());

        jPanel5.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        btnExpand.setText("Expand All");
        btnExpand.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExpandActionPerformed(evt);
            }
        });
        jPanel5.add(btnExpand);

        btnCollapse.setText("Collapse All");
        btnCollapse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCollapseActionPerformed(evt);
            }
        });
        jPanel5.add(btnCollapse);

        jPanel4.add(jPanel5, java.awt.BorderLayout.PAGE_START);
        jPanel4.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jTabbedPane1.addTab("Tree", jPanel4);

        jSplitPane2.setTopComponent(jTabbedPane1);

        // On a vertical split the right component is the bottom one, so the hierarchy sits below
        // the List and Tree tabs.
        jSplitPane2.setRightComponent(jScrollPane2);

        jPanel1.add(jSplitPane2, java.awt.BorderLayout.CENTER);

        jSplitPane4.setLeftComponent(jPanel1);

        jPanel12.add(jSplitPane4, java.awt.BorderLayout.CENTER);

        add(jPanel12, java.awt.BorderLayout.CENTER);

        // NORTH takes the monitor graph, added in the constructor, and SOUTH the allocator row.
        topPanel.setLayout(new java.awt.BorderLayout());

        jPanel13.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabel1.setText("Allocator:");
        jPanel13.add(jLabel1);

        cmbAllocators.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbAllocatorsActionPerformed(evt);
            }
        });
        jPanel13.add(cmbAllocators);

        lblUsedMemory.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblUsedMemory.setText(" ");
        jPanel13.add(lblUsedMemory);

        lblAvailableMemory.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblAvailableMemory.setText(" ");
        jPanel13.add(lblAvailableMemory);

        topPanel.add(jPanel13, java.awt.BorderLayout.SOUTH);

        add(topPanel, java.awt.BorderLayout.PAGE_START);
    }// </editor-fold>//GEN-END:initComponents

    private void cmbViewTypeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbViewTypeActionPerformed
		// The swapped-in model is refreshed by updateSnapshot, which also puts back the previous
		// row number.
		tableContexts.setModel(m_contextTableModels[cmbViewType.getSelectedIndex()]);
		updateSnapshot();
    }//GEN-LAST:event_cmbViewTypeActionPerformed

    private void chkContextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkContextActionPerformed
		// The grouping key is rebuilt in GroupedAllocTableModel.updateData, which
		// updateCurrentContext calls along with the other allocation models.
		updateCurrentContext();
    }//GEN-LAST:event_chkContextActionPerformed

    private void chkFileNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkFileNameActionPerformed
		updateCurrentContext();
    }//GEN-LAST:event_chkFileNameActionPerformed

    private void chkLineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkLineActionPerformed
		updateCurrentContext();
    }//GEN-LAST:event_chkLineActionPerformed

    private void cmbAllocatorsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbAllocatorsActionPerformed
		// removeAllItems leaves the combo with no selection, so a null item is ignored.
		MemorySnapshot.Allocator allocator = (MemorySnapshot.Allocator) cmbAllocators.getSelectedItem();
		if (allocator != null) {
			m_allocator = allocator;
			updateSnapshot();
		}
    }//GEN-LAST:event_cmbAllocatorsActionPerformed

    private void btnExpandActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExpandActionPerformed
    	// Acts only on the tree tab; the list table is unaffected.
    	m_contextTreeTable.expandAll();
    }//GEN-LAST:event_btnExpandActionPerformed

    private void btnCollapseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCollapseActionPerformed
    	m_contextTreeTable.collapseAll();
    }//GEN-LAST:event_btnCollapseActionPerformed

	/********************************************************************************
	 * ContextTreeTableModel
	 ********************************************************************************/

    class ContextTreeTableModel extends DefaultTreeTableModel {
		/**
		 * Inclusive columns add up a context and all its descendants, while exclusive columns use
		 * the context alone.
		 */
		String                      m_columnNames[] = { "Context", "<html>Inclusive<br>Allocations", "<html>Inclusive<br>Used Memory (MB)", "<html>Exclusive<br>Allocations", "<html>Exclusive<br>Used Memory (MB)", "<html>Exclusive<br> Peak Memory (MB)" };
		/**
		 * A placeholder allocator, so the identity check in updateData differs for the first real
		 * allocator.
		 */
		MemorySnapshot.Allocator    m_allocator = new MemorySnapshot.Allocator();
		Vector<MemorySnapshot.Context> m_rootContexts = new Vector<MemorySnapshot.Context>();
		
		public void updateData(MemorySnapshot.Allocator allocator) {			
			// Receiving the same allocator object again is a no-op, so refreshes keep the existing
			// tree.
			if(allocator == m_allocator) return;
			m_allocator = allocator;
			// The invisible root carries no context, which is why getValueAt returns "" for a node
			// without a user object.
			DefaultMutableTreeTableNode root = new DefaultMutableTreeTableNode();
			for(int i=0; i<allocator.m_rootContexts.length; i++) {
				DefaultMutableTreeTableNode node = new DefaultMutableTreeTableNode(m_allocator.m_rootContexts[i]);
				addChildContexts(node);
				root.add(node);
			}
			setRoot(root);
		}
		
		/**
		 * Recurses once per level of the hierarchy; m_childContexts holds indices into
		 * m_allocator.m_contexts.
		 */
		void addChildContexts(DefaultMutableTreeTableNode parent) {
			MemorySnapshot.Context context = (MemorySnapshot.Context)parent.getUserObject();
			for(int i=0; i<context.m_childContexts.length; i++) {
				DefaultMutableTreeTableNode node = new DefaultMutableTreeTableNode(m_allocator.m_contexts[context.m_childContexts[i]]);
				addChildContexts(node);
				parent.add(node);
			}
		}

		/**
		 * The context's allocation count (or total) plus those of all its descendants.
		 */
		int inclusive(MemorySnapshot.Context context, boolean total) {
			// Example: A has 2 allocations, its child B has 3, its child C has 1, and C's child D
			// has 4, so inclusive(A, false) is 10.
			int sum = total ? context.getTotal() : context.m_allocationCount;
			for(int i=0; i<context.m_childContexts.length; i++)
				sum += inclusive(m_allocator.m_contexts[context.m_childContexts[i]], total);
			return sum;
		}

        @Override
		public String getColumnName(int col) {
            return m_columnNames[col].toString();
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }
        
        public Object getValueAt(Object node, int col) {
			if (m_allocator == null) return "";
		
			DefaultMutableTreeTableNode treeNode = (DefaultMutableTreeTableNode)node;
			if(treeNode.getUserObject() == null) return "";
			MemorySnapshot.Context context = (MemorySnapshot.Context)treeNode.getUserObject();

			if (col == 0)
				return(context.m_name);
			else if (col == 1) {
				// The context's own count plus the inclusive count of each child, which equals
				// inclusive(context, false).
				int count = context.m_allocationCount;
				for(int i=0; i<context.m_childContexts.length; i++)
					count += inclusive(m_allocator.m_contexts[context.m_childContexts[i]], false);
				return("" + count);
			}
			else if (col == 2) {
				// The same sum as column 1 but over byte totals, formatted as megabytes.
				int used = context.getTotal();
				for(int i=0; i<context.m_childContexts.length; i++)
					used += inclusive(m_allocator.m_contexts[context.m_childContexts[i]], true);
				
				return m_mainPanel.formatFloatMB(used);
			}
			else if (col == 3)
				return("" + context.m_allocationCount);
			else if (col == 4)
				return(m_mainPanel.formatFloatMB(context.getTotal()));
			else if (col == 5)
				return(context.m_peakMemory > 0 ? m_mainPanel.formatFloatMB(context.m_peakMemory) : "-");
			return("");
        }

        @Override
		public boolean isCellEditable(Object node, int column) {
            return false;
        }
    }
    
	/********************************************************************************
	 * NameTableCellRenderer
	 ********************************************************************************/

    class NameTableCellRenderer extends CustomTreeTable.CustomTableCellRenderer {
		/**
		 * The text before padding, kept as the color key for paint.
		 */
		String m_value;
		
		NameTableCellRenderer(JXTreeTable table) {
			super(table);
			setOpaque(true);
		}

        @Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);
			m_value = getText();
			// Five leading spaces leave room for the 10 by 10 swatch that paint draws at x = 2.
			setText("     " + getText());
			return(this);
        }
        
        @Override
        public void paint(Graphics g) {
        	super.paint(g);
        	((Graphics2D)g).setColor(m_contextHierarchy.getAutoColoring().getColor(m_value));
        	g.fillRect(2, 4, 10, 10);
        }
    }

	/********************************************************************************
	 * ContextTableModel
	 ********************************************************************************/

    class ContextTableModel extends SortableTableModel {
		/**
		 * Column indices here also select the comparison in compare.
		 */
		String                      m_columnNames[] = { "Context", "Allocations", "Used Memory (MB)", "Peak Memory (MB)", "Overhead" };
		/**
		 * A placeholder allocator until the first updateData call, so getRowCount and
		 * getContextIndex have something to read.
		 */
		MemorySnapshot.Allocator    m_allocator = new MemorySnapshot.Allocator();
    	/**
    	 * The display order: row i shows element i, and one extra row past the end shows the
    	 * allocator's total.
    	 */
    	Vector<MemorySnapshot.Context> m_sortedContexts = new Vector<MemorySnapshot.Context>();

		public void updateData(MemorySnapshot.Allocator allocator) {
			m_allocator = allocator;
			// The list is cleared and refilled from the allocator's context array, then sorted by
			// the current column.
			m_sortedContexts.clear();
			for(int i=0; i<allocator.m_contexts.length; i++) {
				m_sortedContexts.add(m_allocator.m_contexts[i]);				
			}
	    	sort();
	    }

	    int getContextIndex(int row) {
			// The total row (row == length) and no selection (-1) both give -1.
			if (row < 0 || row >= m_allocator.m_contexts.length) return(-1);
			// A reverse lookup by reference. Example: contexts [A, B, C] sorted as [C, A, B] turn
			// row 0 back into index 2.
			for(int i=0; i<m_allocator.m_contexts.length; i++) {
				if(m_allocator.m_contexts[i] == m_sortedContexts.get(row))
					return(i);
			}
			return(-1);
		}		

	    MemorySnapshot.Context getContext(int row) {
			// Any row past the sorted list shows the allocator's total context.
			return row < m_sortedContexts.size() ? m_sortedContexts.get(row) : m_allocator.m_total;
		}		
	    
	    @SuppressWarnings("unchecked")
		@Override
	    public List getData() {
	    	return m_sortedContexts;
	    }
	    
	    @Override
	    public int compare(Object a, Object b, int columnIndex) {
	        MemorySnapshot.Context ca = (MemorySnapshot.Context)a;
	        MemorySnapshot.Context cb = (MemorySnapshot.Context)b;
	        switch (columnIndex) {
			// Names compare without regard to case; the numeric columns compare by subtraction.
			case 0: return ca.m_name.compareToIgnoreCase(cb.m_name);
			case 1: return ca.m_allocationCount - cb.m_allocationCount;
			case 2: return ca.getTotal() - cb.getTotal();
			case 3: return ca.m_peakMemory - cb.m_peakMemory;
			case 4: return ca.getOverhead() - cb.getOverhead();
			default: return 0;
	        }
	    }

		public boolean[] getContextMask(int index) {
			// Only the selected context itself is marked, so its children's allocations are not
			// shown.
			boolean[] mask = new boolean[m_allocator.m_contexts.length];
			mask[index] = true;
			return mask;
		}

        @Override
		public String getColumnName(int col) {
            return m_columnNames[col].toString();
        }

        public int getRowCount() {
            // The extra row is the total row.
            return m_allocator != null && m_allocator.m_contexts != null ? m_sortedContexts.size() + 1 : 0;
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }

        public Object getValueAt(int row, int col) {
			if (m_allocator == null) return null;
			MemorySnapshot.Context context = getContext(row);
			// Shows the full path, not the bare name.
			if (col == 0)
				return(m_allocator.getFullPath(context));
			else if (col == 1)
				return("" + context.m_allocationCount);
			else if (col == 2)
				return(m_mainPanel.formatFloatMB(context.getTotal()));
			else if (col == 3)
				return(context.m_peakMemory > 0 ? m_mainPanel.formatFloatMB(context.m_peakMemory) : "-");
			else if (col == 4)
				return(m_mainPanel.formatFloatMB(context.getOverhead()));
			return("");
        }

        @Override
		public boolean isCellEditable(int row, int col) {
            return false;
        }
    }


	/********************************************************************************
	 * SharedContextTableModel
	 ********************************************************************************/

    class SharedContextTableModel extends ContextTableModel {
		/**
		 * This field hides the parent's array of the same name, so this class overrides
		 * getColumnName and getColumnCount to read this one.
		 */
		String m_columnNames[] = { "Shared Context", "Allocations", "Used Memory (MB)", "Peak Memory (MB)", "Overhead" };
		/**
		 * True lists m_sharedContexts (the Exclusive view); false lists m_inclusiveContexts (the
		 * Inclusive view).
		 */
		boolean m_exclusive;
		
		SharedContextTableModel(boolean exclusive) {
			m_exclusive = exclusive;
		}

        @Override
		public void updateData(MemorySnapshot.Allocator allocator) {
			m_allocator = allocator;
			m_sortedContexts.clear();
			for(int i=0; i<getContexts().length; i++) {
				// Fills from the array getContexts picks, so row indices refer to that array.
				m_sortedContexts.add(m_exclusive ? m_allocator.m_sharedContexts[i] : m_allocator.m_inclusiveContexts[i]);
			}
	    	sort();
	    }

        @Override
	    int getContextIndex(int row) {
			// The returned index is a position in getContexts(), not in m_contexts.
			if (row < 0 || row >= getContexts().length) return(-1);
			for(int i=0; i<getContexts().length; i++) {
				if(getContexts()[i] == m_sortedContexts.get(row))
					return(i);
			}
			return(-1);
		}

        @Override
	    public boolean[] getContextMask(int index) {
			boolean[] mask = new boolean[m_allocator.m_contexts.length];
			if(m_exclusive) {
				// Exclusive: a context is marked when it belongs directly to shared context index.
				for(int i=0; i<m_allocator.m_contexts.length; i++)
					mask[i] = m_allocator.m_contexts[i].m_sharedContext == index;	
			}
			else {
				// Inclusive: each context walks up its parent chain until -1 and is marked when it
				// or any ancestor belongs to shared context index. Example: for the chain D → C →
				// A, where A belongs to shared context 3, D is marked for index 3.
				for(int i=0; i<m_allocator.m_contexts.length; i++)
					for(int k=i; k != -1; k=m_allocator.m_contexts[k].m_parentContext)
						mask[i] |= m_allocator.m_contexts[k].m_sharedContext == index;
			}
			return mask;
		}
	    
	    protected MemorySnapshot.Context[] getContexts() {
	    	return m_exclusive ? m_allocator.m_sharedContexts : m_allocator.m_inclusiveContexts;
	    }

        @Override
		public String getColumnName(int col) {
            return m_columnNames[col].toString();
        }

        @Override
		public int getRowCount() {
            // One row per context in the chosen array, plus the total row.
            return getContexts() != null ? getContexts().length + 1 : 0;
        }

        @Override
		public int getColumnCount() {
            return m_columnNames.length;
        }

        @Override
		public Object getValueAt(int row, int col) {
			if (m_allocator == null) return null;
			MemorySnapshot.Context context = getContext(row);
			if (col == 0)
				return(context.m_name);
			if (col == 1)
				return("" + context.m_allocationCount);
			else if (col == 2)
				return(m_mainPanel.formatFloatMB(context.m_usedMemory));
			else if (col == 3)
				return(context.m_peakMemory > 0 ? m_mainPanel.formatFloatMB(context.m_peakMemory) : "-");
			else if (col == 4)
				return(m_mainPanel.formatFloatMB(context.getOverhead()));
			return("");
        }
    }

	/********************************************************************************
	 * AllocTableModel
	 ********************************************************************************/

    class AllocTableModel extends SortableTableModel {
		String                      m_columnNames[] = { "Context", "Size", "File Name", "Line", "Timestamp", "RefCount" };
		/**
		 * Null until the first updateData call; it is used to turn a context index into a path.
		 */
		MemorySnapshot.Allocator    m_allocator;
		Vector                      m_allocations = new Vector();

		AllocTableModel() {
			// Starts sorted by size, largest first.
			setSorting(1, Direction.DESCENDING);
		}

		public void updateData(MemorySnapshot.Allocator allocator, Vector allocations) {
			m_allocator = allocator;
			// Keeps the caller's vector itself as the row list.
			m_allocations = allocations;
			sort();
		}
		
        @SuppressWarnings("unchecked")
		@Override
	    public List getData() {
	    	return m_allocations;
	    }

        @Override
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
			MemorySnapshot.Allocation alloc = (MemorySnapshot.Allocation)m_allocations.get(row);
			if (col == 0)
				return(m_allocator.getFullPath(alloc.m_context));
			else if (col == 1)
				return(m_mainPanel.formatValue(alloc.m_size));
			else if (col == 2)
				return(alloc.m_fileName);
			else if (col == 3)
				return("" + alloc.m_line);
			else if (col == 4)
				return(m_mainPanel.formatTimestamp(alloc.m_timestamp));
			else if (col == 5)
				return("" + alloc.m_refCount);
			return("");
        }

        @Override
		public boolean isCellEditable(int row, int col) {
            return false;
        }

        public int compare(Object a, Object b, int columnIndex) {
	        MemorySnapshot.Allocation ta = (MemorySnapshot.Allocation)a;
	        MemorySnapshot.Allocation tb = (MemorySnapshot.Allocation)b;
	        switch (columnIndex) {
			// Context sorts by index, not by path text.
			case 0: return ta.m_context - tb.m_context;
			case 1: return ta.m_size - tb.m_size;
			case 2: return ta.m_fileName.compareToIgnoreCase(tb.m_fileName);
			case 3: return ta.m_line - tb.m_line;
			// Long.compare handles long timestamps without a narrowing subtraction.
			case 4: return Long.compare(ta.m_timestamp, tb.m_timestamp);
			// Column 5 and any higher index sort by reference count.
			default: return ta.m_refCount - tb.m_refCount;
	        }
        }
    }

	/********************************************************************************
	 * GroupedAllocTableModel
	 ********************************************************************************/

    class GroupedAllocTableModel extends SortableTableModel {
		String                      m_columnNames[] = { "Context", "Allocations", "Size", "File Name", "Line" };
		MemorySnapshot.Allocator    m_allocator;
		/**
		 * One GroupedAllocation per distinct key, rebuilt on every updateData call.
		 */
		Vector                      m_groups = new Vector();

		GroupedAllocTableModel() {
			// Starts sorted by summed size, largest first.
			setSorting(2, Direction.DESCENDING);
		}

		public void updateData(MemorySnapshot.Allocator allocator, Vector allocations) {
			m_allocator = allocator;
			m_groups.clear();
			// Groups are keyed by a string built from whichever grouping boxes are checked.
			Hashtable groups = new Hashtable(allocations.size());
			StringBuffer sb = new StringBuffer();
			// An allocator without allocation records leaves the groups empty.
			if(allocator.m_allocations != null) {
				for(int i=0; i<allocations.size(); i++) {
					MemorySnapshot.Allocation allocation = (MemorySnapshot.Allocation)allocations.get(i);
					sb.setLength(0);
					if (chkContext.isSelected())
						sb.append(allocation.m_context).append(":");
					if (chkFileName.isSelected())
						sb.append(allocation.m_fileName).append(":");
					if (chkLine.isSelected())
						sb.append(allocation.m_line);
					String key = sb.toString();
					
					MemorySnapshot.GroupedAllocation group = (MemorySnapshot.GroupedAllocation)groups.get(key);
					if(group == null) {
						group = new MemorySnapshot.GroupedAllocation();
						// A field left out of the key is stored as -1 or "-", and getValueAt shows
						// those as "-".
						group.m_context = chkContext.isSelected() ? allocation.m_context : -1;
						group.m_fileName = chkFileName.isSelected() ? allocation.m_fileName : "-";
						group.m_line = chkLine.isSelected() ? allocation.m_line : -1;
						groups.put(key, group);
					}
					// Each group keeps the summed size and the number of allocations that share
					// the key.
					group.m_size += allocation.m_size;
					group.m_count ++;
				}
			}
			// Hashtable values come back in no set order; sort() orders the rows afterwards.
			m_groups.addAll(groups.values());
			sort();
		}
		
        @SuppressWarnings("unchecked")
		@Override
	    public List getData() {
	    	return m_groups;
	    }

        @Override
		public String getColumnName(int col) {
            return m_columnNames[col].toString();
        }

        public int getRowCount() {
            return m_groups.size();
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }

        public Object getValueAt(int row, int col) {
			MemorySnapshot.GroupedAllocation group = (MemorySnapshot.GroupedAllocation)m_groups.get(row);
			if (col == 0)
				return group.m_context >= 0 ? m_allocator.getFullPath(group.m_context) : "-";
			else if (col == 1)
				return("" + group.m_count);
			else if (col == 2)
				return(m_mainPanel.formatValue(group.m_size));
			else if (col == 3)
				return(group.m_fileName);
			else if (col == 4)
				return(group.m_line >= 0 ? "" + group.m_line : "-");
			return("");
        }

        @Override
		public boolean isCellEditable(int row, int col) {
            return false;
        }

        @Override
        public int compare(Object a, Object b, int columnIndex) {
	        MemorySnapshot.GroupedAllocation ta = (MemorySnapshot.GroupedAllocation)a;
	        MemorySnapshot.GroupedAllocation tb = (MemorySnapshot.GroupedAllocation)b;
	        switch (columnIndex) {
			case 0: return ta.m_context - tb.m_context;
			case 1: return ta.m_count - tb.m_count;
			case 2: return ta.m_size - tb.m_size;
			case 3: return ta.m_fileName.compareToIgnoreCase(tb.m_fileName);
			case 4: return ta.m_line - tb.m_line;
			default: return 0;
	        }
        }
    }

	/********************************************************************************
	 * ProgressValue and ProgressTableCellRenderer
	 ********************************************************************************/

	static class ProgressValue {
		/**
		 * The bar's scale; m_value is the filled part.
		 */
		int m_max;
		int m_value;
		/**
		 * An optional label, and when it is null the renderer shows m_value as the number.
		 */
		String m_string;
	}

	/**
	 * setThresholds stores the type, but the bucket bands it builds are the same for both types.
	 */
	enum DeviceType { Ios, Android };
    class DistributionTableModel extends AbstractTableModel {
		DeviceType   m_deviceType = DeviceType.Ios;
		String[]     m_columnNames = {  "Bucket Size", "Allocations", "Bucket Usage", "Potential Loss", "Size", "Overhead", "Total Size" };
		final static int KB = 1024;
		final static int MEG = 1024 * KB;
		/**
		 * The number of non-empty buckets, which is the number of table rows.
		 */
		int m_numThresholds = 0;
		int m_thresholds[];
		/**
		 * Maps a table row to its bucket index, so empty buckets are not shown.
		 */
		int m_mapping[];
		/**
		 * Empty until the first updateData call.
		 */
		int m_distribution[] = new int[0];
		int m_sum[] = new int[0];
		/**
		 * One instance is shared by every Allocations cell, so it is only valid while the renderer
		 * reads it right after getValueAt.
		 */
		ProgressValue m_value = new ProgressValue();
		ProgressValue m_usage = new ProgressValue();

		DistributionTableModel() {
			setThresholds(DeviceType.Ios);
		}
		
		/**
		 * Bucket thresholds run in three bands: 16, 32, … 2032 in 16-byte steps; then 2048, 2560,
		 * 3072, 3584 in PAGE_SIZE/8 steps; then 4096, 8192, … in page steps to the end of the
		 * array (about 127 MB).
		 */
		void setThresholds(DeviceType dt) {
			
			int PAGE_SIZE = 4096;
			
			// The bands hold 127, 4 and 32674 entries, for 32805 thresholds in all.
			m_thresholds = new int[32805];
			m_mapping = new int[m_thresholds.length];
			int bucket;
						
			int i = 0;
			// The first band ends with bucket at 2048.
			for (bucket = 16; bucket < PAGE_SIZE/2; bucket += 16)
				m_thresholds[i++] = bucket;
	
			// The second band ends with bucket at 4096, where the page steps begin.
			for (; bucket < PAGE_SIZE; bucket += PAGE_SIZE/8)
				m_thresholds[i++] = bucket;
			
			for (; i < m_thresholds.length; bucket += PAGE_SIZE)
				m_thresholds[i++] = bucket;
	
			m_deviceType = dt;
		}
		
		public void updateData(MemorySnapshot.Allocator allocator, Vector allocations) {
			// Fresh arrays on every call, so nothing is carried over from the previous selection.
			m_distribution = new int[m_thresholds.length];
			m_sum = new int[m_thresholds.length];
			m_value.m_max = 0;
			for(int i=0; i<allocations.size(); i++) {
				int size = ((MemorySnapshot.Allocation)allocations.get(i)).m_size;
				for (int k=0; k<m_thresholds.length; k++) {
					// The first threshold at or above the size wins. Examples: 100 bytes goes to
					// 112, 2040 to 2048, 5000 to 8192 and 0 to 16. A size above the last threshold
					// is not counted.
					if (m_thresholds[k] >= size) {
						m_distribution[k]++;
						m_sum[k] += size;
						break;
					}
				}
			}
			
			m_numThresholds = 0;
			// Example: buckets 6 and 131 are non-empty, so rows 0 and 1 map to them and
			// getRowCount returns 2.
			for (int i=0; i<m_distribution.length; i++) {
				if (m_distribution[i] > 0) {
					m_mapping[m_numThresholds++] = i;
				}
			}
			
			// At least 1, so the progress bar's maximum is never 0, even with no allocations. The
			// bars are scaled to the busiest bucket.
			m_value.m_max = 1;
			for (int i=0; i<m_distribution.length; i++) {
				m_value.m_max = Math.max(m_value.m_max, m_distribution[i]);
			}
			
			fireTableDataChanged();
		}

        @Override
		public String getColumnName(int col) {
            return m_columnNames[col].toString();
        }

        public int getRowCount() {
            return m_numThresholds;
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }

        public Object getValueAt(int row, int col) {

			// Turns the table row into the bucket index first, so every column below reads that
			// bucket.
			row = m_mapping[row];
			
			int numAllocations = m_distribution[row];
			int totalSize = m_sum[row];
			int threshold = m_thresholds[row];

			if (col == 0)
				return m_mainPanel.formatValue(m_thresholds[row]);
			else if (col == 1) {
				m_value.m_value = m_distribution[row];
				return m_value;
			}
			else if (col == 2) {
				m_usage.m_max = 100;
				// Used bytes as a percentage of the bucket's capacity. Example: three 100-byte
				// allocations in bucket 112 give 30000 / 336 = 89%.
				m_usage.m_value = m_distribution[row] > 0 ? (m_sum[row]*100) / (m_thresholds[row]*m_distribution[row]) : 0;
				m_usage.m_string = "" + m_usage.m_value + "%";
				return m_usage;
			}
			else if (col == 3) {
				// Capacity minus used bytes; in the example above, 336 - 300 = 36 bytes.
				return m_mainPanel.formatValue(m_thresholds[row] * m_distribution[row] - m_sum[row]); 
			}
			else if (col == 4) {
				return m_mainPanel.formatValue(totalSize);
			}
			else if (col == 5) {
				// Uses the panel's m_allocationOverhead; with the default 32, the example gives 96
				// bytes.
				return m_mainPanel.formatValue(numAllocations * m_allocationOverhead);
			}
			else {
				// Used bytes plus overhead; the example gives 300 + 96 = 396 bytes.
				return m_mainPanel.formatValue(totalSize + numAllocations * m_allocationOverhead);
			}
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }

	/**
	 * Returns the shared JProgressBar rather than itself, so the check box is never drawn.
	 */
	class ProgressTableCellRenderer extends JCheckBox implements TableCellRenderer {
		/**
		 * One bar is reused for every cell, set again before each cell is painted.
		 */
		JProgressBar progress = new JProgressBar();

		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			ProgressValue v = (ProgressValue)value;
			// Bucket Usage supplies a percent label, while Allocations has none and so shows the
			// count.
			progress.setString(v.m_string != null ? v.m_string : "" + v.m_value);
			progress.setStringPainted(true);
			progress.setMaximum(v.m_max);
			progress.setValue(v.m_value);
			return progress; 
		}
	}


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCollapse;
    private javax.swing.JButton btnExpand;
    private javax.swing.JCheckBox chkContext;
    private javax.swing.JCheckBox chkFileName;
    private javax.swing.JCheckBox chkLine;
    /**
     * Its items are Allocator objects, and each selection change sets m_allocator and refreshes
     * the views.
     */
    private javax.swing.JComboBox cmbAllocators;
    /**
     * The selected index is used as a ContextViewType ordinal and as an index into
     * m_contextTableModels.
     */
    private javax.swing.JComboBox cmbViewType;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JScrollPane jScrollPane6;
    private javax.swing.JScrollPane jScrollPane7;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JSplitPane jSplitPane4;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTabbedPane jTabbedPane2;
    private javax.swing.JLabel lblAvailableMemory;
    private javax.swing.JLabel lblGroupedAllocations;
    private javax.swing.JLabel lblUsedMemory;
    private javax.swing.JTable tableAllocations;
    private javax.swing.JTable tableCallStack;
    /**
     * Its model is swapped between the three context models by the View combo.
     */
    private javax.swing.JTable tableContexts;
    private javax.swing.JTable tableDistribution;
    private javax.swing.JTable tableGroupedAllocations;
    private javax.swing.JPanel topPanel;
    // End of variables declaration//GEN-END:variables


}
