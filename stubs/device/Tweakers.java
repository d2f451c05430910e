/* Stand-in for the game on its device: the TWEAKERS module, one tweakable instance per attribute XML file of its data folder. */
package device;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each *.xml file of the data folder whose root is &lt;attributes name="ClassName"&gt; is an instance named
 * after the file; a root with window="true" is announced as a window instance. A file is read again when it
 * changes (the game reloading its data), and its instance goes when the file goes. Values set by the
 * debugger are kept in memory and logged; VALUES sends the tree as it is now.
 */
class Tweakers implements Part {

	static final int REQUEST_INSTANCES = 0, REQUEST_VALUES = 1, SET_VALUE = 2, ADD_INSTANCE = 3, REMOVE_INSTANCE = 4,
			VALUES = 5, ADD_WINDOW_INSTANCE = 6;
	static final String[] KEYS = { "name", "value", "range", "desc", "editable" };

	static class Instance {
		String m_name;
		int m_address;
		long m_modified;
		Element m_root;
	}

	Device m_device;
	final Map<String, Instance> m_instances = new TreeMap<>();
	final Map<String, Integer> m_addresses = new HashMap<>();
	Session m_session;
	final Set<Integer> m_announced = new HashSet<>();

	Tweakers(Device device) {
		m_device = device;
	}

	public String id() {
		return "TWEAKERS";
	}

	public synchronized void packet(Session session, int message, In in) throws IOException {
		scan();
		if (message == REQUEST_INSTANCES) {
			if (session != m_session) { // once per connection
				m_session = session;
				m_announced.clear();
			}
			Set<Integer> live = new HashSet<>();
			for (Instance i : m_instances.values()) {
				live.add(i.m_address);
				if (m_announced.add(i.m_address))
					session.send(id(), "true".equals(i.m_root.getAttribute("window")) ? ADD_WINDOW_INSTANCE : ADD_INSTANCE,
							new Out().intLE(i.m_address).string(i.m_name).string(xml(i.m_root)));
			}
			for (Integer gone : new ArrayList<>(m_announced))
				if (!live.contains(gone) && m_announced.remove(gone))
					session.send(id(), REMOVE_INSTANCE, new Out().intLE(gone));
		} else if (message == REQUEST_VALUES) {
			Instance i = instance(in.intLE());
			if (i != null)
				session.send(id(), VALUES, new Out().intLE(i.m_address).string(xml(i.m_root)));
		} else if (message == SET_VALUE) {
			Instance i = instance(in.intLE());
			Element set = parse(in.string().getBytes(StandardCharsets.ISO_8859_1));
			for (Element leaf : elements(set, new ArrayList<>())) {
				Element stored = i == null ? null : find(i.m_root, leaf.getAttribute("name"));
				if (stored == null)
					continue;
				String value = leaf.getAttribute("value");
				stored.setAttribute("value", value);
				m_device.log("tweaker " + i.m_name + ": " + path(stored)
						+ ("{button}".equals(value) || "button".equals(stored.getTagName()) ? " pressed" : " = " + value));
			}
		}
	}

	/** Reads new and changed attribute files of the data folder, and drops the instances of files gone. */
	void scan() {
		File[] files = m_device.m_data.listFiles((dir, name) -> name.endsWith(".xml"));
		Set<String> names = new HashSet<>();
		for (File f : files == null ? new File[0] : files) {
			String name = f.getName().substring(0, f.getName().length() - 4);
			Instance i = m_instances.get(name);
			if (i != null && i.m_modified == f.lastModified()) {
				names.add(name);
				continue;
			}
			try {
				Element root = parse(java.nio.file.Files.readAllBytes(f.toPath()));
				if (!root.getTagName().equals("attributes"))
					continue;
				if (i == null)
					i = new Instance();
				i.m_name = name;
				i.m_address = m_addresses.computeIfAbsent(name, n -> 0x10000 + 0x100 * m_addresses.size());
				i.m_modified = f.lastModified();
				i.m_root = root;
				m_instances.put(name, i);
				names.add(name);
			} catch (Exception e) { // kept as it was until the file reads whole
				System.err.println("device: tweakers: " + f + ": " + e);
				if (i != null)
					names.add(name);
			}
		}
		m_instances.keySet().retainAll(names);
	}

	Instance instance(int address) {
		for (Instance i : m_instances.values())
			if (i.m_address == address)
				return i;
		return null;
	}

	static Element parse(byte[] xml) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("bad attribute XML: " + e.getMessage(), e);
		}
	}

	/** The leaves under e (elements without element children), depth first. */
	static List<Element> elements(Element e, List<Element> leaves) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				if (hasChildren((Element) n))
					elements((Element) n, leaves);
				else if (!n.getNodeName().equals("group"))
					leaves.add((Element) n);
		return leaves;
	}

	static boolean hasChildren(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return true;
		return false;
	}

	/** The first leaf of that name: the debugger names a leaf only by its name. */
	static Element find(Element root, String name) {
		for (Element leaf : elements(root, new ArrayList<>()))
			if (leaf.getAttribute("name").equals(name))
				return leaf;
		return null;
	}

	/** Dotted names below the root, as the debugger shows them: "Group.Sub.leaf". */
	static String path(Element e) {
		String path = e.getAttribute("name");
		for (Node p = e.getParentNode(); p instanceof Element && p.getParentNode() instanceof Element; p = p.getParentNode())
			path = ((Element) p).getAttribute("name") + "." + path;
		return path;
	}

	static String xml(Element root) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		write(root, sb, "");
		return sb.toString();
	}

	static void write(Element e, StringBuilder sb, String indent) {
		sb.append(indent).append('<').append(e.getTagName());
		for (String key : KEYS)
			if (e.hasAttribute(key))
				sb.append(' ').append(key).append("=\"").append(escape(e.getAttribute(key))).append('"');
		if (!hasChildren(e) && e.getParentNode() instanceof Element) {
			sb.append("/>\n");
			return;
		}
		sb.append(">\n");
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				write((Element) n, sb, indent + "  ");
		sb.append(indent).append("</").append(e.getTagName()).append(">\n");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
	}
}
