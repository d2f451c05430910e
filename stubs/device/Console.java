/* Stand-in for the game on its device: the CONSOLE module, sending the lines typed on standard input and the device's own log lines as LOGS. */
package device;

import java.util.ArrayList;
import java.util.List;

/**
 * A line typed on standard input goes to the console "Game" in black, unless it starts with a bracket
 * naming the console and/or the colour (RGB hex): "[Net] text", "[Net #C00000] text", "[#008000] text".
 * The text "/clear" clears that console instead ("/clear", "[Net] /clear"). What the device logs
 * (Device.log: connections, requests it served) goes to the console "Device" in blue. Records are sent
 * after each frame of the game loop, in one LOGS packet, and kept while no debugger is connected.
 */
class Console implements Part {

	static final int LOGS = 0;
	static final int TEXT = 0xFF000000, DEVICE = 0xFF0000B0;
	static final int KEPT = 1000; // records kept while no debugger is connected

	Device m_device;
	final List<byte[]> m_pending = new ArrayList<>();
	volatile long m_connected;
	volatile Session m_session; // the debugger connected last, once connected() has run

	Console(Device device) {
		m_device = device;
		device.addInputListener(this::input);
		device.addLogListener(text -> add(text + "\n", "Device", DEVICE, now()));
		device.m_game.addListener(f -> flush());
	}

	public String id() {
		return "CONSOLE";
	}

	public void connected(Session session) {
		m_connected = System.currentTimeMillis();
		m_session = session;
	}

	public void packet(Session session, int message, In in) {
		// the debugger's console sends nothing
	}

	void input(String line) {
		String console = "Game", text = line;
		int argb = TEXT, end = line.indexOf(']');
		if (line.startsWith("[") && end > 0) {
			for (String t : line.substring(1, end).trim().split("\\s+")) {
				if (t.matches("#[0-9a-fA-F]{6}"))
					argb = 0xFF000000 | Integer.parseInt(t.substring(1), 16);
				else if (!t.isEmpty())
					console = t;
			}
			text = line.substring(end + 1).startsWith(" ") ? line.substring(end + 2) : line.substring(end + 1);
		}
		if (text.equals("/clear"))
			add("", console, argb, 0); // timestamp 0: the debugger clears that console
		else
			add(text + "\n", console, argb, now());
	}

	static long now() { // us, never 0
		return System.currentTimeMillis() * 1000;
	}

	synchronized void add(String text, String console, int argb, long timestamp) {
		if (m_pending.size() == KEPT)
			m_pending.remove(0);
		m_pending.add(new Out().string(text).string(console).intLE(argb).longLE(timestamp).toBytes());
	}

	/** Sends the pending records; not in the first 300 ms of a connection, while the debugger builds its tabs. */
	synchronized void flush() {
		Session session = m_session;
		if (m_pending.isEmpty() || session == null || session != m_device.m_session
				|| System.currentTimeMillis() - m_connected < 300)
			return;
		Out out = new Out().intLE(m_pending.size());
		for (byte[] record : m_pending)
			out.bytes(record);
		if (session.send(id(), LOGS, out))
			m_pending.clear();
	}
}
