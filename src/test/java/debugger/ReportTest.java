/*
 * Drives the report panel end to end against a connected device. connectReport waits for the
 * report tab; connectWithSections also ticks the memory pie chart and performance counter sections
 * and loads a one-frame profile through the profiler's file chooser. Each test then fills the
 * panel's text fields by reflection and either clicks a generate button or posts Ctrl+Shift+R. The
 * HTML output is checked on disk, the mail through a local GreenMail SMTP server, and the JIRA
 * issue through a Tracker's storage folder. Images are found with images, which pulls every
 * single-quoted img src from the HTML.
 */
package debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import debugger.jiraService.JiraService;
import debugger.memoryProfiler.MemoryProfilerPanel;
import debugger.perfCounter.CounterPanel;
import debugger.profiler.ProfilerManagerPanel;
import jira.Tracker;

/** The report of a debugger connected to the stand-in device, as HTML, mail and JIRA issue. */
public class ReportTest extends DeviceTestBase {

	ReportPanel m_report;

	/**
	 * Every helper that reads a panel field goes through m_report, so this must run before field,
	 * set or generate.
	 */
	void connectReport() throws Exception {
		connect();
		// The wait polls off the event thread, so the assignment below is queued behind the
		// panel's own pending work.
		waitFor("the report tab", () -> m_panel.m_reportPanel != null);
		SwingUtilities.invokeAndWait(() -> m_report = m_panel.m_reportPanel);	// after the rest of buildUI
	}

	/** Connects, ticks every module's report section and loads a profile with the profiler's Load... */
	void connectWithSections() throws Exception {
		connectReport();
		// The profile holds a single "Update" frame event from 0 to 900 at depth 0, which gives
		// the profiler one event to show; deleteOnExit removes the file when the JVM ends.
		File gprof = File.createTempFile("capture", ".gprof");
		gprof.deleteOnExit();
		try (FileWriter out = new FileWriter(gprof)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><profiler><group name=\"properties\"/><group name=\"profilerEvents\">"
					+ "<group name=\"frame\"><group name=\"Update\"><int name=\"begin\" value=\"0\"/><int name=\"end\" value=\"900\"/>"
					+ "<int name=\"depth\" value=\"0\"/><string name=\"desc\" value=\"\"/><int name=\"timeevent\" value=\"0\"/></group></group>"
					+ "</group></profiler>");
		}
		// Modules are matched by type: the memory profiler's Pie Chart box sits on its report
		// panel, while the counter's Enabled box sits on the module itself.
		for (Object module : m_panel.getModules()) {
			if (module instanceof MemoryProfilerPanel)
				tick(((Module) module).getReportPanel(), "Pie Chart");
			if (module instanceof CounterPanel)
				tick((Container) module, "Enabled");
			if (module instanceof ProfilerManagerPanel) {
				AbstractButton load = button((Container) module, "Load...");
				// The click is queued rather than waited on, so this thread goes on to find the
				// chooser instead of waiting on the click that opens it.
				SwingUtilities.invokeLater(load::doClick);
				JFileChooser chooser = inDialog("the file chooser", JFileChooser.class);
				SwingUtilities.invokeAndWait(() -> {
					// Selecting the file and then approving acts like a user picking it and
					// pressing the approve button.
					chooser.setSelectedFiles(new File[] { gprof });
					chooser.approveSelection();
				});
				// The chooser stops showing once approved, and the loop goes on to the next module
				// only after that.
				waitFor("the loaded profile", () -> !chooser.isShowing());
			}
		}
	}

	/**
	 * Clicks only an unticked box, so calling it twice leaves the box ticked rather than toggling
	 * it back off; doClick, unlike setSelected, also fires the box's action listeners.
	 */
	static void tick(Container c, String text) throws Exception {
		AbstractButton box = button(c, text);
		SwingUtilities.invokeAndWait(() -> {
			if (!box.isSelected())
				box.doClick();
		});
	}

	/**
	 * Reads a private field of ReportPanel from m_report; getDeclaredField throws
	 * NoSuchFieldException when the name is not declared on ReportPanel itself.
	 */
	Object field(String name) throws Exception {
		Field f = ReportPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(m_report);
	}

	/**
	 * The named field must hold a JTextComponent, or the cast throws; the text is set on the event
	 * thread.
	 */
	void set(String field, String text) throws Exception {
		JTextComponent c = (JTextComponent) field(field);
		SwingUtilities.invokeAndWait(() -> c.setText(text));
	}

	/** Clicks that report's button and waits for the status it ends in. */
	String generate(String button) throws Exception {
		// The status label is read before the click so the wait below can watch it change.
		JLabel status = (JLabel) field("txtStatus");
		SwingUtilities.invokeAndWait(((AbstractButton) field(button))::doClick);
		// The button is looked up afresh on each poll; the wait ends once it is enabled again and
		// the status has left its "Preparing" text, for example at "Report successfully sent".
		waitFor("the report", () -> ((AbstractButton) field(button)).isEnabled() && !status.getText().startsWith("Preparing"));
		return status.getText();
	}

	/**
	 * Only img tags whose src uses single quotes are matched; the sources come back in document
	 * order, with duplicates kept.
	 */
	static List<String> images(String html) {
		List<String> sources = new ArrayList<>();
		for (Matcher m = Pattern.compile("<img src='([^']*)'").matcher(html); m.find();)
			sources.add(m.group(1));
		return sources;
	}

	@Test
	public void ctrlShiftRWritesTheHtmlReportWithEachSectionAndItsImages() throws Exception {
		connectWithSections();
		// An empty folder, so the single entry counted below can only be the new report.
		File folder = Files.createTempDirectory("report").toFile();
		set("txtFolder", folder.getPath());
		set("txtName", "dev 1");
		set("txtSummary", "Frame drops");
		// The key event below reaches the report only through keyboard focus, so the window must
		// be shown and active first.
		SwingUtilities.invokeAndWait(() -> m_panel.setVisible(true));
		// the window or a dialog of its own (the DebugOverlay tweaker opens one), the two the key dispatcher takes
		waitFor("the window to be active", () -> {
			Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			return active == m_panel || active != null && active.getOwner() == m_panel;
		});
		// The keystroke is posted to the system event queue as a real one would arrive, rather
		// than clicking the button directly.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(m_panel, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_R, 'R'));
		File[] reports = new File[1];
		waitFor("the report", () -> ((JLabel) field("txtStatus")).getText().equals("Report successfully created"));
		// The report goes into exactly one new subfolder, whose name starts with the report name
		// with its space replaced: "dev 1" becomes "dev_1_".
		assertEquals(1, folder.listFiles().length);
		reports[0] = new File(folder.listFiles()[0], "index.html");
		assertTrue(reports[0].getParentFile().getName().startsWith("dev_1_"));
		String html = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
		// The summary text is checked along with each section heading.
		for (String section : new String[] { "Frame drops", "Versions", "Performance Counters", "Timeline", "Memory Monitor", "Pie Chart" })
			assertTrue(section, html.contains(section));
		List<String> images = images(html);
		assertTrue(images.toString(), images.containsAll(List.of("timeline.png", "memoryPieChart.png")));
		// ImageIO.read returns null for a file it cannot decode, so each referenced image must
		// exist beside index.html and be a real image.
		for (String image : images)
			assertNotNull(image, ImageIO.read(new File(reports[0].getParentFile(), image)));
	}

	@Test
	public void tablesWithAnImageColumnAndAnEmptyCellKeepEachTablesImage() throws Exception {
		File folder = Files.createTempDirectory("report").toFile();
		Report report = new Report("Tables", folder.getPath(), new FileOutputStream(new File(folder, "index.html")), Report.FormatType.FT_HTML);
		// Both tables share the same column names and row, and differ only in the colour of the
		// image's top-left pixel; if the second image overwrote the first, the red check below
		// would fail.
		Color[] colors = { Color.RED, Color.BLUE };
		for (Color color : colors) {
			BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, color.getRGB());
			report.writeTableModel(new DefaultTableModel(new Object[][] { { "Main", image, null } }, new Object[] { "Name", "Graph", "Note" }));
		}
		report.flush();
		String html = new String(Files.readAllBytes(new File(folder, "index.html").toPath()), "UTF-8");
		// The null Note cell is written as N/A.
		assertTrue(html, html.contains("<td>N/A</td>"));
		List<String> images = images(html);
		assertEquals(colors.length, images.size());
		// Sources are in table order, so image i must carry colors[i] at pixel (0, 0).
		for (int i = 0; i < colors.length; i++)
			assertEquals(images.get(i), colors[i].getRGB(), ImageIO.read(new File(folder, images.get(i))).getRGB(0, 0));
	}

	@Test
	public void mailReportReachesGreenMailAsMultipartWithItsImages() throws Exception {
		// Every report section is ticked before the mail is built, so the images checked below are
		// there to attach.
		connectWithSections();
		// The mail report speaks to port 25 of its SMTP host and nothing sets that port: GreenMail listens
		// there on an address of its own (root binds port 25), apart from one on 127.0.0.1 for manual tries.
		GreenMail greenMail = new GreenMail(new ServerSetup(25, "127.0.0.25", ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser("tester@studio.example", "tester@studio.example", "secret");
		greenMail.start();
		try {
			set("txtMailHost", "127.0.0.25");
			set("txtMailUser", "tester@studio.example");
			set("txtMailPassword", "secret");
			set("txtSummary", "Frame drops");
			assertEquals("Report successfully sent", generate("btnGenerateMail"));
			// Exactly one message must arrive for the one click.
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("[Automated bug report] Frame drops", mails[0].getSubject());
			// No field set here names the recipient, so the address checked comes from the panel
			// itself.
			assertEquals("World-Glitch@studio.example", mails[0].getAllRecipients()[0].toString());
			MimeMultipart parts = (MimeMultipart) mails[0].getContent();
			// multipart/related lets the HTML body point at its images through cid: references.
			assertTrue(parts.getContentType(), parts.getContentType().startsWith("multipart/related"));
			String html = (String) parts.getBodyPart(0).getContent();
			List<String> images = images(html);
			assertTrue(images.toString(), images.containsAll(List.of("cid:timeline.png", "cid:memoryPieChart.png")));
			// Part 0 is the HTML body, followed by one part for each image reference.
			assertEquals(images.size() + 1, parts.getCount());
			for (int i = 1; i < parts.getCount(); i++) {
				MimeBodyPart part = (MimeBodyPart) parts.getBodyPart(i);
				// The Content-ID is wrapped in angle brackets, which are stripped before matching
				// the cid: reference in the HTML.
				assertTrue(images.contains("cid:" + part.getContentID().replaceAll("[<>]", "")));
				assertNotNull(ImageIO.read(part.getInputStream()));
			}
		} finally {
			// Stopping in finally frees the SMTP address even when an assertion fails.
			greenMail.stop();
		}
	}

	/**
	 * Starts a Tracker that accepts tester/secret and keeps its issues in a temp folder, then
	 * points the panel's JIRA fields at it with the given password; the caller must close the
	 * tracker.
	 */
	Tracker tracker(String password) throws Exception {
		File storage = Files.createTempDirectory("jira").toFile();
		Tracker tracker = new Tracker(new String[] { "-port", "0", "-user", "tester", "-password", "secret", "-folder", storage.getPath() });
		tracker.start();
		set("txtJiraHost", tracker.root());
		set("txtJiraUser", "tester");
		set("txtJiraPassword", password);
		set("txtSummary", "Frame drops");
		return tracker;
	}

	@Test
	public void jiraReportFilesAnIssueWithImagesAndAnIndexLinkingToThem() throws Exception {
		connectWithSections();
		Tracker tracker = tracker("secret");
		try {
			assertEquals("Report successfully created", generate("btnGenerateJira"));
			// GLITCH-1 is the key of the first issue filed, kept as a folder in the tracker's
			// storage.
			File issue = new File(tracker.folder(), "GLITCH-1");
			String fields = new String(Files.readAllBytes(new File(issue, "issue.txt").toPath()), "UTF-8");
			// The assignee is not set by the test, so it comes from the panel's side.
			assertTrue(fields, fields.contains("summary: Frame drops") && fields.contains("assignee: glitch.owner@studio.example"));
			// Exactly one file ending in "-index.html" must be attached to the issue.
			File[] index = issue.listFiles((dir, name) -> name.endsWith("-index.html"));
			assertEquals(1, index.length);
			String html = new String(Files.readAllBytes(index[0].toPath()), "UTF-8");
			List<String> images = images(html);
			assertTrue(images.toString(), images.size() >= 2);
			for (String image : images) {
				// Each image must be an attachment URL on the tracker rather than a local path,
				// named timeline, memoryPieChart or perfcounters, and it must download as a
				// decodable image.
				assertTrue(image, image.matches(Pattern.quote(tracker.root()) + "/secure/attachment/\\d+/(timeline|memoryPieChart|perfcounters)\\.png"));
				assertNotNull(image, ImageIO.read(new URL(image)));
			}
		} finally {
			tracker.close();
		}
	}

	@Test
	public void jiraServiceInitAfterAHostWithoutSchemeTakesTheNextHost() throws Exception {
		Tracker tracker = new Tracker(new String[] { "-port", "0", "-user", "tester", "-password", "secret", "-folder", Files.createTempDirectory("jira").toString() });
		tracker.start();
		try {
			JiraService service = new JiraService();
			// A host with no scheme makes init return false; the later true shows that this
			// failure does not block the same service from taking a valid host.
			assertFalse(service.init("jira.studio.example"));
			assertTrue(service.init(tracker.root()));
			assertTrue(service.login("tester", "secret"));
		} finally {
			tracker.close();
		}
	}

	@Test
	public void wrongJiraPasswordEndsInFailToLog() throws Exception {
		connectReport();
		Tracker tracker = tracker("wrong");
		try {
			// A rejected login ends the report with this status, and no issue folder is created.
			assertEquals("Fail to log to Jira service", generate("btnGenerateJira"));
			assertFalse(new File(tracker.folder(), "GLITCH-1").exists());
		} finally {
			tracker.close();
		}
	}
}
