/* Stand-in for the game on its device: its storage, with the resource files the debugger synchronizes (FILESYS) and the macros it records and plays (MACRO). */
package device;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.InflaterInputStream;

/**
 * Settings: -storage FOLDER (default: a new temporary folder, removed when the device ends) holds files/ (the
 * device's resource files), macros/ (remote macros; a new one starts with the data folder's macros/) and save/
 * (where COPY_ALL_RESOURCES copies files/); -resources FOLDER is the PC folder FILE_ENTRIES names for the
 * debugger to synchronize from (default: pc-resources/ in the storage, created empty).
 */
class Storage implements Part {

	static final int REQUEST_SYSTEM_TIME = 0, REQUEST_FILE_ENTRIES = 1, FILE_CONTENT = 2, RESOURCES_SYNCHRONIZED = 3,
			REMOVE_FILE = 4, COPY_ALL_RESOURCES = 5, REQUEST_SYNCHRONIZE_RESOURCES = 6, SYSTEM_TIME = 7, FILE_ENTRIES = 8,
			START_SYNCHRONIZE_RESOURCES = 9;

	Device m_device;
	File m_files, m_macros, m_save, m_resources;
	final Set<Session> m_greeted = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	Storage(Device device) throws IOException {
		m_device = device;
		String storage = device.setting("storage", null);
		File root = storage != null ? new File(storage) : Files.createTempDirectory("glf-standin-").toFile();
		if (storage == null)
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
		m_files = new File(root, "files");
		m_macros = new File(root, "macros");
		m_save = new File(root, "save");
		m_resources = new File(device.setting("resources", new File(root, "pc-resources").getPath())).getAbsoluteFile();
		if (!m_macros.exists() && new File(device.m_data, "macros").isDirectory())
			copy(new File(device.m_data, "macros"), m_macros);
		m_files.mkdirs();
		m_macros.mkdirs();
		if (device.setting("resources", null) == null)
			m_resources.mkdirs();
		device.log("storage " + root.getAbsolutePath() + ", resources " + m_resources);
		device.add(new Macros(this));
	}

	public String id() {
		return "FILESYS";
	}

	public void packet(Session session, int message, In in) throws IOException {
		// One START_SYNCHRONIZE_RESOURCES for each debugger: sent at its first request, as the debugger drops
		// the packets of its Resource Files tab until that tab exists; the tab takes the first one as its arming.
		if (m_greeted.add(session))
			session.send(id(), START_SYNCHRONIZE_RESOURCES, new Out());
		switch (message) {
		case REQUEST_SYSTEM_TIME:
			session.send(id(), SYSTEM_TIME, new Out().longLE(System.currentTimeMillis() / 1000));
			break;
		case REQUEST_FILE_ENTRIES:
			Out out = new Out().string(m_resources.getPath());
			entries(out, m_files);
			session.send(id(), FILE_ENTRIES, out);
			break;
		case FILE_CONTENT:
			String path = in.string();
			boolean folder = in.intLE() != 0;
			int length = in.intLE();
			byte[] data = in.bytes(in.intLE());
			File file = file(path);
			if (folder) {
				file.mkdirs();
				m_device.log("folder written: " + path);
			} else {
				file.getParentFile().mkdirs();
				byte[] content = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
				if (content.length != length)
					throw new IOException(path + ": " + content.length + " bytes inflated, " + length + " announced");
				Files.write(file.toPath(), content);
				m_device.log("file written: " + path + " (" + length + " bytes)");
			}
			break;
		case RESOURCES_SYNCHRONIZED:
			m_device.log("resources synchronized");
			break;
		case REMOVE_FILE:
			path = in.string();
			delete(file(path));
			m_device.log("file removed: " + path);
			break;
		case COPY_ALL_RESOURCES:
			delete(m_save);
			copy(m_files, m_save);
			m_device.log("resources copied to " + m_save);
			break;
		case REQUEST_SYNCHRONIZE_RESOURCES:
			session.send(id(), START_SYNCHRONIZE_RESOURCES, new Out());
			break;
		}
	}

	/** A path of the debugger ("/folder/name") in files/; never outside it. */
	File file(String path) throws IOException {
		File file = new File(m_files, path).getCanonicalFile();
		if (!file.toPath().startsWith(m_files.getCanonicalFile().toPath()) || file.equals(m_files.getCanonicalFile()))
			throw new IOException("not a path of the storage: " + path);
		return file;
	}

	/** count x (name, bool folder, folder ? subtree : longLE modified seconds + intLE length), by name. */
	static void entries(Out out, File folder) {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		out.intLE(files.length);
		for (File f : files) {
			out.string(f.getName()).bool(f.isDirectory());
			if (f.isDirectory())
				entries(out, f);
			else
				out.longLE(f.lastModified() / 1000).intLE((int) f.length());
		}
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list())
				copy(new File(from, name), new File(to, name));
		} else
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * MACRO: the debugger's list of entries (remote ones are files of macros/, local ones come with their bytes);
	 * RECORD keeps the input lines typed until STOP as "ms<TAB>line" lines and sends them back with SAVE (and
	 * keeps them as that entry's macro); PLAY replays an entry's lines to the console at their times.
	 */
	static class Macros implements Part {

		static final int TELL_AVAILABLE_MACROS = 0, PLAY = 1, PAUSE = 2, STOP = 3, RECORD = 4, SENDLIST = 6,
				AVAILABLE_MACROS = 7, END_OF_MACRO = 8, SEND_PROGRESS = 10, SAVE = 11;

		static class Entry {
			boolean m_remote;
			String m_name;
			byte[] m_data;
		}

		Device m_device;
		File m_folder;
		List<Entry> m_list = new ArrayList<>();
		Entry m_recording;
		StringBuilder m_recorded;
		long m_recordStart;
		int m_generation; // a new one for each play; STOP ends the current one
		boolean m_playing, m_paused;

		Macros(Storage storage) {
			m_device = storage.m_device;
			m_folder = storage.m_macros;
			m_device.addInputListener(this::typed);
		}

		public String id() {
			return "MACRO";
		}

		synchronized void typed(String line) {
			if (m_recorded != null)
				m_recorded.append(System.currentTimeMillis() - m_recordStart).append('\t').append(line).append('\n');
		}

		File remote(Entry e) {
			return new File(m_folder, new File(e.m_name).getName());
		}

		public synchronized void packet(Session session, int message, In in) throws IOException {
			switch (message) {
			case TELL_AVAILABLE_MACROS:
				String[] names = m_folder.list();
				Arrays.sort(names);
				Out out = new Out().intLE(names.length);
				for (String name : names)
					out.string(name);
				session.send(id(), AVAILABLE_MACROS, out);
				break;
			case SENDLIST:
				List<Entry> list = new ArrayList<>();
				for (int i = in.intLE(); i > 0; i--) {
					Entry e = new Entry();
					e.m_remote = in.intLE() != 0;
					e.m_name = in.string();
					e.m_data = e.m_remote ? null : in.bytes(in.intLE());
					list.add(e);
				}
				m_list = list;
				break;
			case RECORD:
				m_recording = m_list.get(in.intLE());
				m_recorded = new StringBuilder();
				m_recordStart = System.currentTimeMillis();
				m_device.log("recording macro " + new File(m_recording.m_name).getName());
				break;
			case PLAY:
				int index = in.intLE();
				if (m_playing && m_paused) {
					m_paused = false;
					notifyAll();
					break;
				}
				Entry e = m_list.get(index);
				byte[] data = !e.m_remote ? e.m_data : remote(e).exists() ? Files.readAllBytes(remote(e).toPath()) : new byte[0];
				int generation = ++m_generation;
				m_playing = true;
				m_paused = false;
				Device.daemon("macro player", () -> play(session, new File(e.m_name).getName(), data, generation));
				break;
			case PAUSE:
				m_paused = true;
				break;
			case STOP:
				m_generation++;
				m_playing = m_paused = false;
				notifyAll();
				if (m_recorded != null) {
					byte[] macro = m_recorded.toString().getBytes(StandardCharsets.UTF_8);
					if (m_recording.m_remote)
						Files.write(remote(m_recording).toPath(), macro);
					else
						m_recording.m_data = macro;
					session.send(id(), SAVE, new Out().intLE(macro.length).bytes(macro));
					m_device.log("macro " + new File(m_recording.m_name).getName() + " recorded: "
							+ m_recorded.chars().filter(c -> c == '\n').count() + " lines");
					m_recorded = null;
				}
				break;
			}
		}

		/** Logs each line when its time comes, with SEND_PROGRESS (ms) about ten times a second, then END_OF_MACRO. */
		void play(Session session, String name, byte[] data, int generation) {
			List<Long> times = new ArrayList<>();
			List<String> lines = new ArrayList<>();
			for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
				boolean timed = line.matches("\\d+\t.*");
				if (!line.isEmpty() && !line.startsWith("#")) {
					times.add(timed ? Long.parseLong(line.substring(0, line.indexOf('\t'))) : times.isEmpty() ? 0 : times.get(times.size() - 1));
					lines.add(timed ? line.substring(line.indexOf('\t') + 1) : line);
				}
			}
			long duration = times.isEmpty() ? 0 : times.get(times.size() - 1), position = 0, last = System.currentTimeMillis();
			try {
				for (int next = 0;; Thread.sleep(100)) {
					synchronized (this) {
						if (m_paused && m_generation == generation) {
							while (m_paused && m_generation == generation)
								wait();
							last = System.currentTimeMillis();
						}
						if (m_generation != generation)
							return;
					}
					long now = System.currentTimeMillis();
					position = Math.min(duration, position + now - last);
					last = now;
					for (; next < lines.size() && times.get(next) <= position; next++)
						m_device.log("macro " + name + ": " + lines.get(next));
					session.send(id(), SEND_PROGRESS, new Out().intLE((int) position).intLE((int) duration));
					if (next == lines.size())
						break;
				}
				synchronized (this) {
					if (m_generation != generation)
						return;
					m_playing = false;
				}
				session.send(id(), END_OF_MACRO, new Out());
				m_device.log("macro " + name + " played");
			} catch (InterruptedException e) {
			}
		}
	}
}
