/* Stand-in for the game on its device: the PROFILER module (event types from the scope tree, the loop's frames recorded between START and STOP, sent as a session after STOP). */
package device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EVENT_TYPES: one type per scope of the data file, its context the names of the enclosing scopes
 * ("Frame/Render/Draw"), its id the scope's. SET_EVENT_TYPES chooses the scopes recorded (all at
 * first); a recorded scope's depth counts its recorded enclosing scopes. Between START and STOP each
 * frame of the loop is recorded: its main-thread runs go to a frame, the other threads' runs to their
 * thread. After STOP: BEGIN_EVENTS, a FRAME_EVENTS per frame, a THREAD_EVENTS per background thread,
 * END_EVENTS. The allocations and frees of the last memory activity (Memory.activityIndex) come as
 * "[glf] Alloc"/"[glf] Dealloc" events under their scope, their desc the index in that activity.
 */
class Profiler implements Part {

	static final int START = 0, STOP = 1, SET_EVENT_TYPES = 2, BEGIN_EVENTS = 3, FRAME_EVENTS = 4, THREAD_EVENTS = 5,
			END_EVENTS = 6, EVENT_TYPES = 7;

	static class Record { // an event of the session; a memory event gets its name and desc at STOP
		String m_name, m_desc = "";
		long m_begin, m_end;
		int m_depth, m_thread;
		Game.Event m_memory;
	}

	Device m_device;
	Game m_game;
	boolean[] m_recorded; // by scope id
	boolean m_recording;
	List<List<Record>> m_frames = new ArrayList<>(); // a list of records per loop frame

	Profiler(Device device) {
		m_device = device;
		m_game = device.m_game;
		m_recorded = new boolean[m_game.m_scopes.size()];
		Arrays.fill(m_recorded, true);
		m_game.addListener(this::frame);
	}

	public String id() {
		return "PROFILER";
	}

	/** On a reconnection the profiler tab already exists. */
	public void connected(Session session) {
		sendEventTypes(session);
	}

	/** On a first connection the profiler tab exists once the module list has been sent. */
	public void modulesListed(Session session) {
		sendEventTypes(session);
	}

	synchronized void sendEventTypes(Session session) {
		Out out = new Out().intLE(m_game.m_scopes.size());
		for (Game.Scope s : m_game.m_scopes) {
			String context = s.m_name;
			for (Game.Scope p = s.m_parent; p != null; p = p.m_parent)
				context = p.m_name + "/" + context;
			out.string(context).bool(m_recorded[s.m_id]).intLE(s.m_id);
		}
		session.send(id(), EVENT_TYPES, out);
	}

	/** Game loop: the frame while recording. */
	void frame(Game.Frame f) {
		synchronized (this) {
			if (!m_recording)
				return;
			Map<Game.Scope, List<Game.Event>> memory = new HashMap<>();
			for (Game.Event e : f.m_events)
				memory.computeIfAbsent(m_game.symbol(e.m_block.m_stack[0]), k -> new ArrayList<>()).add(e);
			List<Record> records = new ArrayList<>();
			for (Game.Run r : f.m_runs) {
				int depth = 0;
				for (Game.Scope p = r.m_scope.m_parent; p != null; p = p.m_parent)
					depth += m_recorded[p.m_id] ? 1 : 0;
				if (m_recorded[r.m_scope.m_id])
					records.add(record(r.m_scope.m_name, r.m_begin, r.m_end, depth++, r.m_thread,
							m_game.m_file + ":" + r.m_scope.m_line));
				for (Game.Event e : memory.getOrDefault(r.m_scope, new ArrayList<>())) {
					records.add(record(null, e.m_time, e.m_time + 1, depth, r.m_thread, null));
					records.get(records.size() - 1).m_memory = e;
				}
			}
			if (records.stream().noneMatch(r -> r.m_thread == 0 && r.m_memory == null)) // no main scope recorded
				records.add(0, record("[glf] Frame", f.m_begin, f.m_end, 0, 0, ""));
			m_frames.add(records);
			notifyAll();
		}
	}

	static Record record(String name, long begin, long end, int depth, int thread, String desc) {
		Record r = new Record();
		r.m_name = name;
		r.m_begin = begin;
		r.m_end = end;
		r.m_depth = depth;
		r.m_thread = thread;
		r.m_desc = desc;
		return r;
	}

	public void packet(Session session, int message, In in) throws IOException {
		switch (message) {
		case START:
			synchronized (this) {
				m_frames = new ArrayList<>();
				m_recording = true;
			}
			m_device.log("profiling started");
			break;
		case STOP:
			List<List<Record>> frames;
			synchronized (this) {
				if (!m_recording) {
					m_device.log("profiling was not started");
					break;
				}
				for (long end = System.currentTimeMillis() + 2000; m_frames.isEmpty() && System.currentTimeMillis() < end;)
					try {
						wait(100); // at least one frame
					} catch (InterruptedException e) {
						break;
					}
				m_recording = false;
				frames = m_frames;
				m_frames = new ArrayList<>();
			}
			if (!frames.isEmpty())
				sendSession(session, frames);
			m_device.log("profiling stopped: " + frames.size() + " frames");
			break;
		case SET_EVENT_TYPES:
			int n = in.intLE(), count = 0;
			synchronized (this) {
				for (int i = 0; i < n; i++) {
					int scope = in.intLE();
					boolean selected = in.bool();
					if (scope >= 0 && scope < m_recorded.length) // tree nodes that are no scope carry -1
						m_recorded[scope] = selected;
				}
				for (boolean b : m_recorded)
					count += b ? 1 : 0;
			}
			m_device.log("profiler records " + count + " of " + m_recorded.length + " scopes");
			break;
		}
	}

	void sendSession(Session session, List<List<Record>> frames) {
		Memory memory = (Memory) m_device.part("MEMORYMO");
		List<List<Record>> threads = new ArrayList<>(); // the main thread's list holds the frame at hand
		for (int t = 0; t < m_game.m_threads.size(); t++)
			threads.add(new ArrayList<>());
		List<Out> frameEvents = new ArrayList<>();
		for (List<Record> frame : frames) {
			threads.get(0).clear();
			for (Record r : frame) {
				if (r.m_memory != null) {
					int index = memory.activityIndex(r.m_memory);
					if (index < 0)
						continue; // not in the memory activity
					r.m_name = r.m_memory.m_alloc ? "[glf] Alloc" : "[glf] Dealloc";
					r.m_desc = Integer.toString(index);
				}
				threads.get(r.m_thread).add(r);
			}
			frameEvents.add(events(threads.get(0)));
		}
		Out begin = new Out().intLE(m_game.m_threads.get(0).m_priority).intLE(frames.size()).intLE(threads.size() - 1);
		String[] properties = (m_device.infos() + "scopes=" + m_game.m_file).split("\n");
		begin.intLE(properties.length);
		for (String p : properties)
			begin.string(p.substring(0, p.indexOf('='))).string(p.substring(p.indexOf('=') + 1));
		session.send(id(), BEGIN_EVENTS, begin);
		for (Out out : frameEvents)
			session.send(id(), FRAME_EVENTS, out);
		for (int t = 1; t < threads.size(); t++) {
			Game.Strand s = m_game.m_threads.get(t);
			session.send(id(), THREAD_EVENTS, new Out().intLE(s.m_priority).string(s.m_name).bytes(events(threads.get(t)).toBytes()));
		}
		session.send(id(), END_EVENTS, new Out());
	}

	static Out events(List<Record> records) {
		Out out = new Out().intLE(records.size());
		for (Record r : records)
			out.string(r.m_name).longLE(r.m_begin).longLE(r.m_end).intLE(r.m_depth).bool(false).string(r.m_desc);
		return out;
	}
}
