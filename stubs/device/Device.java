/* Stand-in for the game on its device: its settings, the debugger server, discovery, the game loop and stdin. */
package device;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Start: java -cp dist/glfDebugger.jar device.Device [-address 127.0.0.1] [-port 7940]
 * [-identifier ..] [-hostName ..] [-renderer ..] [-platform ..] [-version ..] [-data stubs/device/data]
 * [-peer addr:port] [-fps 30] [-seed 1]. Every option is "-name value"; parts read their own from
 * setting(). Each line typed on standard input goes to the input listeners.
 */
public class Device {

	public final Map<String, String> m_settings = new LinkedHashMap<>();
	public final File m_data;
	public final Game m_game;
	final Map<String, Part> m_parts = new LinkedHashMap<>();
	final List<Consumer<String>> m_inputListeners = new CopyOnWriteArrayList<>();
	final List<Consumer<String>> m_logListeners = new CopyOnWriteArrayList<>();
	final List<Session> m_sessions = new CopyOnWriteArrayList<>();
	final AtomicLong m_bytesSent = new AtomicLong();
	volatile Session m_session;
	InetAddress m_address;
	ServerSocket m_server;
	Discovery m_discovery;

	public Device(String[] args) throws IOException {
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("-") || i + 1 == args.length)
				throw new IllegalArgumentException("expected -name value, got " + args[i]);
			m_settings.put(args[i].substring(1), args[i + 1]);
		}
		m_address = InetAddress.getByName(setting("address", "127.0.0.1"));
		if (!m_address.isLoopbackAddress())
			throw new IllegalArgumentException("the stand-in serves loopback addresses only");
		m_data = new File(setting("data", "stubs/device/data"));
		m_game = new Game(new File(m_data, "scopes.txt"), Long.parseLong(setting("seed", "1")),
				Integer.parseInt(setting("fps", "30")));
		add(new Common(this));
		add(new Memory(this));
		add(new Storage(this)); // FILESYS, and MACRO (Storage.Macros)
		add(new Tweakers(this));
		add(new Profiler(this));
		add(new Console(this));
		add(new PerfCounters(this));
		add(new Network(this));
	}

	public String setting(String name, String defaultValue) {
		return m_settings.getOrDefault(name, defaultValue);
	}

	public void add(Part part) {
		m_parts.put(part.id(), part);
	}

	public Part part(String id) {
		return m_parts.get(id);
	}

	public void start() throws IOException {
		m_server = new ServerSocket();
		m_server.bind(new InetSocketAddress(m_address, Integer.parseInt(setting("port", "7940"))));
		daemon("device server", this::accept);
		m_discovery = new Discovery(this);
		m_game.start();
		log("device " + setting("identifier", "StandIn") + " serving " + address() + ":" + port());
	}

	public void close() throws IOException {
		m_game.stop();
		m_discovery.close();
		m_server.close();
		for (Session s : m_sessions)
			s.close();
	}

	void accept() {
		try {
			while (true) {
				Socket socket = m_server.accept();
				Session session = new Session(this, socket);
				m_sessions.add(session);
				m_session = session;
				log("debugger connected from " + socket.getRemoteSocketAddress());
				for (Part p : m_parts.values()) {
					try {
						p.connected(session);
					} catch (Exception e) {
						System.err.println("device: " + p.id() + " on connect: " + e);
					}
				}
				daemon("device session", session);
			}
		} catch (IOException e) {
			// server closed
		}
	}

	void ended(Session session) {
		if (m_sessions.remove(session))
			log("debugger disconnected");
		if (m_session == session)
			m_session = null;
	}

	public String address() {
		return m_address.getHostAddress();
	}

	public int port() {
		return m_server.getLocalPort();
	}

	/** The identity as key=value lines, as sent by discovery and DEVICE_INFOS. */
	public String infos() {
		return "identifier=" + setting("identifier", "StandIn") + "\nhostName=" + setting("hostName", m_address.getHostAddress())
				+ "\nport=" + port() + "\nrenderer=" + setting("renderer", "Software")
				+ "\nplatform=" + setting("platform", System.getProperty("os.name")) + "\nversion=" + setting("version", "1.0") + "\n";
	}

	/** Sends to the debugger connected last; false when there is none. */
	public boolean send(String module, int message, Out payload) {
		Session s = m_session;
		return s != null && s.send(module, message, payload);
	}

	public long bytesSent() {
		return m_bytesSent.get();
	}

	/** A line of input, as typed on standard input: handed to every input listener. */
	public void input(String line) {
		for (Consumer<String> l : m_inputListeners)
			l.accept(line);
	}

	public void addInputListener(Consumer<String> listener) {
		m_inputListeners.add(listener);
	}

	/** Something the device did: printed, and handed to every log listener. */
	public void log(String text) {
		System.out.println(text);
		for (Consumer<String> l : m_logListeners)
			l.accept(text);
	}

	public void addLogListener(Consumer<String> listener) {
		m_logListeners.add(listener);
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void main(String[] args) throws Exception {
		Device device = new Device(args);
		device.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
			device.input(line);
		Thread.sleep(Long.MAX_VALUE);
	}
}
