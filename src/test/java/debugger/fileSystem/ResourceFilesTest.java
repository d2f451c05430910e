/*
 * Checks that the Resource Files tab copies a local folder into the device storage's files folder.
 * connectAndSynchronize makes the local and device folders differ by a new file, a new folder, a
 * changed file and a device-only file, connects with both paths, then waits for the upload at
 * connect and for the tab to go idle. Each test then presses a button and compares trees, which
 * map each relative path to its content.
 */
package debugger.fileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import debugger.DeviceTestBase;

/** The Resource Files tab synchronizing a local folder into the stand-in device's storage. */
public class ResourceFilesTest extends DeviceTestBase {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	File m_local, m_files;
	FileSystemPanel m_tab;

	/**
	 * Parent folders are made first so nested paths such as sub/inner.txt can be written.
	 */
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	/** relative path -> content ("" for a folder) */
	static Map<String, String> tree(File folder) throws Exception {
		// Subfolder entries are added again under the folder's own name, so sub maps to "" and
		// sub/inner.txt to its text; the TreeMap keeps keys sorted, so a failing comparison prints
		// in a stable order.
		Map<String, String> tree = new TreeMap<>();
		for (File f : folder.listFiles()) {
			tree.put(f.getName(), f.isDirectory() ? "" : new String(Files.readAllBytes(f.toPath())));
			if (f.isDirectory())
				for (Map.Entry<String, String> e : tree(f).entrySet())
					tree.put(f.getName() + "/" + e.getKey(), e.getValue());
		}
		return tree;
	}

	/**
	 * Idle needs both conditions: no synchronize thread and the Synchronize button enabled again.
	 */
	boolean idle() {
		return m_tab.m_synchronizeThread == null && button(m_tab, "Synchronize").isEnabled();
	}

	/** A new file, a new folder, a changed file and a file only on the device; the tab synchronizes at connect. */
	void connectAndSynchronize() throws Exception {
		File storage = m_tmp.newFolder("storage");
		m_local = m_tmp.newFolder("pc");
		m_files = new File(storage, "files");
		write(new File(m_local, "new.txt"), "a new file");
		write(new File(m_local, "sub/inner.txt"), "in a new folder");
		write(new File(m_local, "changed.txt"), "the changed content");
		write(new File(m_files, "changed.txt"), "old");
		write(new File(m_files, "deviceOnly.txt"), "only on the device");
		connect("-storage", storage.getPath(), "-resources", m_local.getPath());
		waitFor("the Resource Files tab", () -> (m_tab = (FileSystemPanel) m_panel.getModule("FILESYS")) != null);
		// "Synchronize Deleted Files" is not ticked: the file only on the device stays
		Map<String, String> expected = tree(m_local);
		// The device-only file survives the upload, and changed.txt must now hold the local
		// content.
		expected.put("deviceOnly.txt", "only on the device");
		waitFor("the upload at connect", () -> tree(m_files).equals(expected));
		// Later clicks must not land while the upload at connect is still running.
		waitFor("the end of the upload", this::idle);
	}

	@Test
	public void synchronizeLeavesStorageEqualToFolder() throws Exception {
		connectAndSynchronize();
		SwingUtilities.invokeAndWait(() -> {
			// With deleted files synchronized, deviceOnly.txt is removed, which is the only
			// difference left between the two trees.
			button(m_tab, "Synchronize Deleted Files").setSelected(true);
			button(m_tab, "Synchronize").doClick();
		});
		waitFor("the storage equal to the folder", () -> tree(m_files).equals(tree(m_local)));
	}

	@Test
	public void fileThatCannotBeReadEndsTheSynchronizationWithAnError() throws Exception {
		connectAndSynchronize();
		// A dangling symbolic link appears in the folder listing, but its content cannot be read.
		Files.createSymbolicLink(new File(m_local, "dangling.txt").toPath(), new File(m_tmp.getRoot(), "missing").toPath());
		SwingUtilities.invokeAndWait(() -> button(m_tab, "Synchronize").doClick());
		waitFor("the end of the synchronization", this::idle);
		// The error is shown as a label with exactly this text.
		assertNotNull(find(m_tab, JLabel.class, l -> "Synchronization Error".equals(l.getText())));
	}

	@Test
	public void previewSendsNoFile() throws Exception {
		connectAndSynchronize();
		write(new File(m_local, "later.txt"), "added later");
		Map<String, String> before = tree(m_files);
		SwingUtilities.invokeAndWait(() -> button(m_tab, "Preview").doClick());
		// Preview lists later.txt in the upload table by its path from the folder root, with a
		// leading slash, while the storage stays as it was.
		waitFor("later.txt listed", () -> idle() && m_tab.m_uploadTableModel.m_uploads.stream()
				.anyMatch(u -> ((FileUpload) u).m_path.equals("/later.txt")));
		assertEquals(before, tree(m_files));
	}
}
