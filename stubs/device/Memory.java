/* Stand-in for the game on its device: the MEMORYMO module (memory monitor, snapshots, activity) read off the Game's heap model. */
package device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each allocator of the Game is described by a context tree, rooted at a node named after the
 * allocator, made of the '/' paths of the data file (one node per level, parents before children,
 * indexes fixed when the part is made, so they stay the same in every REFRESH, SNAPSHOT and
 * ACTIVITY) and by its shared contexts (one per node name).
 * A node's own figures are those of the context path it stands for; a shared context adds up the
 * nodes of its name. SNAPSHOT lists the live blocks; "leaks" are the blocks no one will free (alloc
 * lines with keep 0), sent with refCount 0. ACTIVITY lists the allocs and frees of the frames run
 * between START_ACTIVITY and STOP_ACTIVITY, each frame led by a marker (address 0, timestamp 0).
 * Call stacks are sent while SET_OPTIONS asks for them.
 */
public class Memory implements Part, Game.Listener {

	static final int REQUEST_REFRESH = 0, REQUEST_SNAPSHOT = 1, SET_OPTIONS = 2, START_ACTIVITY = 3, STOP_ACTIVITY = 4,
			REFRESH = 5, SNAPSHOT = 6, ACTIVITY = 7;

	static class Node { // a context of an allocator's tree
		String m_path;
		int m_shared;
		List<Integer> m_children = new ArrayList<>();
	}

	final Device m_device;
	final Game m_game;
	final List<List<Node>> m_nodes = new ArrayList<>(); // per allocator
	final List<List<String>> m_sharedNames = new ArrayList<>(); // per allocator
	final List<Map<String, Integer>> m_nodeIndex = new ArrayList<>(); // per allocator: context path -> node
	volatile boolean m_callStacks;
	int m_snapshots;
	List<Game.Event> m_recording; // null while no activity is recorded
	List<Game.Event> m_lastActivity = new ArrayList<>();
	Map<Game.Event, Integer> m_lastIndex = new IdentityHashMap<>();

	Memory(Device device) {
		m_device = device;
		m_game = device.m_game;
		for (Game.Pool p : m_game.m_pools) {
			List<Node> nodes = new ArrayList<>();
			List<String> names = new ArrayList<>();
			Map<String, Integer> index = new HashMap<>();
			Node root = new Node();
			root.m_path = "";
			names.add(p.m_name);
			nodes.add(root);
			for (String context : p.m_contexts.keySet()) {
				Node parent = root;
				for (String name : context.split("/")) {
					String path = parent == root ? name : parent.m_path + "/" + name;
					Integer at = index.get(path);
					if (at == null) {
						Node n = new Node();
						n.m_path = path;
						if (!names.contains(name))
							names.add(name);
						n.m_shared = names.indexOf(name);
						index.put(path, at = nodes.size());
						nodes.add(n);
						parent.m_children.add(at);
					}
					parent = nodes.get(at);
				}
			}
			m_nodes.add(nodes);
			m_sharedNames.add(names);
			m_nodeIndex.add(index);
		}
	}

	public String id() {
		return "MEMORYMO";
	}

	/** The index of this event in the last ACTIVITY sent, or -1. */
	public synchronized int activityIndex(Game.Event event) {
		return m_lastIndex.getOrDefault(event, -1);
	}

	public void connected(Session session) {
		stopRecording(); // a recording of an earlier debugger is dropped
	}

	public void packet(Session session, int message, In in) throws IOException {
		switch (message) {
		case REQUEST_REFRESH:
			Out out = new Out();
			synchronized (m_game) {
				out.intLE(m_game.m_pools.size());
				for (Game.Pool p : m_game.m_pools)
					allocator(out, p);
			}
			session.send(id(), REFRESH, out);
			break;
		case REQUEST_SNAPSHOT:
			boolean allocations = in.intLE() != 0, callStacks = in.intLE() != 0 && m_callStacks, leaksOnly = in.intLE() != 0;
			out = new Out();
			int count = 0;
			synchronized (m_game) {
				Set<Game.Block> leaks = Collections.newSetFromMap(new IdentityHashMap<>());
				for (Game.Scope s : m_game.m_scopes)
					for (Game.Alloc a : s.m_allocs)
						if (a.m_keep == 0)
							leaks.addAll(a.m_live);
				out.string("Snapshot " + ++m_snapshots + " (frame " + m_game.m_frame + ")").intLE(m_game.m_pools.size());
				for (Game.Pool p : m_game.m_pools) {
					allocator(out, p);
					out.bool(allocations);
					if (!allocations)
						continue;
					List<Game.Block> blocks = new ArrayList<>(p.m_blocks.values());
					if (leaksOnly)
						blocks.retainAll(leaks);
					Map<String, Integer> files = new LinkedHashMap<>();
					out.intLE(blocks.size());
					for (Game.Block b : blocks) {
						files.putIfAbsent(b.m_file, files.size());
						out.intLE(b.m_address).intLE(m_nodeIndex.get(p.m_index).get(b.m_context)).intLE(b.m_size)
								.intLE(files.get(b.m_file)).intLE(b.m_line).intLE(leaks.contains(b) ? 0 : 1).longLE(b.m_time);
						stack(out, b, callStacks);
					}
					count += blocks.size();
					out.intLE(files.size());
					for (String file : files.keySet())
						out.string(file);
				}
			}
			session.send(id(), SNAPSHOT, out);
			m_device.log("memory snapshot " + m_snapshots + ": " + (allocations ? count + (leaksOnly ? " leaked" : "") + " allocations" : "contexts only")
					+ (callStacks ? " with call stacks" : ""));
			break;
		case SET_OPTIONS:
			boolean record = in.intLE() != 0;
			if (record != m_callStacks)
				m_device.log("memory: allocation call stacks " + (record ? "recorded" : "not recorded"));
			m_callStacks = record;
			break;
		case START_ACTIVITY:
			synchronized (this) {
				m_recording = new ArrayList<>();
			}
			m_game.addListener(this);
			m_device.log("memory activity recording started");
			break;
		case STOP_ACTIVITY:
			List<Game.Event> events = stopRecording();
			out = new Out().intLE(events.size());
			for (Game.Event e : events) {
				if (e == null) { // frame start
					out.bool(true).intLE(0).intLE(0).intLE(0).intLE(0).string("").intLE(0).longLE(0).intLE(0);
					continue;
				}
				Game.Block b = e.m_block;
				out.bool(e.m_alloc).intLE(b.m_address).intLE(b.m_pool.m_index).intLE(m_nodeIndex.get(b.m_pool.m_index).get(b.m_context))
						.intLE(b.m_size).string(b.m_file).intLE(b.m_line).longLE(e.m_time);
				stack(out, b, m_callStacks);
			}
			session.send(id(), ACTIVITY, out);
			m_device.log("memory activity recording stopped: " + events.size() + " events");
			break;
		}
	}

	/** Game loop: the frame's allocs and frees, after a frame-start marker, while recording. */
	public synchronized void frame(Game.Frame frame) {
		if (m_recording != null) {
			m_recording.add(null);
			m_recording.addAll(frame.m_events);
		}
	}

	/** Ends the recording (if any) and keeps what it holds as the last activity. */
	synchronized List<Game.Event> stopRecording() {
		m_game.removeListener(this);
		if (m_recording == null)
			return new ArrayList<>();
		m_lastActivity = m_recording;
		m_recording = null;
		m_lastIndex.clear();
		for (int i = 0; i < m_lastActivity.size(); i++)
			if (m_lastActivity.get(i) != null)
				m_lastIndex.put(m_lastActivity.get(i), i);
		return m_lastActivity;
	}

	/** REFRESH's layout of one allocator: shared contexts, then the context tree. Hold the Game's lock. */
	void allocator(Out out, Game.Pool p) {
		List<Node> nodes = m_nodes.get(p.m_index);
		List<String> names = m_sharedNames.get(p.m_index);
		long[][] shared = new long[names.size()][3];
		Game.Stat none = new Game.Stat();
		for (Node n : nodes) {
			Game.Stat s = p.m_contexts.getOrDefault(n.m_path, none);
			shared[n.m_shared][0] += s.m_count;
			shared[n.m_shared][1] += s.m_used;
			shared[n.m_shared][2] += s.m_peak;
		}
		out.string(p.m_name).intLE(p.m_capacity).intLE(names.size());
		for (int i = 0; i < names.size(); i++)
			out.string(names.get(i)).intLE((int) shared[i][0]).intLE((int) shared[i][1]).intLE((int) shared[i][2]);
		out.intLE(nodes.size());
		for (Node n : nodes) {
			Game.Stat s = p.m_contexts.getOrDefault(n.m_path, none);
			out.intLE(n.m_shared).intLE(s.m_count).intLE((int) s.m_used).intLE((int) s.m_peak).intLE(n.m_children.size());
			for (int child : n.m_children)
				out.intLE(child);
		}
	}

	static void stack(Out out, Game.Block b, boolean callStacks) {
		out.intLE(callStacks ? b.m_stack.length : 0);
		for (int i = 0; callStacks && i < b.m_stack.length; i++)
			out.intLE(b.m_stack[i]);
	}
}
