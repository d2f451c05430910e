/* Stand-in for the issue tracker the JIRA report files its issues on: the four SOAP operations, issues, attachments and attachment URLs, stored in a folder. */
package jira;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Start: java -cp dist/glfDebugger.jar jira.Tracker [-address 127.0.0.1] [-port 8090] [-user jira]
 * [-password jira] [-folder jira-issues]. Answers SOAP at /rpc/soap/jirasoapservice-v2 (login,
 * createIssue, addBase64EncodedAttachmentsToIssue, getAttachmentsFromIssue) and serves attachments at
 * /secure/attachment/ID/NAME. The folder is the storage: FOLDER/KEY/issue.txt holds an issue's fields
 * and FOLDER/KEY/ID-NAME each of its attachments, so a person can look at a filed issue there.
 */
public class Tracker {

	static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	final Map<String, String> m_settings = new LinkedHashMap<>();
	final File m_folder;
	final Set<String> m_tokens = ConcurrentHashMap.newKeySet();
	HttpServer m_server;

	public Tracker(String[] args) {
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("-") || i + 1 == args.length)
				throw new IllegalArgumentException("expected -name value, got " + args[i]);
			m_settings.put(args[i].substring(1), args[i + 1]);
		}
		m_folder = new File(setting("folder", "jira-issues"));
	}

	String setting(String name, String defaultValue) {
		return m_settings.getOrDefault(name, defaultValue);
	}

	public void start() throws IOException {
		InetAddress address = InetAddress.getByName(setting("address", "127.0.0.1"));
		if (!address.isLoopbackAddress())
			throw new IllegalArgumentException("the stand-in serves loopback addresses only");
		m_folder.mkdirs();
		m_server = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(setting("port", "8090"))), 0);
		m_server.createContext("/rpc/soap/jirasoapservice-v2", this::soap);
		m_server.createContext("/secure/attachment/", this::attachment);
		m_server.start();
		System.out.println("Tracker on " + root() + ", storing into " + m_folder.getAbsolutePath());
	}

	public String root() {
		return "http://" + m_server.getAddress().getAddress().getHostAddress() + ":" + port();
	}

	public int port() {
		return m_server.getAddress().getPort();
	}

	public File folder() {
		return m_folder;
	}

	public void close() {
		m_server.stop(0);
	}

	void soap(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			if (!"POST".equals(exchange.getRequestMethod()))
				throw new IOException("SOAP requests are POSTed");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = child(factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
					.getDocumentElement(), "Body");
			Element call = body == null ? null : child(body, null);
			if (call == null)
				throw new IOException("no operation in the SOAP body");
			String operation = call.getLocalName();
			answer = "<ns1:" + operation + "Response xmlns:ns1=\"" + escape(root() + exchange.getRequestURI().getPath()) + "\">"
					+ operate(operation, call) + "</ns1:" + operation + "Response>";
		} catch (Exception e) {
			status = 500;
			answer = "<soapenv:Fault><faultcode>soapenv:Server.userException</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		send(exchange, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soapenv:Envelope xmlns:soapenv=\""
				+ SOAP_ENV + "\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"><soapenv:Body>" + answer
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	/** The answer's inner XML; an exception becomes a SOAP Fault. */
	String operate(String operation, Element call) throws IOException {
		if (operation.equals("login")) {
			// Credentials are checked against the -user and -password settings (default
			// jira/jira), not against a user directory as in JIRA.
			if (!setting("user", "jira").equals(text(call, "in0")) || !setting("password", "jira").equals(text(call, "in1"))) {
				System.out.println("login refused for " + text(call, "in0"));
				throw new IOException("Invalid username or password");
			}
			String token = UUID.randomUUID().toString();
			// Tokens are kept for the life of the process and never expire, unlike JIRA's SOAP
			// session tokens, which time out.
			m_tokens.add(token);
			System.out.println("login " + text(call, "in0"));
			return "<loginReturn>" + token + "</loginReturn>";
		}
		if (!m_tokens.contains(text(call, "in0")))
			throw new IOException("Not logged in");
		synchronized (this) {
			switch (operation) {
			case "createIssue":
				return "<createIssueReturn>" + create(child(call, "in1")) + "</createIssueReturn>";
			case "addBase64EncodedAttachmentsToIssue":
				File issue = issue(text(call, "in1"));
				Element names = child(call, "in2"), data = child(call, "in3");
				for (int i = 0; names != null && child(names, "in" + i) != null; ++i) {
					String name = text(names, "in" + i);
					if (name.isEmpty() || name.contains("/") || name.contains("\\") || text(data, "in" + i) == null)
						throw new IOException("Bad attachment " + i + ": " + name);
					File file = new File(issue, nextAttachmentId() + "-" + name);
					Files.write(file.toPath(), Base64.getMimeDecoder().decode(text(data, "in" + i)));
					System.out.println("attached " + file);
				}
				return "<addBase64EncodedAttachmentsToIssueReturn>true</addBase64EncodedAttachmentsToIssueReturn>";
			case "getAttachmentsFromIssue":
				List<File> files = attachments(issue(text(call, "in1")));
				StringBuilder list = new StringBuilder("<getAttachmentsFromIssueReturn soapenc:arrayType=\"ns1:RemoteAttachment[" + files.size() + "]\">");
				for (File file : files) {
					String name = file.getName();
					// Each RemoteAttachment here has only id, filename and filesize, where JIRA's
					// also gives author, creation date and MIME type.
					list.append("<getAttachmentsFromIssueReturn><id>").append(name.substring(0, name.indexOf('-'))).append("</id><filename>")
							.append(escape(name.substring(name.indexOf('-') + 1))).append("</filename><filesize>").append(file.length())
							.append("</filesize></getAttachmentsFromIssueReturn>");
				}
				return list.append("</getAttachmentsFromIssueReturn>").toString();
			default:
				throw new IOException("No such operation '" + operation + "'");
			}
		}
	}

	/** Stores a new issue as KEY/issue.txt and returns its fields, the new key among them. */
	String create(Element fields) throws IOException {
		String project = fields == null ? null : text(fields, "project");
		if (project == null || !project.matches("[A-Za-z][A-Za-z0-9_]*"))
			throw new IOException("Bad project: " + project);
		// The number is the first free folder, so with ABC-1 and ABC-3 on disk the next key is
		// ABC-2; JIRA counts up per project and does not reuse keys.
		int number = 1;
		while (new File(m_folder, project + "-" + number).exists())
			++number;
		File issue = new File(m_folder, project + "-" + number);
		issue.mkdirs();
		// The answer holds only the key and these six fields, whereas JIRA's RemoteIssue also
		// carries id, status, dates and more.
		StringBuilder xml = new StringBuilder("<key>" + issue.getName() + "</key>"), txt = new StringBuilder("key: " + issue.getName() + "\n");
		for (String name : new String[] { "project", "type", "summary", "reporter", "assignee", "description" }) {
			String value = text(fields, name);
			xml.append("<").append(name).append(">").append(value == null ? "" : escape(value)).append("</").append(name).append(">");
			txt.append(name).append(": ").append(value == null ? "" : value.replace("\n", "\n    ")).append("\n");
		}
		Files.write(new File(issue, "issue.txt").toPath(), txt.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("created " + issue.getName() + ": " + text(fields, "summary"));
		return xml.toString();
	}

	File issue(String key) throws IOException {
		File issue = new File(m_folder, String.valueOf(key));
		if (key == null || key.contains("/") || key.contains("\\") || key.startsWith(".") || !new File(issue, "issue.txt").isFile())
			throw new IOException("No issue " + key);
		return issue;
	}

	/** An issue's attachments, ID-NAME files, by id. */
	static List<File> attachments(File issue) {
		List<File> files = new ArrayList<>();
		File[] all = issue.listFiles();
		for (File file : all == null ? new File[0] : all)
			if (file.getName().matches("\\d+-.+"))
				files.add(file);
		files.sort((a, b) -> Long.compare(id(a), id(b)));
		return files;
	}

	static long id(File attachment) {
		return Long.parseLong(attachment.getName().substring(0, attachment.getName().indexOf('-')));
	}

	/**
	 * Ids come from scanning every issue folder for the highest id and adding one, rather than
	 * from a server-side sequence.
	 */
	long nextAttachmentId() {
		long id = 0;
		File[] issues = m_folder.listFiles(File::isDirectory);
		for (File issue : issues == null ? new File[0] : issues)
			for (File file : attachments(issue))
				id = Math.max(id, id(file));
		return id + 1;
	}

	/** GET /secure/attachment/ID/NAME: the stored file. */
	void attachment(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring("/secure/attachment/".length()).split("/");
		File[] issues = m_folder.listFiles(File::isDirectory);
		synchronized (this) {
			for (File issue : parts.length == 2 && issues != null ? issues : new File[0]) {
				File file = new File(issue, parts[0] + "-" + parts[1]);
				if (!parts[1].startsWith(".") && file.isFile()) {
					String type = URLConnection.guessContentTypeFromName(parts[1]);
					send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
					return;
				}
			}
		}
		send(exchange, 404, "text/plain", "No such attachment".getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	/** The first child element of that local name (any name when null). */
	static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName())))
				return (Element) node;
		return null;
	}

	/** A child's text, null when it is missing or nil. */
	static String text(Element parent, String localName) {
		Element child = parent == null ? null : child(parent, localName);
		if (child == null || "true".equals(child.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")))
			return null;
		return child.getTextContent();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		new Tracker(args).start();
	}
}
