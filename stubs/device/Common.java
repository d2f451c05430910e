/* Stand-in for the game on its device: the COMMON module (identity, module list, call stack symbols). */
package device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class Common implements Part {

	static final int REQUEST_DEVICE_INFOS = 0, DEVICE_INFOS = 1, REQUEST_MODULE_LIST = 2, MODULE_LIST = 3,
			REQUEST_CALLSTACK_SYMBOLS = 4, CALLSTACK_SYMBOLS = 5;

	Device m_device;

	Common(Device device) {
		m_device = device;
	}

	public String id() {
		return "COMMON";
	}

	public void packet(Session session, int message, In in) throws IOException {
		switch (message) {
		case REQUEST_DEVICE_INFOS:
			session.send(id(), DEVICE_INFOS, new Out().string(m_device.infos()));
			break;
		case REQUEST_MODULE_LIST:
			// modules.txt of the data folder: "className jarPath" a line; none listed when it is missing
			File file = new File(m_device.m_data, "modules.txt");
			List<String[]> modules = new ArrayList<>();
			for (String line : file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
				String[] t = line.trim().split("\\s+", 2);
				if (!t[0].isEmpty() && !t[0].startsWith("#"))
					modules.add(new String[] { t[0], t.length > 1 ? t[1] : "" });
			}
			Out out = new Out().intLE(modules.size());
			for (String[] m : modules)
				out.string(m[0]).string(m[1]);
			session.send(id(), MODULE_LIST, out);
			for (Part p : m_device.m_parts.values())
				p.modulesListed(session);
			break;
		case REQUEST_CALLSTACK_SYMBOLS:
			int request = in.intLE(), count = in.intLE();
			Game game = m_device.m_game;
			out = new Out().intLE(request).intLE(count);
			for (int i = 0; i < count; i++) {
				Game.Scope s = game.symbol(in.intLE());
				out.string(s == null ? "?" : s.m_name).string(s == null ? "" : game.m_file).intLE(s == null ? 0 : s.m_line);
			}
			session.send(id(), CALLSTACK_SYMBOLS, out);
			break;
		}
	}
}
