/*
 * Runs the CPU profiler panel of the debugger: it starts and stops captures over the connection
 * and rebuilds each capture from packets into a ProfilerPanel shown in a list. A capture arrives
 * as one BEGIN_EVENTS packet, then FRAME_EVENTS and THREAD_EVENTS packets, then END_EVENTS; the
 * capture fields hold the partial state in between. An EVENT_TYPES packet fills a checkbox tree of
 * event types, and every change to it is sent back as a SET_EVENT_TYPES packet. Named presets of
 * tree selections are kept in a combo box and saved to properties, and captures are saved to or
 * loaded from XML files with the .gprof extension.
 */
package debugger.profiler;

import debugger.AutoColoring;
import debugger.DataInputStreamLE;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;
import debugger.PacketWriter;
import debugger.Report;
import debugger.memoryProfiler.MemoryActivityPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Also listens to the tree's cell editor, so each checkbox click ends in editingStopped, which
 * pushes the new selection to the target.
 */
public class ProfilerManagerPanel extends debugger.Module implements CellEditorListener {
	static final String ACTION_START = "Start";
	static final String ACTION_STOP = "Stop";
	static final String GPROF_EXTENSION = ".gprof";
		

	/**
	 * Message ids are the enum ordinals, so the order here must match the ids used on the wire:
	 * START is 0 and EVENT_TYPES is 7.
	 */
	enum MessageType {
		START,
		STOP,
		SET_EVENT_TYPES,
		BEGIN_EVENTS,
		FRAME_EVENTS,
		THREAD_EVENTS,
		END_EVENTS,
		EVENT_TYPES
	}

	/**
	 * Report component returned by getReportPanel; its settings are loaded in the constructor and
	 * written back in saveProperties.
	 */
	ProfilerReport m_profilerReport = new ProfilerReport();
	AutoColoring m_autoColoring = new AutoColoring();

	/**
	 * Allocations still waiting for a matching deallocation, keyed by address; it lives from
	 * BEGIN_EVENTS until END_EVENTS sets it to null.
	 */
	Hashtable<Integer, MemoryEvent> m_memoryEvents;
	/**
	 * Frames of the capture being received; each FRAME_EVENTS packet adds one frame.
	 */
	MainThreadInfos m_mainThreadData;
	/**
	 * One slot per background thread, sized by BEGIN_EVENTS and filled in order by THREAD_EVENTS.
	 */
	ThreadInfos m_threadData[];
	/**
	 * Number of frame and thread packets received so far, shown as progress.
	 */
	int m_progress;
	/**
	 * Slot in m_threadData that the next THREAD_EVENTS packet fills.
	 */
	int m_threadIndex;
	/**
	 * Total number of frame and thread packets expected, used as the progress maximum.
	 */
	int m_collectorCount;
	/**
	 * Key/value properties sent with BEGIN_EVENTS and handed to the panel at END_EVENTS.
	 */
	Vector<ProfilerPanel.Property> m_properties;

	/**
	 * Starting folder for the load and save dialogs; it is updated after each approved dialog.
	 */
	String m_lastDirectory = ".";

	DefaultTreeModel m_eventTypesTreeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
	DefaultListModel m_profileListModel = new DefaultListModel();
	/**
	 * Every event type by its full "/"-separated context, including the grouping nodes with id -1
	 * that the tree adds, so SET_EVENT_TYPES and presets cover them too.
	 */
	Hashtable<String, EventType> m_eventTypesMap = new Hashtable<String, EventType>();
	/**
	 * Last applied selection; when a new EVENT_TYPES list arrives it is applied again, so a
	 * selection carries over to a new type list.
	 */
	EventTypePreset m_activeEventTypePreset = new EventTypePreset();
	/**
	 * Placeholder shown on the right when no capture is selected.
	 */
	JPanel m_nullPanel = new JPanel();

	/**
	 * Upper bound on the preset keys read at startup: profilerPreset0 to profilerPreset31.
	 */
	static final int MAX_PRESETS = 32;

	/**
	 * The tree is given its editor, renderer and editor listener before any EVENT_TYPES packet can
	 * fill the model.
	 */
	public ProfilerManagerPanel(MainPanel mainPanel) {
		super(mainPanel, "PROFILER", "CPU Profiler", "/profiler.png");		

		initComponents();
		btnStartStop.setText(ACTION_START);
		m_profilerReport.loadProperties(mainPanel);
		updateButtons();

		treeEventTypes.setShowsRootHandles(true);
		treeEventTypes.setRootVisible(false);
		treeEventTypes.setModel(m_eventTypesTreeModel);
		treeEventTypes.setCellEditor(new FilterTreeCellEditor());
		treeEventTypes.setCellRenderer(new FilterTreeCellRenderer());
		treeEventTypes.getCellEditor().addCellEditorListener(this);
		jSplitPane1.setRightComponent(m_nullPanel);

		listProfiles.setModel(m_profileListModel);
		// Shows the selected capture on the right, or the placeholder when the selection is
		// cleared, for instance after the last capture is closed.
		listProfiles.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (listProfiles.getSelectedValue() != null) {
					jSplitPane1.setRightComponent((ProfilerPanel) listProfiles.getSelectedValue());
				} else {
					jSplitPane1.setRightComponent(m_nullPanel);
				}
				jSplitPane1.validate();
			}
		});

		// Load presets
		for (int i = 0; i < MAX_PRESETS; i++) {
			// A missing key reads as an empty string and is skipped, so gaps in the numbering are
			// allowed.
			String preset = mainPanel.getProperty("profilerPreset" + i, "");
			if (preset.length() > 0)
				cmbPresets.addItem(EventTypePreset.create(preset));
		}
		// Sorts the loaded presets by name, case-insensitively.
		sortPresets();
	}
	
	/**
	 * Save panel properties.
	 */
	public void saveProperties(Properties props) {
		// Writes the report settings, then the presets.
		m_profilerReport.saveProperties(props);

		// Save presets
		for (int i = 0; i < cmbPresets.getItemCount(); i++) {
			// Presets are numbered by their current sorted position, each stored in the
			// comma-separated form of EventTypePreset.save.
			props.setProperty("profilerPreset" + i, ((EventTypePreset) cmbPresets.getItemAt(i)).save());
		}
	}

	public void parse(Packet packet, DataInputStreamLE in) throws IOException {
		// The packet id indexes MessageType.values(); an id above 7 throws
		// ArrayIndexOutOfBoundsException before any case runs.
		switch(MessageType.values()[packet.m_id]) {
		case START:
			break;
		case STOP:
			break;
		case SET_EVENT_TYPES:
			break;
		case BEGIN_EVENTS:
			// Starts a fresh capture and drops any state left from one that never reached
			// END_EVENTS.
			m_memoryEvents = new Hashtable<Integer, MemoryEvent>();
			m_mainThreadData = new MainThreadInfos();			
			m_mainThreadData.m_priority = in.readIntLE();
			m_progress = 0;
			// The first count is the number of frame packets to come; the thread count is added
			// below, so 10 frames and 2 threads give 12 progress steps.
			m_collectorCount = in.readIntLE();

			m_threadIndex = 0;
			// Fixes the number of THREAD_EVENTS packets this capture can take; one more throws
			// ArrayIndexOutOfBoundsException.
			m_threadData = new ThreadInfos[in.readIntLE()];
			m_collectorCount += m_threadData.length;

			// Properties follow as a count and then that many key/value string pairs.
			int propCount = in.readIntLE();
			m_properties = new Vector<ProfilerPanel.Property>(propCount);
			for (int i = 0; i < propCount; i++) {
				ProfilerPanel.Property property = new ProfilerPanel.Property();
				property.m_key = in.readString();
				property.m_value = in.readString();
				m_properties.add(property);
			}
			// Progress runs from 0 to m_collectorCount; each frame or thread packet moves it one
			// step.
			m_mainPanel.showProgressDialog("Begining...", 0, m_collectorCount);
			break;
		case FRAME_EVENTS:
			// One packet carries exactly one frame; its events come with thread index 0, which
			// stands for the main thread.
			Vector events = new Vector();
			int frameEventCount = in.readIntLE();
			for (int i = 0; i < frameEventCount; i++) {
				// Passes the capture's shared allocation table, so a deallocation can match an
				// allocation from an earlier frame or from another thread.
				events.add(readEvent(in, 0, m_memoryEvents));
			}
			m_mainThreadData.m_frames.add(events);

			m_mainPanel.showProgressDialog("Receving frames...", ++m_progress, m_collectorCount);
			break;
		case THREAD_EVENTS:
			int t = m_threadIndex;
			// Needs a BEGIN_EVENTS packet first, since the array and the allocation table are
			// created there.
			m_threadData[t] = new ThreadInfos();
			m_threadData[t].m_priority = in.readIntLE();
			m_threadData[t].m_name = in.readString();
			int threadEventCount = in.readIntLE();
			for (int i = 0; i < threadEventCount; i++) {
				// Background threads use index t + 1, because index 0 is taken by the main thread;
				// the second thread slot is tagged 2.
				m_threadData[t].m_events.add(readEvent(in, t + 1, m_memoryEvents));
			}
			// The slot counter moves on only after all events have been read, so a failed read
			// leaves the slot to be filled again.
			m_threadIndex++;
			m_mainPanel.showProgressDialog("Receving threads...", ++m_progress, m_collectorCount);
			break;
		case END_EVENTS:
			// Turns the finished capture into a panel and adds it to the list; allocations never
			// matched by a deallocation stay unlinked.
			ProfilerPanel panel = new ProfilerPanel();
			panel.setManager(this);
			m_profileListModel.addElement(panel);
			// Selecting the new panel fires the list listener, which shows it on the right.
			listProfiles.setSelectedValue(panel, true);
			panel.setFrames(m_mainThreadData, m_threadData);
			panel.setProperties(m_properties);
			updateButtons();
			m_mainPanel.hideWaitDialog();
			// Clearing the capture fields ends the capture; a later FRAME_EVENTS or THREAD_EVENTS
			// packet without a new BEGIN_EVENTS finds them null.
			m_mainThreadData = null;
			m_threadData = null;
			m_memoryEvents = null;
			m_properties = null;
			break;
		case EVENT_TYPES:
			// Read available types
			int size = in.readIntLE();
			// The whole type list is replaced, grouping nodes from the previous tree included.
			m_eventTypesMap.clear();
			// Each entry is a context string, a selected flag and an int id, read in that order.
			EventType[] eventTypes = new EventType[size];
			for (int i = 0; i < eventTypes.length; i++) {
				EventType eventType = new EventType();
				eventType.m_context = in.readString();
				// The flag from the target is the starting state, which applyPreset below may
				// change.
				eventType.setSelected(in.readBoolean());
				eventType.m_id = in.readIntLE();
				eventTypes[i] = eventType;
				m_eventTypesMap.put(eventType.m_context, eventType);
			}

			// Sort by context
			Arrays.sort(eventTypes, new Comparator<EventType>() {
				public int compare(EventType e1, EventType e2) {
					// Sorting puts a context before its longer children ("Render" before
					// "Render/Shadows"), so a real type becomes the parent node before its
					// children need it.
					return e1.m_context.compareToIgnoreCase(e2.m_context);
				}
			});
			
			// Put in tree
			DefaultMutableTreeNode node, root = new DefaultMutableTreeNode();
			// Each type is placed under its context path, one path segment per tree level.
			for (int i = 0; i < eventTypes.length; i++) {
				EventType eventType = eventTypes[i];
				// "Render/Shadows/Cascade" gives three segments: the leaf shows "Cascade", and
				// "Render" and "Shadows" become the path above it.
				String[] contexts = eventType.m_context.split("/");
				// The node shows only the last segment; m_context keeps the full path.
				eventType.setText(contexts[contexts.length - 1]);

				// Expand path one by one, merging similar sub contexts
				node = root;
				// Walks every segment but the last, starting at the root, finding or creating one
				// node per level.
				for (int k = 0; k < contexts.length - 1; k++) {
					String context = contexts[k];
					// Remembers the parent so a missing child can be added to it.
					DefaultMutableTreeNode selectedNode = node;
					node = null;
					// Search for matching context
					for (int j = 0; j < selectedNode.getChildCount(); j++) {
						// Children are matched by their shown text, so a real type "Render" placed
						// earlier also serves as the parent of "Render/Shadows".
						DefaultMutableTreeNode tmpNode = (DefaultMutableTreeNode) selectedNode.getChildAt(j);
						EventType tmpEventType = (EventType) tmpNode.getUserObject();
						// The null check skips nodes without an EventType; the root is the only
						// such node this code builds.
						if (tmpEventType != null && tmpEventType.getText().equals(context)) {
							node = tmpNode;
							break;
						}						
					}

					// Create a dummy node (if not already created)
					if (node == null) {
						// Create new node
						EventType tmpEventType = new EventType();
						// Rebuilds the full context of the grouping node from the segments before
						// it: for k = 1 in "Render/Shadows/Cascade" this gives "Render/Shadows".
						tmpEventType.m_context = "";
						for (int j = 0; j < k; j++)
							tmpEventType.m_context += contexts[j] + "/";
						tmpEventType.m_context += context;
						// Id -1 marks a grouping node that no event type on the target owns; it is
						// sent anyway in SET_EVENT_TYPES.
						tmpEventType.m_id = -1;
						tmpEventType.setSelected(false);
						tmpEventType.setText(context);
						node = new DefaultMutableTreeNode(tmpEventType);
						selectedNode.add(node);
						// Registered in the map so presets and the recursive selection can store
						// its state under its path.
						m_eventTypesMap.put(tmpEventType.m_context, tmpEventType);
					}
				}

				// Add node
				node.add(new DefaultMutableTreeNode(eventType));
			}

			// Expand tree
			m_eventTypesTreeModel.setRoot(root);
			// getRowCount is read on every pass, so rows shown by one expansion are reached and
			// expanded later in the same loop, opening every level.
			for (int i = 0; i < treeEventTypes.getRowCount(); i++) {
				treeEventTypes.expandRow(i);
			}

			// Reapplies the last active selection to the new types; if that changes any type, it
			// is sent back to the target.
			applyPreset(m_activeEventTypePreset);
			break;
		}
	}

	/**
	 * Reads one event in the fixed wire order (name, begin, end, depth, time flag, description)
	 * and may replace it with a memory or linked event.
	 */
	private Event readEvent(DataInputStreamLE in,
		int threadIndex,
		Hashtable<Integer, MemoryEvent> memoryEvents) throws IOException {
		Event event = new Event();
		event.m_name = in.readString();
		event.m_begin = in.readLongLE();
		event.m_end = in.readLongLE();
		event.m_depth = in.readIntLE();
		event.m_timeEvent = in.readBoolean();
		event.m_desc = in.readString();

		// Only names starting with "[glf]" get special decoding; every other event is returned as
		// read.
		if (event.m_name.startsWith("[glf]")) {
			// For these two names the description is an event index into the memory profiler's
			// activity data; a non-numeric description throws NumberFormatException.
			if (event.m_name.equals("[glf] Alloc") || event.m_name.equals("[glf] Dealloc")) {

				// Decode memory activity event
				int eventIndex = Integer.parseInt(event.m_desc);
				// Memory details come from the memory profiler, so they resolve only if it holds
				// the matching activity.
				MemoryActivityPanel activityPanel = m_mainPanel.getMemoryProfiler().getActivityPanel();
				MemoryEvent memEvent = new MemoryEvent(event);
				memEvent.m_threadIndex = threadIndex;
				memEvent.m_desc = activityPanel.getEventDescription(eventIndex);
				// Deallocations get a negative size, so adding the sizes over a span gives the net
				// change; 64 bytes allocated and freed sum to 0.
				memEvent.m_size = activityPanel.isAllocation(eventIndex) ?
					activityPanel.getSize(eventIndex) :
					-activityPanel.getSize(eventIndex);
				event = memEvent;

				// The memory address pairs an allocation with its later deallocation.
				Integer key = activityPanel.getEventAddress(eventIndex);
				// A new allocation at an address still in the table replaces the earlier unmatched
				// one.
				if (activityPanel.isAllocation(eventIndex)) {
					// Put allocation in the hashtable
					memoryEvents.put(key, memEvent);
				} else {
					// Look for previous allocation
					MemoryEvent found = memoryEvents.get(key);
					// A deallocation with no allocation in the table stays unlinked.
					if (found != null) {
						found.m_link = memEvent;
						memEvent.m_link = found;
						// Removal lets the next allocation at the same address pair with its own
						// deallocation.
						memoryEvents.remove(key);
					}
				}
			} else {
				// Resolve address, a valid address should be like 0x12345678
				if (event.m_desc.startsWith("0x")) {
					// Wraps the event so it can refer to the given address.
					LinkedEvent linkedEvent = new LinkedEvent(event);
					String address = event.m_desc;
					// The hex digits are read as an unsigned 32-bit value: "0x00001000" gives 4096,
					// and "0x80000000" and above keep their bits in the int.
					linkedEvent.m_address = Integer.parseUnsignedInt(address.substring(2), 16);
					// The thread index is kept so the address can be traced to the thread that
					// produced it.
					linkedEvent.m_threadIndex = threadIndex;
					// The description becomes an HTML fragment showing the raw address text.
					linkedEvent.m_desc = "Address: <b>" + address + "</b><br>";
					event = linkedEvent;
				}
			}
		}
		return event;
	}

	/**
	 * Return a report component for this panel.
	 */
	public JPanel getReportPanel() {
		// The same report component is returned on every call.
		return m_profilerReport;
	}

	/**
	 * Generate report of this panel.
	 */
	public void generateReport(Report report) throws IOException {
		// Only the selected capture is reported; with nothing selected the report gets no profiler
		// part.
		ProfilerPanel panel = (ProfilerPanel) listProfiles.getSelectedValue();
		if (panel != null)
			m_profilerReport.generate(report, panel);
	}

	/**
	 * Handle keyboard events.
	 * CTRL+SHIFT+P start/stop profiling.
	 */
	public void handleKeyEvent(int keyCode) {
		// Acts as a click on the start/stop button, so the shortcut toggles the session the same
		// way.
		if (keyCode == KeyEvent.VK_P) {
			btnStartStopActionPerformed(null);
		}
	}

	/**
	 * Start/stop works only while connected.
	 */
	public void onConnectionStateChanged(boolean connected) {
		btnStartStop.setEnabled(connected);
		if (! connected) {
			// On disconnect the current tree selection is saved as the active preset, so the next
			// EVENT_TYPES list gets it back.
			m_activeEventTypePreset = createPreset("");
		}
	}

	/**
	 * Start profiler session.
	 */
	protected void startProfiler() {
		// START has no payload; the memory session is started after it.
		send(new PacketWriter(MessageType.START.ordinal()));
		if (chkRecordMemory.isSelected()) {
			// Start also memory sessions
			m_mainPanel.getMemoryProfiler().startMemoryMonitorActivity();
		}
	}

	/**
	 * Stop profiler session.
	 */
	protected void stopProfiler() {
		// The memory session is stopped before STOP is sent; the checkbox is read again here, not
		// remembered from start.
		if (chkRecordMemory.isSelected()) {
			// Stop also memory session
			m_mainPanel.getMemoryProfiler().stopMemoryMonitorActivity();	
		}
		// The capture packets in reply to STOP fill the progress dialog shown by the button
		// handler.
		send(new PacketWriter(MessageType.STOP.ordinal()));
	}

	/**
	 * Send selected event types to server.
	 */
	protected void setEventTypes() {
		try {
			// Sends the whole map each time, not just the changed entries.
			PacketWriter pw = new PacketWriter(MessageType.SET_EVENT_TYPES.ordinal());
			// Payload: a count, then per type its int id and one byte, 1 for selected and 0 for
			// not, in the map's iteration order.
			pw.writeIntLE(m_eventTypesMap.size());
			Iterator<EventType> i = m_eventTypesMap.values().iterator();
			while (i.hasNext()) {
				EventType eventType = i.next();
				pw.writeIntLE(eventType.m_id);
				pw.writeByte(eventType.isSelected() ? 1 : 0);
			}
			send(pw);
		} catch(Exception ex) {
			// A failed send is only printed; local selections stay as they are.
			ex.printStackTrace();
		}
	}

	/**
	 * Save and Close need at least one capture and Compare needs at least two.
	 */
	protected void updateButtons() {
		btnSave.setEnabled(m_profileListModel.getSize() > 0);
		btnClose.setEnabled(m_profileListModel.getSize() > 0);
		btnCompare.setEnabled(m_profileListModel.getSize() > 1);
	}

	/**
	 * Builds a capture panel from a saved .gprof file; any parse or I/O error is printed and null
	 * is returned, so callers must check.
	 */
	public static ProfilerPanel loadProfilerPanel(String filename) {
		try {
			// Parse document
			EventContentHandler handler = new EventContentHandler();
			// The SAX reader pushes each element to the handler, which sorts them into frames,
			// threads and properties.
			XMLReader saxReader = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setContentHandler(handler);
			saxReader.parse(filename);

			// Convert frames to array
			MainThreadInfos mainThreadInfos = new MainThreadInfos();
			// The main thread's frames come from the file's frame groups; it keeps the default
			// priority.
			mainThreadInfos.m_frames = handler.m_frames;
			// Threads are copied into an array in the order their groups appear in the file.
			ThreadInfos[] threadData = new ThreadInfos[handler.m_threadData.size()];
			System.arraycopy(handler.m_threadData.toArray(), 0, threadData, 0, threadData.length);

			// Update profiler panel
			ProfilerPanel panel = new ProfilerPanel();
			panel.setFrames(mainThreadInfos, threadData);
			panel.setProperties(handler.m_properties);
			return panel;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Recursively set event type selection for selected TreeNode.
	 * 
	 * @param node Selected node.
	 * @param isSelected True if this node must be selected, false otherwise.
	 */
	protected void setEventTypes(DefaultMutableTreeNode node, boolean isSelected) {
		// The node must carry an EventType; the tree's root has none, so the root is not a valid
		// argument.
		EventType eventType = (EventType) node.getUserObject();
		eventType.setSelected(isSelected);

		// Search for all child
		for (int i = 0; i < node.getChildCount(); i++) {
			// Children get the same state as their parent, so checking "Render" also checks
			// "Render/Shadows" and all below it.
			setEventTypes((DefaultMutableTreeNode) node.getChildAt(i), isSelected);
		}
	}

	/**
	 * Update/sort preset list.
	 */
	protected void sortPresets() {
		// The selection is kept so it can be restored once the items are put back in order.
		EventTypePreset selected = (EventTypePreset) cmbPresets.getSelectedItem();
		EventTypePreset[] presets = new EventTypePreset[cmbPresets.getItemCount()];
		for (int i = 0; i < presets.length; i++) {
			presets[i] = (EventTypePreset) cmbPresets.getItemAt(i);
		}
		// Case-insensitive order by name: "alpha" sorts before "Beta".
		Arrays.sort(presets, new Comparator<EventTypePreset>() {
			public int compare(EventTypePreset p1, EventTypePreset p2) {
				return p1.m_name.compareToIgnoreCase(p2.m_name);
			}
		});

		// Re-insert presets in combo box
		cmbPresets.removeAllItems();
		for (int i = 0; i < presets.length; i++) {
			cmbPresets.addItem(presets[i]);
		}
		// Restores the earlier selection, matched through the combo box model.
		if (selected != null) {
			cmbPresets.setSelectedItem(selected);
		}
	}

	/**
	 * Apply preset to current event types.
	 * 
	 * @param preset Selected preset.
	 */
	protected void applyPreset(EventTypePreset preset) {
		// Tracks whether any type changed, so a packet is sent only when needed.
		boolean written = false;
		Iterator<EventType> i = m_eventTypesMap.values().iterator();
		while (i.hasNext()) {
			EventType eventType = i.next();
			// Looks up each known type by full context in the preset.
			Boolean isSelected = preset.m_contexts.get(eventType.m_context);
			// Types the preset does not mention keep their current state; a preset with just
			// "Render=0" clears only that one context.
			if (isSelected != null) {
				if (eventType.isSelected() != isSelected) {
					eventType.setSelected(isSelected);
					written = true;
				}
			}
		}
		// Nothing is sent when the preset matches the tree already.
		if (written) {
			setEventTypes();
		}
		treeEventTypes.repaint();

		// Set active preset (a copy, as preset may be the active preset itself)
		m_activeEventTypePreset.m_contexts = new Hashtable<String, Boolean>(preset.m_contexts);
	}

	/**
	 * Create preset from current event types.
	 * 
	 * @param name Preset name.
	 * @return This preset.
	 */
	protected EventTypePreset createPreset(String name) {
		// Takes a snapshot of every type's current state, grouping nodes included.
		EventTypePreset preset = new EventTypePreset();
		preset.m_name = name;

		Iterator<EventType> i = m_eventTypesMap.values().iterator();
		while (i.hasNext()) {
			EventType eventType = i.next();
			// The key is the full context, which is what applyPreset matches against.
			preset.m_contexts.put(eventType.m_context, eventType.isSelected());
		}
		return preset;
	}

	/**
	 * Implement CellEditorListener
	 */
	public void editingCanceled(ChangeEvent e) {
	}

	/**
	 * Implement CellEditorListener
	 */
	public void editingStopped(ChangeEvent e) {
		// The edited node is taken to be the selected node in the tree.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeEventTypes.getSelectionPath().getLastPathComponent();
		EventType eventType = (EventType) node.getUserObject();
		// The editor has already stored the new state in this node's EventType; here it spreads to
		// every node below.
		setEventTypes(node, eventType.isSelected());

		// Notify new setting
		setEventTypes();
		// Repaint shows the changed child checkboxes, since the renderer draws each node's own
		// EventType.
		treeEventTypes.repaint();
	}

// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds the layout: a toolbar on top, and a split pane with the capture list above and
        // the presets and type tree below on the left, and the selected capture on the right.
        jPanel1 = new JPanel();
        btnStartStop = new JButton();
        chkRecordMemory = new JCheckBox();
        btnLoad = new JButton();
        btnSave = new JButton();
        btnClose = new JButton();
        btnCompare = new JButton();
        jSplitPane1 = new JSplitPane();
        jSplitPane2 = new JSplitPane();
        jScrollPane2 = new JScrollPane();
        listProfiles = new JList();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        cmbPresets = new JComboBox();
        btnRemovePreset = new JButton();
        jScrollPane1 = new JScrollPane();
        treeEventTypes = new JTree();

        // The toolbar goes to the top and the split pane fills the rest.
        setLayout(new BorderLayout());

        jPanel1.setPreferredSize(new Dimension(611, 33));
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        btnStartStop.setFont(new Font("Tahoma", 1, 11));
        btnStartStop.setText("Start");
        btnStartStop.setToolTipText("<html>Start/Stop Profiler<br><b>Shortcut:</b> CTRL+SHIFT+P");
        btnStartStop.setPreferredSize(new Dimension(70, 23));
        btnStartStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnStartStopActionPerformed(evt);
            }
        });
        jPanel1.add(btnStartStop);

        chkRecordMemory.setText("Memory");
        chkRecordMemory.setToolTipText("Capture Alloc and Dealloc memory events");
        jPanel1.add(chkRecordMemory);

        btnLoad.setText("Load...");
        btnLoad.setToolTipText("Load a saved capture from disk");
        btnLoad.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLoadActionPerformed(evt);
            }
        });
        jPanel1.add(btnLoad);

        btnSave.setText("Save...");
        btnSave.setToolTipText("Save selected capture to disk");
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        jPanel1.add(btnSave);

        btnClose.setText("Close");
        btnClose.setToolTipText("Close selected capture");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        jPanel1.add(btnClose);

        btnCompare.setText("Compare");
        btnCompare.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCompareActionPerformed(evt);
            }
        });
        jPanel1.add(btnCompare);

        add(jPanel1, BorderLayout.PAGE_START);

        // The right side of this split is set in the constructor and replaced each time the list
        // selection changes.
        jSplitPane1.setDividerLocation(150);
        jSplitPane1.setLastDividerLocation(150);

        jSplitPane2.setDividerLocation(300);
        jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.setResizeWeight(0.5);
        jSplitPane2.setMinimumSize(new Dimension(150, 53));
        jSplitPane2.setPreferredSize(new Dimension(150, 459));

        // The capture list takes the upper half of the left split.
        jScrollPane2.setViewportView(listProfiles);

        jSplitPane2.setLeftComponent(jScrollPane2);

        jPanel2.setLayout(new BorderLayout());

        jPanel3.setLayout(new BorderLayout(2, 0));

        // Editable so a typed name followed by Enter creates or replaces a preset.
        cmbPresets.setEditable(true);
        cmbPresets.setPreferredSize(new Dimension(100, 20));
        cmbPresets.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbPresetsActionPerformed(evt);
            }
        });
        jPanel3.add(cmbPresets, BorderLayout.CENTER);

        btnRemovePreset.setText("X");
        btnRemovePreset.setMargin(new Insets(2, 4, 2, 4));
        btnRemovePreset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemovePresetActionPerformed(evt);
            }
        });
        jPanel3.add(btnRemovePreset, BorderLayout.LINE_END);

        jPanel2.add(jPanel3, BorderLayout.PAGE_START);

        // Editable so clicks reach the checkbox editor set in the constructor.
        treeEventTypes.setEditable(true);
        jScrollPane1.setViewportView(treeEventTypes);

        jPanel2.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane2.setBottomComponent(jPanel2);

        jSplitPane1.setLeftComponent(jSplitPane2);

        // The split pane fills the panel below the toolbar.
        add(jSplitPane1, BorderLayout.CENTER);

    }// </editor-fold>//GEN-END:initComponents

private void btnStartStopActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnStartStopActionPerformed
	// Compared by reference; the button text is only set from ACTION_START, ACTION_STOP or the
	// literal "Start", which is the same string constant.
	if (btnStartStop.getText() == ACTION_START) {
		startProfiler();
		btnStartStop.setText(ACTION_STOP);
	} else if (btnStartStop.getText() == ACTION_STOP) {
		stopProfiler();
		btnStartStop.setText(ACTION_START);
		// The dialog waits for the capture packets, which move it along and close it at
		// END_EVENTS.
		m_mainPanel.showProgressDialog("Waiting for profiling...", 0, 1);
	}
}//GEN-LAST:event_btnStartStopActionPerformed

/**
 * Writes the selected capture to a .gprof XML file; any failure is printed and the capture keeps
 * its name.
 */
private void btnSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
	try {
		ProfilerPanel panel = (ProfilerPanel) listProfiles.getSelectedValue();
		if (panel == null)
			return;

		JFileChooser chooser = new JFileChooser(m_lastDirectory);
		chooser.setFileFilter(new GProfFileFilter());
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			m_lastDirectory = chooser.getSelectedFile().getParent();
			String filename = chooser.getSelectedFile().getAbsolutePath();
			// The extension is added only when missing: "run1" becomes "run1.gprof" and
			// "run1.gprof" stays as it is.
			if (! filename.endsWith(GPROF_EXTENSION))
				filename += GPROF_EXTENSION;
			// The panel writes its body between the XML declaration and the profiler root element
			// that this method adds.
			PrintWriter out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(filename)));
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			out.println("<profiler>");
			panel.write(out);
			out.println("</profiler>");
			out.close();
			// The list shows the name as chosen, so saving as "run1" shows "run1" while the file
			// is "run1.gprof".
			panel.m_name = chooser.getSelectedFile().getName();
			listProfiles.repaint();
		}
	} catch (Exception ex) {
			ex.printStackTrace();
	}
}//GEN-LAST:event_btnSaveActionPerformed

/**
 * Loads one or more .gprof files, each into a new capture in the list.
 */
private void btnLoadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLoadActionPerformed
	JFileChooser chooser = new JFileChooser(m_lastDirectory);
	// Several files can be picked at once; each one is parsed on its own.
	chooser.setMultiSelectionEnabled(true);
	chooser.setFileFilter(new GProfFileFilter());
	if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		File[] selectedFiles = chooser.getSelectedFiles();
		for (int i = 0; i < selectedFiles.length; i++) {
			// A file that fails to parse yields null and is skipped, while the remaining files
			// still load.
			ProfilerPanel panel = loadProfilerPanel(selectedFiles[i].getAbsolutePath());
			// Skip files that could not be parsed
			if (panel == null)
				continue;
			panel.setManager(this);
			panel.m_name = selectedFiles[i].getName();
			m_profileListModel.addElement(panel);
			// Only the first chosen file is selected and sized; if that one fails, none is
			// selected.
			if (i == 0) {
				listProfiles.setSelectedValue(panel, true);
				jScrollPane1.validate();
				panel.updateSize();
			}
		}
		// The folder is taken from the dialog's selected file once all files have been read.
		m_lastDirectory = chooser.getSelectedFile().getParent();
		updateButtons();
	}
}//GEN-LAST:event_btnLoadActionPerformed

/**
 * Removes the selected capture and selects a neighbour so the right side is not left empty.
 */
private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
	int index = listProfiles.getSelectedIndex();
	if (index >= 0) {
		m_profileListModel.removeElementAt(index);
		if (m_profileListModel.getSize() > 0) {
			// Keeps the same position, or the new last one: closing the third of three captures
			// selects the second.
			listProfiles.setSelectedIndex(Math.min(index, m_profileListModel.getSize() - 1));
		}
	}
	updateButtons();
}//GEN-LAST:event_btnCloseActionPerformed

/**
 * Responds to two combo box action commands: an edit creates a preset and a selection applies one.
 */
private void cmbPresetsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbPresetsActionPerformed
	// "comboBoxEdited" is fired when a typed name is confirmed; the selected item is then the
	// typed text.
	if (evt.getActionCommand().equals("comboBoxEdited")) {
		// Remove existing preset with same name
		String name = cmbPresets.getSelectedItem().toString();
		// Goes from the end so removing an item does not shift the items not yet checked; every
		// preset with that exact name is removed.
		for (int i = cmbPresets.getItemCount() - 1; i >= 0; i--) {
			if (((EventTypePreset) cmbPresets.getItemAt(i)).m_name.equals(name))
				cmbPresets.removeItemAt(i);
		}

		// Add item
		EventTypePreset preset = createPreset(name);
		// The new preset holds the tree's current selection under the typed name.
		cmbPresets.addItem(preset);
		cmbPresets.setSelectedItem(preset);
		// Keeps the list in order after the new name is added.
		sortPresets();
	} else if (evt.getActionCommand().equals("comboBoxChanged")) {
		// Select preset
		if (cmbPresets.getSelectedItem() instanceof EventTypePreset)
			applyPreset((EventTypePreset) cmbPresets.getSelectedItem());
	}
}//GEN-LAST:event_cmbPresetsActionPerformed

private void btnRemovePresetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemovePresetActionPerformed
	// Removes the selected preset from the model; the change reaches the properties at the next
	// saveProperties.
	DefaultComboBoxModel model = (DefaultComboBoxModel) cmbPresets.getModel();
	if (cmbPresets.getSelectedItem() != null) {
		model.removeElement(cmbPresets.getSelectedItem());
	}
}//GEN-LAST:event_btnRemovePresetActionPerformed

/**
 * Opens a new window comparing every capture selected in the list.
 */
private void btnCompareActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCompareActionPerformed
	// Get selected profile
	Vector<ProfilerPanel> list = new Vector<ProfilerPanel>();
	// Collects the selected captures in list order, not in the order they were clicked.
	for (int i = 0; i < listProfiles.getModel().getSize(); i++) {
		if (listProfiles.isSelectedIndex(i)) {
			list.add((ProfilerPanel) listProfiles.getModel().getElementAt(i));
		}
	}

	// Create a profiler comparison panel
	JFrame frame = new JFrame("CPU Profiling Comparison");
	frame.setIconImage(getIcon().getImage());
	frame.setSize(1024, 768);
	ProfilerComparisonPanel panel = new ProfilerComparisonPanel();
	frame.getContentPane().add(panel, BorderLayout.CENTER);
	frame.validate();
	frame.setVisible(true);
	// The captures are handed over after the window is shown.
	panel.setProfilingList(list);
}//GEN-LAST:event_btnCompareActionPerformed

// Variables declaration - do not modify//GEN-BEGIN:variables
private JButton btnClose;
private JButton btnCompare;
private JButton btnLoad;
private JButton btnRemovePreset;
private JButton btnSave;
private JButton btnStartStop;
private JCheckBox chkRecordMemory;
private JComboBox cmbPresets;
private JPanel jPanel1;
private JPanel jPanel2;
private JPanel jPanel3;
private JScrollPane jScrollPane1;
private JScrollPane jScrollPane2;
private JSplitPane jSplitPane1;
private JSplitPane jSplitPane2;
private JList listProfiles;
private JTree treeEventTypes;
// End of variables declaration//GEN-END:variables
	// </editor-fold>

	//---------------------------------------------------------------------------------------------
	
	/**
	 * Static class for profiler event filters.
	 */
	static class EventType extends JCheckBox {
		/**
		 * Full "/"-separated path, used as the map key and in presets.
		 */
		String m_context;
		/**
		 * Id sent back to the target, or -1 for a grouping node the tree created.
		 */
		int m_id;
	}

	/**
	 * Event types preset selection.
	 * Define which context is filtered or not.
	 */
	static class EventTypePreset {
		/**
		 * Selected state by full context; contexts missing here are left alone when the preset is
		 * applied.
		 */
		Hashtable<String, Boolean> m_contexts = new Hashtable<String, Boolean>();
		/**
		 * Shown in the combo box through toString, and used to find presets with the same name.
		 */
		String m_name = "";

		/**
		 * Create an event preset from saved properties.
		 * 
		 * @param presetInfo This preset informations (separated by commas).
		 */
		static EventTypePreset create(String presetInfo) {
			// Parses the form written by save: "Fast,Render=1,Audio=0," gives name "Fast" with
			// Render selected and Audio not.
			EventTypePreset preset = new EventTypePreset();
			// split drops the trailing empty part left by the last comma.
			String[] elements = presetInfo.split(",");
			preset.m_name = elements[0];
			for (int i = 1; i < elements.length; i++) {
				// Parts without '=' are skipped.
				if (elements[i].indexOf('=') == -1)
					continue;
				String[] keyVal = elements[i].split("=");
				// Only "1" means selected; any other value reads as not selected.
				preset.m_contexts.put(keyVal[0], keyVal[1].equals("1"));
			}
			return preset;
		}

		/**
		 * Serialize this preset.
		 */
		String save() {
			// Writes the name first, then "context=1" or "context=0" for each entry, each followed
			// by a comma.
			String result = m_name + ",";
			Enumeration<String> e = m_contexts.keys();
			while (e.hasMoreElements()) {
				String context = e.nextElement();
				// Entries come in the Hashtable's enumeration order, which create does not depend
				// on.
				result += context + "=" + (m_contexts.get(context) ? "1" : "0") + ",";
			}
			return result;
		}
		
		/**
		 * The combo box displays this name.
		 */
		public String toString() {
			return m_name;
		}
	}

	//---------------------------------------------------------------------------------------------
	
	/**
	 * Static class to filter files with .gprof extension.
	 */
	static class GProfFileFilter extends FileFilter {
		/**
		 * Directories stay visible so the user can browse through them.
		 */
		public boolean accept(File f) {
			// The extension check ignores case, so "RUN.GPROF" also matches.
			return f.isDirectory() || f.getName().toLowerCase().endsWith(GPROF_EXTENSION);
		}
		public String getDescription() {
			return "GLF Profiler Files";
		}
	}

	//---------------------------------------------------------------------------------------------

	/**
	 * Static class to load all events from XML file.
	 */
	static class EventContentHandler implements ContentHandler {
		/**
		 * Each "frame" group adds a new event list here.
		 */
		Vector m_frames = new Vector(); // Vector<Vector<Event>>
		/**
		 * List that new events go to: the latest frame or thread; it stays null until the first
		 * frame or thread group, and events before that are dropped.
		 */
		Vector<Event> m_collector;  // Vector<Event>
		/**
		 * One entry per "thread" group, in file order.
		 */
		Vector<ThreadInfos> m_threadData = new Vector<ThreadInfos>();
		/**
		 * Latest event; later int and string elements fill its fields.
		 */
		Event m_event;
		/**
		 * Properties read from string elements that appear before the first event.
		 */
		Vector<ProfilerPanel.Property> m_properties = new Vector<ProfilerPanel.Property>();

		public void startDocument() {
		}

		/**
		 * All data is read from attributes when elements start; element ends and text are ignored.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			// A group element starts a frame, a thread or a new event named after the group.
			if (localName.equals("group")) {
				String group = atts.getValue("name");
				// The "profilerEvents" and "properties" groups only wrap the content and create
				// nothing.
				if (group.equals("profilerEvents")) {
				} else if (group.equals("properties")) {
				} else if (group.equals("frame")) {
					// Events that follow go into this new frame.
					m_collector = new Vector<Event>();
					m_frames.add(m_collector);
				} else if (group.equals("thread")) {
					ThreadInfos threadInfos = new ThreadInfos();
					// Threads are numbered by their position: the first one is "BG Thread #0".
					threadInfos.m_name = "BG Thread #" + m_threadData.size();
					m_collector = threadInfos.m_events;
					m_threadData.add(threadInfos);
				} else {
					// A group met before any frame or thread creates no event.
					if (m_collector != null) {
						m_event = new Event();
						m_event.m_name = group;
						m_collector.add(m_event);
					}
				}
			} else {
				// Once an event exists it is never reset, because endElement does nothing, so all
				// later int and string elements go to the latest event.
				if (m_event != null) {
					if (localName.equals("int")) {
						String key = atts.getValue("name");
						// Every int value is read as a long; a value that is not a number throws,
						// and loadProfilerPanel then returns null.
						long value = Long.parseLong(atts.getValue("value"));
						if (key.equals("begin")) {
							m_event.m_begin = value;
						} else if (key.equals("end")) {
							m_event.m_end = value;
						} else if (key.equals("depth")) {
							// Depth is cast down from the long read above.
							m_event.m_depth = (int) value;
						} else if (key.equals("timeevent")) {
							// Any non-zero value marks a time event.
							m_event.m_timeEvent = (value != 0 ? true : false);
						}
					} else if (localName.equals("string")) {
						m_event.m_desc = atts.getValue("value");
					}
				} else {
					// Load properties
					ProfilerPanel.Property property = new ProfilerPanel.Property();
					// Only string elements with both a name and a value become properties.
					if (localName.equals("string")) {
						property.m_key = atts.getValue("name");
						property.m_value = atts.getValue("value");
					}
					if (property.m_key != null && property.m_value != null)
						m_properties.add(property);
				}
			}
		}

		/**
		 * Element ends are ignored; the latest event is kept until the next one replaces it.
		 */
		public void endElement (String uri, String localName, String qName) {
		}

		public void processingInstruction(String target, String data) {
		}

		public void endDocument() {
		}

		public void characters (char ch[], int start, int length) {
		}

		public void skippedEntity(String name) {
		}

		public void ignorableWhitespace (char ch[], int start, int length) {
		}

		public void setDocumentLocator (Locator locator) {
		}

		public void startPrefixMapping (String prefix, String uri) {
		}

		public void endPrefixMapping (String prefix) {
		}
	};

	//----------------------------------------------------------------------------------------------

	/**
	 * Custom JTree item.
	 */
	class FilterTreeCellRenderer extends JCheckBox implements TreeCellRenderer
	{
		/**
		 * Draws each node with its own EventType checkbox, so the tree always shows the state
		 * stored in the node.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
			boolean isExpanded, boolean isLeaf, int row, boolean hasFocus)
		{
			// The root has no EventType; this empty checkbox stands in for it.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			EventType checkbox = (EventType) node.getUserObject();
			if (checkbox == null) {
				return this;
			}
			// Colours follow the tree selection in the system text colours.
			checkbox.setBackground(isSelected ? SystemColor.textHighlight : SystemColor.text);
			checkbox.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
			return checkbox;
		}
	}

	/**
	 * Custom JTree editor.
	 */
	class FilterTreeCellEditor extends AbstractCellEditor implements TreeCellEditor, ActionListener
	{
		/**
		 * Separate checkbox shown while editing, so a click changes this one first, not the
		 * node's.
		 */
		JCheckBox m_checkBox;
		/**
		 * The EventType of the node being edited; a click copies the new state into it.
		 */
		EventType m_value;

		/**
		 * The action listener makes each click end the edit at once.
		 */
		FilterTreeCellEditor() {
			m_checkBox = new JCheckBox();
			m_checkBox.addActionListener(this);
		}

		/**
		 * Copies text and state from the node's EventType into the editing checkbox.
		 */
		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
			boolean leaf, int row)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			EventType checkbox = (EventType) node.getUserObject();
			// Kept so the click handler and getCellEditorValue work on the same node.
			m_value = checkbox;
			m_checkBox.setText(checkbox.getText());
			m_checkBox.setSelected(checkbox.isSelected());
			return m_checkBox;
		}

		/**
		 * Returning the node's own EventType means the tree stores back the same object when the
		 * edit ends.
		 */
		public Object getCellEditorValue() {
			return m_value;
		}

		/**
		 * A single click both commits the new state and ends the edit.
		 */
		public void actionPerformed( ActionEvent event )
		{
			// The new state goes into the node's EventType before listeners hear the edit stopped,
			// so editingStopped reads the updated value.
			m_value.setSelected(m_checkBox.isSelected());
			fireEditingStopped();
		}
	};
}
