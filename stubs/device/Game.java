/* Stand-in for the game on its device: the game loop running the scopes of the data file, its heap model and symbol table. */
package device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a frame fps times a second: each thread of the data file runs its scopes, one after the other,
 * on a simulated microsecond clock. Scopes allocate and free blocks in the allocators (the heap model).
 * Listeners get each frame after it ran. Read the heap (m_pools) while holding the Game's lock.
 */
public class Game implements Runnable {

	public static class Strand { // a thread of the data file; the first is the main thread
		public String m_name;
		public int m_priority;
		public List<Scope> m_roots = new ArrayList<>();
	}

	public static class Scope {
		public int m_id; // index in m_scopes
		public String m_name;
		public int m_line; // line in the data file
		public int m_address; // symbol address
		public int m_thread; // index in m_threads
		public Scope m_parent;
		public List<Scope> m_children = new ArrayList<>();
		public List<Alloc> m_allocs = new ArrayList<>();
		public int[] m_duration; // {min, max} us
	}

	public static class Alloc { // an alloc line: made each time its scope runs
		public Pool m_pool;
		public String m_context, m_file;
		public int m_line, m_keep;
		public int[] m_size; // {min, max} bytes
		Deque<Block> m_live = new ArrayDeque<>();
	}

	public static class Stat {
		public int m_count;
		public long m_used, m_peak;

		void add(int count, int size) {
			m_count += count;
			m_used += size;
			m_peak = Math.max(m_peak, m_used);
		}
	}

	public static class Pool { // an allocator
		public String m_name;
		public int m_index, m_base, m_capacity;
		public Stat m_total = new Stat();
		public Map<String, Stat> m_contexts = new LinkedHashMap<>(); // in data file order
		public TreeMap<Integer, Block> m_blocks = new TreeMap<>(); // live blocks by address
	}

	public static class Block {
		public int m_address, m_size, m_line, m_frame;
		public Pool m_pool;
		public String m_context, m_file;
		public int[] m_stack; // symbol addresses of the enclosing scopes, innermost first
		public long m_time; // us
	}

	public static class Run { // a scope that ran
		public Scope m_scope;
		public int m_thread, m_depth;
		public long m_begin, m_end;
	}

	public static class Event { // an allocation or a free
		public boolean m_alloc;
		public Block m_block;
		public long m_time;
	}

	public static class Frame {
		public int m_index;
		public long m_begin, m_end; // of the main thread
		public List<Run> m_runs = new ArrayList<>(); // by thread, parents before children
		public List<Event> m_events = new ArrayList<>();
	}

	public interface Listener {
		void frame(Frame frame);
	}

	public final String m_file;
	public final List<Strand> m_threads = new ArrayList<>();
	public final List<Scope> m_scopes = new ArrayList<>();
	public final List<Pool> m_pools = new ArrayList<>();
	final Map<Integer, Scope> m_symbols = new HashMap<>();
	final List<Listener> m_listeners = new CopyOnWriteArrayList<>();
	final Random m_random;
	final int m_fps;
	int m_frame;
	long m_clock;
	volatile boolean m_running;

	public Game(File file, long seed, int fps) throws IOException {
		m_file = file.getPath();
		m_random = new Random(seed);
		m_fps = fps;
		List<String> lines = Files.readAllLines(file.toPath());
		Deque<Object[]> open = new ArrayDeque<>(); // {indent, Strand or Scope}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i), text = line.trim();
			if (text.isEmpty() || text.startsWith("#"))
				continue;
			int indent = line.indexOf(text.charAt(0));
			String[] t = text.split("\\s+");
			try {
				while (!open.isEmpty() && (Integer) open.peek()[0] >= indent)
					open.pop();
				Object parent = open.isEmpty() ? null : open.peek()[1];
				if (parent == null && t[0].equals("allocator")) {
					Pool p = new Pool();
					p.m_name = t[1];
					p.m_capacity = Integer.parseInt(t[2]);
					p.m_index = m_pools.size();
					p.m_base = 0x10000000 + p.m_index * 0x04000000;
					m_pools.add(p);
				} else if (parent == null && t[0].equals("thread")) {
					Strand s = new Strand();
					s.m_name = t[1];
					s.m_priority = Integer.parseInt(t[2]);
					m_threads.add(s);
					open.push(new Object[] { indent, s });
				} else if (t[0].equals("alloc")) {
					Alloc a = new Alloc();
					a.m_pool = m_pools.stream().filter(p -> p.m_name.equals(t[1])).findFirst().get();
					a.m_context = t[2];
					a.m_size = range(t[3]);
					a.m_file = t[4];
					a.m_line = Integer.parseInt(t[5]);
					a.m_keep = Integer.parseInt(t[6]);
					a.m_pool.m_contexts.putIfAbsent(a.m_context, new Stat());
					((Scope) parent).m_allocs.add(a);
				} else if (parent != null) {
					Scope s = new Scope();
					s.m_id = m_scopes.size();
					s.m_name = text.substring(0, text.lastIndexOf(t[t.length - 1])).trim();
					s.m_duration = range(t[t.length - 1]);
					s.m_line = i + 1;
					s.m_address = 0x00401000 + s.m_id * 0x40;
					s.m_thread = m_threads.size() - 1;
					if (parent instanceof Scope) {
						s.m_parent = (Scope) parent;
						s.m_parent.m_children.add(s);
					} else
						((Strand) parent).m_roots.add(s);
					if (s.m_name.isEmpty())
						throw new IllegalArgumentException("no name");
					m_scopes.add(s);
					m_symbols.put(s.m_address, s);
					open.push(new Object[] { indent, s });
				} else
					throw new IllegalArgumentException("not under a thread");
			} catch (RuntimeException e) {
				throw new IOException(m_file + ":" + (i + 1) + ": cannot read '" + text + "': " + e);
			}
		}
		if (m_threads.isEmpty())
			throw new IOException(m_file + ": no thread");
	}

	static int[] range(String text) { // "n" or "min-max"
		int dash = text.indexOf('-', 1);
		return dash < 0 ? new int[] { Integer.parseInt(text), Integer.parseInt(text) }
				: new int[] { Integer.parseInt(text.substring(0, dash)), Integer.parseInt(text.substring(dash + 1)) };
	}

	int pick(int[] range) {
		return range[0] + m_random.nextInt(range[1] - range[0] + 1);
	}

	/** The scope whose symbol address this is, or null. */
	public Scope symbol(int address) {
		return m_symbols.get(address);
	}

	public void addListener(Listener listener) {
		m_listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		m_listeners.remove(listener);
	}

	/** The live blocks of every allocator, by allocator then address. */
	public synchronized List<Block> live() {
		List<Block> list = new ArrayList<>();
		for (Pool p : m_pools)
			list.addAll(p.m_blocks.values());
		return list;
	}

	/** The heap's used bytes and block count, over every allocator. */
	public synchronized long[] totals() {
		long[] totals = new long[2];
		for (Pool p : m_pools) {
			totals[0] += p.m_total.m_used;
			totals[1] += p.m_total.m_count;
		}
		return totals;
	}

	void start() {
		m_running = true;
		Device.daemon("game loop", this);
	}

	void stop() {
		m_running = false;
	}

	public void run() {
		long next = System.nanoTime();
		while (m_running) {
			Frame f = step();
			for (Listener l : m_listeners) {
				try {
					l.frame(f);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			next += 1000000000L / m_fps;
			long wait = (next - System.nanoTime()) / 1000000;
			try {
				if (wait > 0)
					Thread.sleep(wait);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs one frame: every thread from the same start on the simulated clock. */
	synchronized Frame step() {
		Frame f = new Frame();
		f.m_index = m_frame;
		f.m_begin = f.m_end = m_clock;
		for (int i = 0; i < m_threads.size(); i++) {
			long t = m_clock;
			for (Scope s : m_threads.get(i).m_roots)
				t = run(s, t, 0, new ArrayDeque<>(), f);
			if (i == 0)
				f.m_end = t;
		}
		m_clock = f.m_end;
		m_frame++;
		return f;
	}

	long run(Scope s, long begin, int depth, Deque<Integer> stack, Frame f) {
		Run r = new Run();
		r.m_scope = s;
		r.m_thread = s.m_thread;
		r.m_depth = depth;
		r.m_begin = begin;
		f.m_runs.add(r);
		stack.push(s.m_address);
		int[] callStack = stack.stream().mapToInt(Integer::intValue).toArray();
		long t = begin;
		for (Alloc a : s.m_allocs) {
			while (a.m_keep > 0 && !a.m_live.isEmpty() && a.m_live.peek().m_frame <= m_frame - a.m_keep)
				free(a.m_live.poll(), ++t, f);
			if (a.m_keep > 0 || a.m_live.isEmpty())
				alloc(a, pick(a.m_size), callStack, ++t, f);
		}
		long duration = pick(s.m_duration), gap = duration / (4 * (s.m_children.size() + 1));
		for (Scope c : s.m_children)
			t = run(c, t + gap, depth + 1, stack, f);
		r.m_end = Math.max(begin + duration, t + gap);
		stack.pop();
		return r.m_end;
	}

	void alloc(Alloc a, int size, int[] stack, long time, Frame f) {
		Pool p = a.m_pool;
		int at = p.m_base;
		for (Block b : p.m_blocks.values()) { // first fit, 16-byte aligned
			if (b.m_address - at >= size)
				break;
			at = (b.m_address + b.m_size + 15) & ~15;
		}
		if (at + (long) size > p.m_base + (long) p.m_capacity)
			return; // allocator full: nothing allocated
		Block b = new Block();
		b.m_address = at;
		b.m_size = size;
		b.m_pool = p;
		b.m_context = a.m_context;
		b.m_file = a.m_file;
		b.m_line = a.m_line;
		b.m_stack = stack;
		b.m_time = time;
		b.m_frame = m_frame;
		p.m_blocks.put(at, b);
		a.m_live.add(b);
		p.m_total.add(1, size);
		p.m_contexts.get(a.m_context).add(1, size);
		event(true, b, time, f);
	}

	void free(Block b, long time, Frame f) {
		b.m_pool.m_blocks.remove(b.m_address);
		b.m_pool.m_total.add(-1, -b.m_size);
		b.m_pool.m_contexts.get(b.m_context).add(-1, -b.m_size);
		event(false, b, time, f);
	}

	static void event(boolean alloc, Block b, long time, Frame f) {
		Event e = new Event();
		e.m_alloc = alloc;
		e.m_block = b;
		e.m_time = time;
		f.m_events.add(e);
	}
}
