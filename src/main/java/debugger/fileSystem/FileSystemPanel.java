/*
 * Synchronizes a local resource folder with a remote device's file system through the debugger
 * connection, and shows progress in a Swing panel. A button sends REQUEST_SYNCHRONIZE_RESOURCES. A
 * later START_SYNCHRONIZE_RESOURCES reply makes startSynchronize ask for the device's clock and
 * file tree. Their replies set m_timeDiff and m_root, then setEntries starts a SynchronizeTask
 * thread. That thread diffs the local folder against the tree and uploads the changes in list
 * order, while CompressionTask threads prepare files at most a few places ahead of the upload. The
 * upload loop, the compressors and the 250 ms timer coordinate through m_currentUpload and
 * m_nextCompressionFileIndex under m_sync.
 */
package debugger.fileSystem;

import debugger.Connection;
import debugger.DataInputStreamLE;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;
import debugger.PacketWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class FileSystemPanel extends Module implements ActionListener
{
	/**
	 * Set by the first START_SYNCHRONIZE_RESOURCES and never cleared here, so only later arrivals
	 * of that message call startSynchronize.
	 */
	boolean m_fileSystemSynchronizeRequest;
	/**
	 * The ordinals are the packet ids in both directions: the first seven are sent and the last
	 * three are parsed. Reordering or inserting a constant therefore changes the wire protocol.
	 */
	enum MessageType
	{
		REQUEST_SYSTEM_TIME,
		REQUEST_FILE_ENTRIES,
		FILE_CONTENT,
		RESOURCES_SYNCHRONIZED,
		REMOVE_FILE,
		COPY_ALL_RESOURCES,
		REQUEST_SYNCHRONIZE_RESOURCES,

		SYSTEM_TIME,
		FILE_ENTRIES,
		START_SYNCHRONIZE_RESOURCES,
	}

	/**
	 * Guards m_currentUpload and SynchronizeTask.m_nextCompressionFileIndex, which the upload
	 * thread, the compressors and the timer all read.
	 */
	final Object m_sync = new Object();
	Thread m_synchronizeThread;
	Connection m_connection;
	/**
	 * Index into the upload list of the file being transferred, or -1 after a synchronization
	 * ends.
	 */
	int m_currentUpload;
	long m_requestTimeStamp;
	/**
	 * Milliseconds to add to a device time to get local time, estimated in setSystemTime.
	 */
	long m_timeDiff;

	/**
	 * The device tree from the last FILE_ENTRIES reply; SynchronizeTask marks its entries m_found
	 * while walking the local folder.
	 */
	FileEntry m_root;
	boolean m_preview;

	long m_uploadTimeStamp;
	long m_uploadedBytes;
	UploadTableModel m_uploadTableModel;

	int m_refreshCounter;
	private JButton btnCopyResources;
	private JButton btnPreview;
	private JButton btnSynchronize;
	private JCheckBox chkDeleteFiles;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JScrollPane jScrollPane1;
	private JLabel lblFileName;

	private JLabel lblSpeed;
	private JLabel lblSummary;
	private JProgressBar progressFile;
	private JProgressBar progressOverall;

	private JTable tableUploads;

	private JTextField txtResourceFolder;
	
	public FileSystemPanel(MainPanel mainPanel)
	{
		super(mainPanel, "FILESYS", "Resource Files", "/folder.png");
		
		m_uploadTableModel = new UploadTableModel();

		initComponents();

		// This model replaces the one built in initComponents; widths are set for the first four
		// of its five columns.
		tableUploads.setModel(m_uploadTableModel);
		tableUploads.getColumnModel().getColumn(0).setPreferredWidth(100);
		tableUploads.getColumnModel().getColumn(1).setPreferredWidth(500);
		tableUploads.getColumnModel().getColumn(2).setPreferredWidth(100);
		tableUploads.getColumnModel().getColumn(3).setPreferredWidth(100);
		tableUploads.setDefaultRenderer(Object.class, new UploadTableCellRenderer());

		// Calls actionPerformed every 250 ms on the event thread for the life of the panel.
		new Timer(250, this).start();
	}

	public void parse(Packet packet, DataInputStreamLE in) throws IOException
	{
		// The packet id is used as an enum ordinal; outbound-only types match no case and are
		// ignored.
		switch(MessageType.values()[packet.m_id])
		{
			case SYSTEM_TIME:
				// The device reports whole seconds, scaled here to milliseconds.
				setSystemTime(in.readLongLE()*1000);
				break;
			case FILE_ENTRIES:
			{
				String resourceFolder = in.readString();
				setEntries(resourceFolder, readFileEntries(in));
			} break;
			case START_SYNCHRONIZE_RESOURCES:
			{
				if(m_fileSystemSynchronizeRequest)
					startSynchronize();
				else
					m_fileSystemSynchronizeRequest = true;
				break;
			}
		}
	}

	/**
	 * Parses a depth-first tree without recursion: an int count, then per entry a name and a
	 * folder flag, followed either by the folder's own count and children or by a file's long date
	 * and int length. The three stacks save the enclosing folder, its list and its unread count
	 * while a child folder is read. Example: count 1, "a", true, count 1, "b", false, date, length
	 * gives root -> a -> b.
	 */
	private FileEntry readFileEntries(DataInputStreamLE in) throws IOException
	{
		Deque<FileEntry> parentFolders = new ArrayDeque<FileEntry>();
		Deque<ArrayList<FileEntry>> parentEntries = new ArrayDeque<ArrayList<FileEntry>>();
		Deque<Integer> parentRemaining = new ArrayDeque<Integer>();

		FileEntry folder = new FileEntry();
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		int remaining = readEntryCount(in);
		while(true)
		{
			if(remaining > 0)
			{
				remaining--;
				FileEntry entry = new FileEntry();
				entry.m_name = in.readString();
				entries.add(entry);
				if(in.readBoolean())
				{
					parentFolders.push(folder);
					parentEntries.push(entries);
					parentRemaining.push(remaining);
					folder = entry;
					entries = new ArrayList<FileEntry>();
					remaining = readEntryCount(in);
				}
				else
				{
					entry.m_modificationDate = in.readLongLE();
					entry.m_length = in.readIntLE();
				}
			}
			else
			{
				// A folder closes when its count reaches zero, so folders get an array (possibly
				// empty) and files keep m_files null; the nameless root is returned once no parent
				// remains.
				folder.m_files = entries.toArray(new FileEntry[entries.size()]);
				if(parentFolders.isEmpty())
					return folder;
				folder = parentFolders.pop();
				entries = parentEntries.pop();
				remaining = parentRemaining.pop();
			}
		}
	}

	private int readEntryCount(DataInputStreamLE in) throws IOException
	{
		int count = in.readIntLE();
		// Rejects negative counts, which would otherwise be read as an empty folder and leave the
		// stream misaligned.
		if(count < 0)
			throw new IOException("Invalid file entry count: " + count);
		return count;
	}

	public void saveProperties(Properties props)
	{
	}

	public void onConnectionStateChanged(boolean connected)
	{
		enableUI(connected);
	}

	protected void requestSystemTime()
	{
		send(new PacketWriter(MessageType.REQUEST_SYSTEM_TIME.ordinal()));
	}

	protected void requestFileEntries()
	{
		send(new PacketWriter(MessageType.REQUEST_FILE_ENTRIES.ordinal()));
	}

	protected void sendResourcesSynchronized()
	{
		send(new PacketWriter(MessageType.RESOURCES_SYNCHRONIZED.ordinal()));
	}

	/**
	 * Writes straight to the given connection, which the upload loop holds exclusively, instead of
	 * going through send.
	 */
	protected void removeFile(Connection connection, String path) throws IOException
	{
		PacketWriter pw = new PacketWriter(MessageType.REMOVE_FILE.ordinal());
		pw.writeString(path);
		connection.writePacket(this, pw);
	}

	public synchronized void copyAllResources()
	{
		send(new PacketWriter(MessageType.COPY_ALL_RESOURCES.ordinal()));
	}

	public synchronized void requestSynchronizeResources()
	{
		send(new PacketWriter(MessageType.REQUEST_SYNCHRONIZE_RESOURCES.ordinal()));
	}

	Module getModule()
	{
		return this;
	}

	/**
	 * Halves the round trip to estimate when the device read its clock. Example: request at 10,000
	 * ms, reply at 12,000 ms, device 5,000 ms gives 12,000 - 5,000 - 1,000 = 6,000 ms.
	 */
	public void setSystemTime(long deviceTimeMS)
	{
		long localTime = (System.currentTimeMillis()/1000)*1000;	// floor to integer seconds
		long roundTrip = localTime - m_requestTimeStamp;
		m_timeDiff = localTime - deviceTimeMS - roundTrip/2;
	}

	public void setEntries(String resourceFolder, FileEntry root)
	{
		lblSummary.setText("Building file list...");
		try
		{
			txtResourceFolder.setText(new File(resourceFolder).getCanonicalPath());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			txtResourceFolder.setText(resourceFolder);
		}
		m_root = root;
		// Does nothing if a synchronization thread is already running.
		startSynchronizationThread();
	}

	public void startSynchronize()
	{
		enableUI(false);

		lblSummary.setText("Initiating synchronization...");
		
		// Taken before the requests go out so that the round trip measured in setSystemTime covers
		// the whole exchange.
		m_requestTimeStamp = (System.currentTimeMillis()/1000)*1000;	// floor to integer seconds
		requestSystemTime();
		requestFileEntries();
	}

	public void requestSynchronize(boolean preview)
	{
		m_preview = preview;
		enableUI(false);
		requestSynchronizeResources();
	}

	/**
	 * Timer tick on the event thread, every 250 ms. m_currentUpload is -1 when idle, which hides the
	 * progress panel.
	 */
	public void actionPerformed(ActionEvent e)
	{
		int index;
		synchronized(m_sync)
		{
			index = m_currentUpload;
		}

		if(index>=0 && index<m_uploadTableModel.m_uploads.size())
		{
			FileUpload file = (FileUpload)m_uploadTableModel.m_uploads.get(index);
			if(file != null)
			{
				lblFileName.setText(file.m_path);
				progressFile.setValue(file.m_progress+1);
				// m_progress counts compressed bytes sent. A zero maximum is avoided for empty files.
				progressFile.setMaximum(file.m_compressedLength>0 ? file.m_compressedLength : 1);
				progressOverall.setValue(index+1);
				progressOverall.setMaximum(m_uploadTableModel.m_uploads.size());
				progressOverall.setString("" + (index + 1) + "/" + m_uploadTableModel.m_uploads.size());
				// Only every 8th tick (about every 2 seconds) refreshes the table and the speed,
				// since these are costlier than the progress bars.
				if(m_refreshCounter++%8==0)
				{
					m_uploadTableModel.updateData();
					tableUploads.getSelectionModel().setSelectionInterval(index, index);
					Rectangle rect = tableUploads.getCellRect(index, 0, true);
					// Adding 400 pixels of height makes the scroll also reveal rows after the
					// current one.
					rect.setBounds(rect.x, rect.y, rect.width, rect.height+400);
					tableUploads.scrollRectToVisible(rect);

					long dt = System.currentTimeMillis() - m_uploadTimeStamp;
					m_uploadTimeStamp = System.currentTimeMillis();

					Connection connection = m_connection;	// the client held by the synchronization
					if(connection != null)
					{
						long uploadedBytes = connection.getBytesSent();
						long dtBytes = uploadedBytes - m_uploadedBytes;
						m_uploadedBytes = uploadedBytes;

						// The rate comes from the connection's bytes sent since the previous
						// refresh over the elapsed time; a zero interval yields 0 instead of
						// dividing by zero.
						float bps = dt>0 ? dtBytes/(dt/1024.0f) : 0.0f;

						lblSpeed.setText(m_mainPanel.formatFloatKB(bps) + " KB/s");
					}
				}
			}
			jPanel2.setVisible(true);
		}
		else
			jPanel2.setVisible(false);
	}

	private void startSynchronizationThread()
	{
		if(m_synchronizeThread != null)
			return;

		enableUI(false);

		m_synchronizeThread = new Thread(new SynchronizeTask());
		m_synchronizeThread.start();
	}

	private void enableUI(boolean enabled)
	{
		// Controls stay disabled without a client even when enabled is true.
		btnPreview.setEnabled(enabled && m_mainPanel.getClient()!=null);
		btnSynchronize.setEnabled(enabled && m_mainPanel.getClient()!=null);
		btnCopyResources.setEnabled(enabled && m_mainPanel.getClient()!=null);
		chkDeleteFiles.setEnabled(enabled && m_mainPanel.getClient()!=null);
	}

	/**
	 * Runs one synchronization on its own thread: builds the upload list from the diff, then
	 * either uploads it or, in preview mode, only lists it.
	 */
	class SynchronizeTask implements Runnable
	{
		Vector m_uploads = new Vector();

		int m_nextCompressionFileIndex;
		volatile IOException m_compressionError;	// set by the compressor that failed

		public void run()
		{
			String root = txtResourceFolder.getText();
			synchronizeFolder(new File(root), m_root, "");
			// Additions and updates come first, with each folder before its contents. Deletions
			// follow, with contents before their folder, so uploads run in an order the device can
			// apply.
			synchronizeDeletedFiles(m_root, "");

			// The copied Vector shares the FileUpload objects, so status changes made later show
			// up when the table is refreshed.
			SwingUtilities.invokeLater(new BeginSynchronizeUI(new Vector(m_uploads)));

			boolean success = false;
			long startTime = System.currentTimeMillis();
			if(!m_preview)
			{
				// Held until releaseClientExclusive below, which runs whether the upload succeeded
				// or not because every Exception is caught.
				m_connection = m_mainPanel.acquireClientExclusive();

				// Launch compression tasks
				int processors = Math.max(Runtime.getRuntime().availableProcessors()-1, 1);
				for(int i=0; i<processors; i++)
				{
					Thread compressionTask = new Thread(new CompressionTask(this));
					compressionTask.start();
				}

				try
				{
					for(int i=0; i<m_uploads.size(); i++)
					{
						FileUpload file = (FileUpload)m_uploads.get(i);
						synchronized(m_sync)
						{
							m_currentUpload = i;
						}

						// Wait until this file has been prepared by a compression task. A failed
						// compression ends the synchronization with its error.
						while(m_connection.isAlive() && file.m_status != FileUpload.Status.READY && m_compressionError == null)
							Thread.yield();
						// The wait also ends if the connection dies, and a recorded compression
						// error aborts the whole upload.
						if(m_compressionError != null)
							throw m_compressionError;

						file.m_status = FileUpload.Status.TRANSFERING;
						if(file.m_action == FileUpload.Action.DELETED)
						{
							if(chkDeleteFiles.isSelected())
								removeFile(m_connection, file.m_path);
						}
						else
							m_connection.writeFile(getModule(), MessageType.FILE_CONTENT.ordinal(), file);
						file.m_status = FileUpload.Status.DONE;
						
						// Drops the prepared data once sent, so memory is held only for the window
						// of files compressed ahead.
						file.m_data = null;
					}

					m_connection.writePacket(getModule(), new PacketWriter(MessageType.RESOURCES_SYNCHRONIZED.ordinal()));
					success = true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					success = false;
				}

				m_mainPanel.releaseClientExclusive();
			}
			else
				sendResourcesSynchronized();

			// Cleared before the UI is re-enabled, so startSynchronizationThread accepts the next
			// run.
			m_synchronizeThread = null;

			long endTime = System.currentTimeMillis();
			SwingUtilities.invokeLater(new EndSynchronizeUI(success, endTime-startTime));

			synchronized(m_sync)
			{
				m_currentUpload = -1;
			}
		}

		/**
		 * Recursively lists local files that are missing on the device or changed. entry is null
		 * for a folder that is absent on the device, so everything under it becomes ADDED.
		 */
		private void synchronizeFolder(File folder, FileEntry entry, String path)
		{
			if(folder.exists())
			{
				File[] files = folder.listFiles();
				for(int i=0; i<files.length; i++)
				{
					File file = files[i];
					FileEntry match = entry!=null ? entry.find(file.getName()) : null;

					// Hidden files are skipped and not marked found, so a hidden local file that
					// the device also has is later listed as deleted.
					if(!file.isHidden())
					{
						if(match != null)
							match.m_found = true;

						boolean modified = false;
						long lastModified = file.lastModified()/1000;	// seconds
						long localLength = file.length();
						if(!file.isDirectory() && match!=null)
						{
							// The device date in seconds is shifted by m_timeDiff/1000. Example:
							// device date 100 with a 6,000 ms diff becomes 106, so a local date of
							// 107 counts as modified and 106 does not.
							modified |= match.m_modificationDate+m_timeDiff/1000 < lastModified;
							modified |= match.m_length != localLength;
						}

						// Folders are listed only when absent on the device; dates and lengths are
						// compared only for files.
						if(match==null || modified)
						{
							FileUpload upload = new FileUpload();
							upload.m_index = m_uploads.size();
							upload.m_action = match!=null ? FileUpload.Action.UPDATED : FileUpload.Action.ADDED;
							upload.m_folder = file.isDirectory();
							upload.m_path = path + "/" + file.getName();
							upload.m_file = file;
							upload.m_length = (int)file.length();
							m_uploads.add(upload);
						}
						// Recursion comes after the add, so a parent folder precedes its children
						// in the list.
						if(file.isDirectory())
							synchronizeFolder(file, match, path+"/"+file.getName());
					}
				}
			}
		}

		/**
		 * Lists every device entry not marked found. Children are visited before their parent's
		 * own entry is added, so a missing folder's contents come before the folder.
		 */
		private void synchronizeDeletedFiles(FileEntry entry, String path)
		{
			if(entry.m_files == null)
				return;
			for(int i=0; i<entry.m_files.length; i++)
			{
				synchronizeDeletedFiles(entry.m_files[i], path+"/"+entry.m_files[i].m_name);

				if(!entry.m_files[i].m_found)
				{
					FileUpload upload = new FileUpload();
					upload.m_index = m_uploads.size();
					upload.m_action = FileUpload.Action.DELETED;
					// Marked as a folder so compressors skip it and the summary counts it as a
					// folder.
					upload.m_folder = true;
					upload.m_path = path + "/" + entry.m_files[i].m_name;
					m_uploads.add(upload);
				}
			}
		}

		Connection getConnection()
		{
			return m_connection;
		}

		/**
		 * Blocks until compression is at most 5 files ahead of the upload index, which limits
		 * compressed data held in memory. The index is claimed under m_sync so each file goes to
		 * exactly one compressor. Returns null once the list is exhausted or a compression failed.
		 */
		FileUpload getNextFileCompression()
		{
			int currentUpload = 0;
			int nextCompressionFileIndex = 0;
			do
			{
				synchronized(m_sync)
				{
					currentUpload = m_currentUpload;
					nextCompressionFileIndex = m_nextCompressionFileIndex;
				}
				Thread.yield();
			}
			while(m_connection.isAlive() && m_compressionError == null && nextCompressionFileIndex - currentUpload > 5);
		
			// Example: with upload index 3 and next index 9 the loop waits (6 > 5); once the
			// upload reaches 4 the gap is 5 and the next file is claimed.
			synchronized(m_sync)
			{
				if(m_compressionError == null && m_nextCompressionFileIndex < m_uploads.size())
					return (FileUpload)m_uploads.get(m_nextCompressionFileIndex++);
				else
					return null;
			}
		}
	}

	/**
	 * Repeatedly claims the next file, compresses it unless it is a folder, and marks it READY for
	 * the upload loop. It stops when none are left or the connection dies.
	 */
	class CompressionTask implements Runnable
	{
		SynchronizeTask m_synchronizeTask;
		
		CompressionTask(SynchronizeTask synchronizeTask)
		{
			m_synchronizeTask = synchronizeTask;
		}
		
		public void run() 
		{
			try
			{
				FileUpload file;
				while((file = m_synchronizeTask.getNextFileCompression()) != null)
				{
					if(!m_synchronizeTask.getConnection().isAlive())
						return;
		
					if(!file.m_folder)
					{
						file.m_status = FileUpload.Status.COMPRESSING;
						file.compress();
					}
		
					file.m_status = FileUpload.Status.READY;
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// Publishing the error stops the upload loop and makes getNextFileCompression
				// return null to the other compressors.
				m_synchronizeTask.m_compressionError = e;
			}
		}
	}

	/**
	 * Runs on the event thread to show the new list and a summary of its folders, files and total
	 * length.
	 */
	class BeginSynchronizeUI implements Runnable
	{
		Vector m_uploads;

		BeginSynchronizeUI(Vector uploads)
		{
			m_uploads = uploads;
		}

		public void run()
		{
			FileSystemPanel.this.m_uploadTableModel.updateData(m_uploads);

			long size = 0;
			int fileCount = 0;
			int folderCount = 0;
			for(int i=0; i<m_uploads.size(); i++)
			{
				FileUpload file = (FileUpload)m_uploads.get(i);
				if(file.m_folder)
					folderCount++;
				else
					fileCount++;
				// Deleted entries are counted here too, since they are stored as folders.
				size += file.m_length;
			}

			String str = "Time Diff="+FileSystemPanel.this.m_mainPanel.formatTimestampMS(FileSystemPanel.this.m_timeDiff)+", ";
			if(m_uploads.size()>0)
				str += folderCount + " folders, " + fileCount + " files to upload, Total size: " + FileSystemPanel.this.m_mainPanel.formatValue(size);
			else
				str += "No file to upload";

			FileSystemPanel.this.lblSummary.setText(str);
		}
	}

	/**
	 * Runs on the event thread after a run ends. It refreshes final statuses, reports the result
	 * only for a real upload, re-enables the controls and clears preview mode.
	 */
	class EndSynchronizeUI implements Runnable
	{
		boolean m_success;
		long m_time;

		EndSynchronizeUI(boolean success, long time)
		{
			m_success = success;
			m_time = time;
		}

		public void run()
		{
			FileSystemPanel.this.m_uploadTableModel.updateData();

			if(!FileSystemPanel.this.m_preview)
				FileSystemPanel.this.lblSummary.setText(m_success ? "Synchronization Successful: "+FileSystemPanel.this.m_mainPanel.formatTimestampMS(m_time) : "Synchronization Error");
			FileSystemPanel.this.enableUI(true);
			FileSystemPanel.this.m_preview = false;
		}

	}

	/**
	 * A node of the device's tree: files carry date (device seconds) and length, folders carry
	 * m_files.
	 */
	static class FileEntry
	{
		/**
		 * Set during a synchronizeFolder walk when a local file of this name is seen; read by
		 * synchronizeDeletedFiles.
		 */
		boolean m_found;

		String m_name;
		long m_modificationDate;
		int m_length;

		FileEntry[] m_files;

		FileEntry find(String name)
		{
			if(m_files != null)
			{
				for(int i=0; i<m_files.length; i++)
				{
					// Linear search by exact name; with duplicate names the first one wins.
					if(m_files[i].m_name.equals(name))
						return m_files[i];
				}
			}

			return null;
		}
	}

	/**
	 * Shows the upload list as rows; the list is replaced with updateData(Vector) and re-read with
	 * updateData().
	 */
	class UploadTableModel extends AbstractTableModel
	{
						
		String[] m_columnNames = {"Action", "Path", "Length", "Compressed Length", "Transfer"};
		Vector m_uploads;
		
		UploadTableModel()
		{
			m_uploads = new Vector();
		}
		
		public void updateData(Vector uploads)
		{
			m_uploads = uploads; 
			fireTableDataChanged();
		}
		
		public void updateData()
		{
			fireTableDataChanged();
		}
	
		public String getColumnName(int col)
		{
			return m_columnNames[col];
		}
	
		public int getRowCount()
		{
			return m_uploads.size();
		}
	
		public int getColumnCount()
		{
			return m_columnNames.length;
		}
	
		public Object getValueAt(int row, int col)
		{
			// Every column returns the whole FileUpload; the renderer picks which field to show by
			// column.
			return m_uploads.get(row);
		}
	
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	}

	class UploadTableCellRenderer extends JLabel implements TableCellRenderer
	{
		/**
		 * Both arrays are indexed by the action's ordinal, so they need one entry per Action
		 * constant in declaration order.
		 */
		Color[] m_actionColors = {Color.BLUE, SystemColor.textText, Color.RED};
		Color[] m_actionColorsDone = {SystemColor.textInactiveText, SystemColor.textInactiveText, SystemColor.textInactiveText};
	
		public UploadTableCellRenderer()
		{
			super();
		}
	
		public Component getTableCellRendererComponent(JTable table, Object value,
													   boolean isSelected, boolean hasFocus, int row, int col)
		{
			FileUpload file = (FileUpload)value;

			if(col == 0)
			{
				switch(file.m_action)
				{
					case ADDED:
						setText("Added");
						break;
					case UPDATED:
						setText("Updated");
						break;
					case DELETED:
						setText("Deleted");
						break;
				}
			}
			if(col == 1)
				setText(file.m_path);
			if(col == 2)
				setText(file.m_folder ? "" : m_mainPanel.formatValue(file.m_length));
			if(col == 3)
				setText(!file.m_folder && file.m_compressedLength!=0 ? m_mainPanel.formatValue(file.m_compressedLength) : "");
			if(col == 4)
			{
				switch(file.m_status)
				{
					case PENDING:
						setText("Pending");
						break;
					case COMPRESSING:
						setText("Compressing");
						break;
					case READY:
						setText("Ready");
						break;
					case TRANSFERING:
						setText("Transfering");
						break;
					case DONE:
						setText("Done");
						break;
				}
			}
	
			setOpaque(true);
			setBackground(isSelected ? SystemColor.textHighlight : SystemColor.text);
			// Finished rows are greyed out; a selected row uses highlight text instead.
			setForeground(file.m_status==FileUpload.Status.DONE ? m_actionColorsDone[file.m_action.ordinal()] : m_actionColors[file.m_action.ordinal()]);
			if(isSelected)
				setForeground(SystemColor.textHighlightText);
	
			return this;
		}
	}
	
	private void initComponents()
	{
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		txtResourceFolder = new JTextField();
		chkDeleteFiles = new JCheckBox();
		btnCopyResources = new JButton();
		btnSynchronize = new JButton();
		btnPreview = new JButton();
		lblSummary = new JLabel();
		jScrollPane1 = new JScrollPane();
		tableUploads = new JTable();
		jPanel2 = new JPanel();
		jLabel2 = new JLabel();
		progressOverall = new JProgressBar();
		jLabel3 = new JLabel();
		progressFile = new JProgressBar();
		lblSpeed = new JLabel();
		lblFileName = new JLabel();

		setLayout(new java.awt.BorderLayout());

		jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		jLabel1.setText("Resource Folder:");
		jPanel1.add(jLabel1);

		txtResourceFolder.setEditable(false);
		txtResourceFolder.setPreferredSize(new java.awt.Dimension(200, 20));
		jPanel1.add(txtResourceFolder);

		chkDeleteFiles.setText("Synchronize Deleted Files");
		jPanel1.add(chkDeleteFiles);

		btnCopyResources.setText("Copy...");
		btnCopyResources.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				FileSystemPanel.this.btnCopyResourcesActionPerformed(evt);
			}
		});

		jPanel1.add(btnCopyResources);

		btnSynchronize.setText("Synchronize");
		btnSynchronize.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				FileSystemPanel.this.btnSynchronizeActionPerformed(evt);
			}
		});

		jPanel1.add(btnSynchronize);

		btnPreview.setText("Preview");
		btnPreview.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				FileSystemPanel.this.btnPreviewActionPerformed(evt);
			}
		});

		jPanel1.add(btnPreview);

		lblSummary.setText(" ");
		jPanel1.add(lblSummary);

		add(jPanel1, java.awt.BorderLayout.NORTH);

		// The constructor replaces this model with m_uploadTableModel.
		tableUploads.setModel(new javax.swing.table.DefaultTableModel(new Object[][]{{null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null}}, new String[]{"Title 1",
																																											 "Title 2", "Title 3", "Title 4"}));
		jScrollPane1.setViewportView(tableUploads);

		add(jScrollPane1, java.awt.BorderLayout.CENTER);

		jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		jLabel2.setText("Overall:");
		jPanel2.add(jLabel2);

		progressOverall.setStringPainted(true);
		jPanel2.add(progressOverall);

		jLabel3.setText("File:");
		jPanel2.add(jLabel3);

		progressFile.setStringPainted(true);
		jPanel2.add(progressFile);

		lblSpeed.setText(" ");
		lblSpeed.setPreferredSize(new java.awt.Dimension(100, 14));
		jPanel2.add(lblSpeed);

		lblFileName.setText(" ");
		jPanel2.add(lblFileName);

		add(jPanel2, java.awt.BorderLayout.PAGE_END);

	}

	private void btnSynchronizeActionPerformed(ActionEvent evt)
	{
		requestSynchronize(false);
	}

	private void btnPreviewActionPerformed(ActionEvent evt)
	{
		requestSynchronize(true);
	}

	private void btnCopyResourcesActionPerformed(ActionEvent evt)
	{
		// Copying is requested only after the user confirms.
		if(JOptionPane.showConfirmDialog(this, "Are you sure you want to copy all resources to save folder?", "Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			copyAllResources();
	}
}
