/* Stand-in for the game on its device: the PERFCNT module, counters computed by the game loop, sent about twice a second while enabled. */
package device;

/**
 * After each frame of the game loop one sample of each counter is taken: the frame time of the main thread
 * (simulated us), the live bytes and block count of the heap model (all allocators), and the bytes sent to
 * the debugger since the last frame. While the debugger has them enabled (SET_ENABLED), COUNTERS carries
 * the last SAMPLES samples of each, oldest first, every fps / 2 frames.
 */
class PerfCounters implements Part {

	static final int SET_ENABLED = 0, COUNTERS = 1;
	static final int SAMPLES = 120;
	static final String[] NAMES = { "Frame.time", "Alloc.bytes", "Alloc.count", "Sent.bytes" };

	Device m_device;
	final int[][] m_samples = new int[NAMES.length][SAMPLES]; // one ring per counter
	int m_taken; // samples taken so far
	long m_sent; // Device.bytesSent() at the last frame
	volatile boolean m_enabled;

	PerfCounters(Device device) {
		m_device = device;
		device.m_game.addListener(this::frame);
	}

	public String id() {
		return "PERFCNT";
	}

	public void connected(Session session) {
		m_enabled = false; // until this debugger enables them
	}

	public void packet(Session session, int message, In in) {
		if (message != SET_ENABLED)
			return;
		boolean enabled = in.intLE() != 0;
		if (enabled != m_enabled)
			m_device.log("performance counters " + (enabled ? "enabled" : "disabled"));
		m_enabled = enabled;
	}

	void frame(Game.Frame f) {
		Game game = m_device.m_game;
		long[] heap = game.totals();
		long sent = m_device.bytesSent();
		int[] values = { (int) (f.m_end - f.m_begin), (int) heap[0], (int) heap[1], (int) (sent - m_sent) };
		m_sent = sent;
		for (int i = 0; i < NAMES.length; i++)
			m_samples[i][m_taken % SAMPLES] = values[i];
		m_taken++;
		if (!m_enabled || m_taken % Math.max(1, game.m_fps / 2) != 0)
			return;
		int n = Math.min(m_taken, SAMPLES);
		Out out = new Out().intLE(NAMES.length).intLE(n);
		for (int i = 0; i < NAMES.length; i++) {
			out.string(NAMES[i]);
			for (int k = m_taken - n; k < m_taken; k++)
				out.intLE(m_samples[i][k % SAMPLES]);
		}
		m_device.send(id(), COUNTERS, out);
	}
}
