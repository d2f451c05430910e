/*
 * Keeps a Swing list of macro entries, each either a local file path or a remote name, in step
 * with the connected peer. Every add goes through addToList, which stores the entry and then sends
 * the whole list as a SENDLIST packet, with each local entry carrying its file bytes; the list is
 * also resent whenever the connection comes up. The play/pause, stop and record buttons update
 * m_state and the play/pause icon and send commands keyed by the selected list index, so the
 * peer's list order must match this model. Incoming packets handled by parse offer remote macro
 * names in a picker, reset the state when a macro ends, drive the progress bar, and write saved
 * macro bytes to the selected entry's file.
 */
package debugger.macro;

import debugger.DataInputStreamLE;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;
import debugger.PacketWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Registers with the base Module under the id MACRO; the buttons and list get their own listeners
 * in initComponents, so the actionPerformed required by ActionListener does nothing.
 */
public class MacroPanel extends Module implements ActionListener {
  /**
   * Appended by addNewLocalFile and newMacroActionPerformed when a name lacks it, and matched
   * case-insensitively by MacroFileFilter.
   */
  static final String MACRO_EXTENSION = ".macro";
  static final String ID = "MACRO";
  /**
   * Passed as the index to addToList, which appends when the list is empty and otherwise
   * overwrites entry 0 with setElementAt.
   */
  static final int TOINSERT = 0;

  /**
   * Packet ids are the ordinals of these constants, so their order is the wire protocol: PLAY is
   * 1, SENDLIST is 6 and SAVE is 11, and inserting or reordering a constant shifts every id after
   * it.
   */
  enum MessageType {
    TELL_AVAILABLE_MACROS,
    PLAY, PAUSE, STOP, RECORD, SELECT,
    SENDLIST, AVAILABLE_MACROS, END_OF_MACRO, END_OF_MACROS, SEND_PROGRESS, SAVE,
  }
  /**
   * Read only by the play/pause handler, which plays from STOPPED or PAUSED and pauses from
   * PLAYING.
   */
  enum State {
    STOPPED, PLAYING, PAUSED, RECORDING,
  }

  /**
   * Refilled from each AVAILABLE_MACROS packet and handed to the picker dialog.
   */
  Vector m_remoteFilenames = new Vector<String>();

  /**
   * Starts STOPPED, so the first play/pause click sends PLAY.
   */
  State m_state = State.STOPPED;

  /**
   * Accepts directories so the chooser can navigate; names are lowercased before the test, so both
   * "a.macro" and "A.MACRO" pass.
   */
  static class MacroFileFilter extends javax.swing.filechooser.FileFilter {
    public boolean accept(File f) {
      return f.isDirectory() || f.getName().toLowerCase().endsWith(MACRO_EXTENSION);
    }
    public String getDescription() {
      return "GLF macro files";
    }
  }

  /**
   * One list entry: m_filename is a full local path when m_isDataRemote is false and a name known
   * to the peer when it is true; m_full is the display text, built once in the constructor, so
   * later changes to the other fields do not change it.
   */
  class Macro {
    String m_full;
    String m_filename;
    boolean m_isDataRemote;
    
    public Macro(String filename, boolean isDataRemote) {
      m_filename = filename;
      m_isDataRemote = isDataRemote;
      m_full = (m_isDataRemote ? "(r) " : "(l) ") + m_filename;
    }

    /**
     * JList draws each element with toString, so this prefixed text is the row label.
     */
    public String toString() {
      return m_full;
    }
    /**
     * Returns m_filename from its last separator of either kind, the separator included:
     * "dir/run.macro" gives "/run.macro", "dir\\run.macro" gives "\\run.macro", and "run.macro"
     * comes back unchanged.
     */
    public String getFilename() {
      int lastSlash = m_filename.lastIndexOf("/");
      int lastBackSlash = m_filename.lastIndexOf("\\");
      // The later of the two separators wins, so "a\\b/c" yields "/c"; when neither is present
      // both indexes are -1 and the last branch returns the whole name.
      if (lastSlash > lastBackSlash)
        return m_filename.substring(lastSlash);
      else if (lastBackSlash >= 0)
        return m_filename.substring(lastBackSlash);
      else
        return m_filename;
    }

    /**
     * Writes one SENDLIST record: an int flag (1 remote, 0 local), the name, and for local entries
     * an int byte count followed by the file's bytes; remote entries carry only the name.
     */
    public void write(PacketWriter pw) throws IOException {
      pw.writeIntLE(m_isDataRemote ? 1 : 0);

      pw.writeString(m_filename);

      if (!m_isDataRemote) {
        File f = new File(m_filename);
        // Creating a missing file lets the read below succeed, so a newly named local macro is
        // sent with a count of 0 instead of failing the whole list.
        if (!f.exists())
          f.createNewFile();
        byte[] buffer = new byte[(int)f.length()];
        try (FileInputStream is = new FileInputStream(f)) {
          is.read(buffer);
        }
        pw.writeIntLE(buffer.length);
        pw.writeBytes(buffer);
      }
    }
  };

  /** Creates new form MacroPanel */
  public MacroPanel(MainPanel mainPanel) {
    super(mainPanel, ID, "Macro", "/memory.png");
    // initComponents must run first, because it creates jList1 before the model is attached to it.
    initComponents();

    // The selection listener installed in initComponents keeps working after this model replaces
    // the default one.
    m_model = new DefaultListModel();
    jList1.setModel(m_model);
  }

  public void actionPerformed(ActionEvent e) {
  }

  /**
   * Opens in the working directory; returns the absolute path, or null on cancel, and unlike
   * addNewLocalFile neither appends the extension nor creates the file.
   */
  private String locateLocalMacro() {
    JFileChooser chooser = new JFileChooser(".");
    chooser.setFileFilter(new MacroFileFilter());
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      return chooser.getSelectedFile().getAbsolutePath();
    } else {
      return null;
    }
  }
  /**
   * Only sends the request and returns null at once, so the load handler adds nothing here; the
   * peer's AVAILABLE_MACROS reply reaches parse, which shows the picker and adds the chosen name
   * itself.
   */
  private String locateRemoteMacro() {
    PacketWriter pw = new PacketWriter(MessageType.TELL_AVAILABLE_MACROS.ordinal());
    send(pw);

    return null;
  }

  private void setPlaying() {
    m_state = State.PLAYING;
    // The icon shows the next action, so while playing the button offers pause.
    playPause.setIcon(new ImageIcon(this.getClass().getResource("/pause.png")));
    sendPlayCommand();
  }
  private void setPaused() {
    m_state = State.PAUSED;
    playPause.setIcon(new ImageIcon(this.getClass().getResource("/play.png")));
    sendPauseCommand();
  }
  /**
   * Also called from parse on END_OF_MACRO, so a macro end reported by the peer resets the icon
   * and state and sends STOP back.
   */
  private void setStopped() {
    m_state = State.STOPPED;
    playPause.setIcon(new ImageIcon(this.getClass().getResource("/play.png")));
    sendStopCommand();
  }

  /**
   * Sends the same payload-free request that locateRemoteMacro sends.
   */
  protected void sendTellAvailableMacroCommand() {
    PacketWriter pw = new PacketWriter(MessageType.TELL_AVAILABLE_MACROS.ordinal());
    send(pw);
  }

  /**
   * A non-negative index replaces the entry at that position, except on an empty list where it
   * appends; a negative index always appends. With three entries and row 1 selected, a load
   * replaces row 1; with no selection (-1) it becomes row 4.
   */
  void addToList(Macro macro, int index) {
    if (index >= 0) {
      if (m_model.getSize() == 0) {
        m_model.addElement(macro);
      } else {
        m_model.setElementAt(macro, index);
      }
    } else {
      m_model.addElement(macro);
    }
    // Any change is pushed to the peer at once, so the indexes in later PLAY and RECORD packets
    // refer to the same order.
    sendFullList();

    // Selecting row 0 when nothing is selected gives play and record an index to send, and fires
    // jList1ValueChanged to fill the text field.
    if (jList1.getSelectedIndex() < 0 && jList1.getModel().getSize() > 0)
      jList1.setSelectedIndex(0);
  }
  /**
   * The payload is the selected row index; with no selection no packet is sent.
   */
  protected void sendPlayCommand() {
    int index = jList1.getSelectedIndex();
    if (index >= 0) {
      PacketWriter pw = new PacketWriter(MessageType.PLAY.ordinal());
      try {
        pw.writeIntLE(index);
      } catch (IOException ex) {
      }
      send(pw);
    }
  }
  protected void sendPauseCommand() {
    PacketWriter pw = new PacketWriter(MessageType.PAUSE.ordinal());
    send(pw);
  }
  protected void sendStopCommand() {
    PacketWriter pw = new PacketWriter(MessageType.STOP.ordinal());
    send(pw);
  }
  /**
   * Same layout as PLAY: the selected row index, or no packet when nothing is selected.
   */
  protected void sendRecordCommand() {
    int index = jList1.getSelectedIndex();
    if (index >= 0) {
      PacketWriter pw = new PacketWriter(MessageType.RECORD.ordinal());
      try {
        pw.writeIntLE(index);
      } catch (IOException ex) {
      }
      send(pw);
    }
  }
  /**
   * Same layout as a Macro.write record, except that a local entry sends only its trailing name
   * from getFilename while its bytes are read from the full path; a missing file throws inside the
   * try, so no packet is sent.
   */
  protected void sendSelectCommand(Macro macro) {
    PacketWriter pw = new PacketWriter(MessageType.SELECT.ordinal());
    try {
      pw.writeIntLE(macro.m_isDataRemote ? 1 : 0);
      if (macro.m_isDataRemote) {
        pw.writeString(macro.m_filename);
      } else {
        pw.writeString(macro.getFilename());
        File f = new File(macro.m_filename); // full filename
        byte[] buffer = new byte[(int)f.length()];
        try (FileInputStream is = new FileInputStream(f)) {
          is.read(buffer);
        }
        pw.writeIntLE(buffer.length);
        pw.writeBytes(buffer);
      }
      send(pw);
    } catch (IOException ex) {
    }
  }

  /**
   * Uses a files-only chooser and adds the extension when absent. For an existing file the confirm
   * dialog decides: Yes deletes it and recreates it empty, No keeps its content, Cancel reopens
   * the chooser, and closing the dialog falls through like No. The entry is added at TOINSERT;
   * null is returned only when the chooser is cancelled.
   */
  String addNewLocalFile() {
    JFileChooser chooser = new JFileChooser(".");
    chooser.setFileFilter(new MacroFileFilter());
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      String filename = chooser.getSelectedFile().getAbsolutePath();
      if (!filename.endsWith(MACRO_EXTENSION))
        filename += MACRO_EXTENSION;
      File f = new File(filename);
      if (f.exists()) {
        int result = JOptionPane.showConfirmDialog(this, "file already exists, do you want to clear it?");
        if (result == JOptionPane.YES_OPTION) {
          f.delete();
          try { f.createNewFile(); } catch (IOException ex) { }
        } else if (result == JOptionPane.NO_OPTION) { // nothing to do
        } else if (result == JOptionPane.CANCEL_OPTION) {
          // Each Cancel nests another call whose result is returned as-is, so the entry is added
          // only once, by the innermost call.
          return addNewLocalFile(); // retry
        }
      } else {
        try { f.createNewFile(); } catch (IOException ex) { }
      }
      Macro macro = new Macro(filename, false);
      addToList(macro, TOINSERT);
      return filename;
    } else {
      return null;
    }
  }

  /**
   * Maps the packet id to a MessageType by ordinal and ignores ids outside that range; outgoing
   * types and END_OF_MACROS match no case, so their payload is left unread.
   */
  public void parse(Packet packet, DataInputStreamLE in) throws IOException {
    MessageType[] types = MessageType.values();
    if (packet.m_id < 0 || packet.m_id >= types.length)
      return;
    switch (types[packet.m_id]) {
      case AVAILABLE_MACROS:
        {
          // Cleared first so names from earlier replies do not pile up.
          m_remoteFilenames.clear();
          int numFilenames = in.readIntLE();
          for (int i = 0; i < numFilenames; ++i) {
            String filename = in.readString();
            m_remoteFilenames.add(filename);
          }
          // The chosen name is read as soon as setVisible returns; a null name adds nothing,
          // otherwise the entry replaces the selected row or is appended when none is selected.
          RemoteFilePickerDialog rfpd = new RemoteFilePickerDialog(null, true, m_remoteFilenames);
          rfpd.setVisible(true);
          String filename = rfpd.getFilename();
          if (filename != null) {
            Macro macro = new Macro(filename, true);
            addToList(macro, jList1.getSelectedIndex());
          }
        }
        break;
      case END_OF_MACRO:
        // set stopped
        setStopped();
        break;
      case SEND_PROGRESS:
        {
          // Both values are ints in this order: current position, then total duration.
          int progress = in.readIntLE();
          int duration = in.readIntLE();
          jProgressBar1.setMinimum(0);
          // The maximum is duration + 1, so the range is never empty. For example, a duration of 0
          // gives a maximum of 1, and a duration of 99 gives 100. It is set first, so the value is
          // not clamped to the previous macro's maximum.
          jProgressBar1.setMaximum(duration + 1);
          // JProgressBar clamps the value to its range, so progress beyond duration + 1 shows a
          // full bar.
          jProgressBar1.setValue(progress);
        }
        break;
      case SAVE:
        {
          // The length is checked against the bytes left in the stream before allocating, so a
          // negative count or one past the end, say 12 with 10 available, throws instead of
          // reading.
          int length = in.readIntLE();
          if (length < 0 || length > in.available())
            throw new IOException("invalid macro length: " + length);
          byte[] buffer = new byte[length];
          in.read(buffer);
          // The selection chosen before any dialog picks the target; with none selected the user
          // is asked for a new local file, and cancelling it discards the bytes.
          int index = jList1.getSelectedIndex();
          if (index < 0) {
            String filename = addNewLocalFile();
            if (filename != null) {
              File f = new File(filename);
              if (!f.exists())
                f.createNewFile();
              FileOutputStream fos;
              fos = new FileOutputStream(f);
              fos.write(buffer);
              fos.close();
            }
          }
          // index still holds the value read before addNewLocalFile, so a freshly created file is
          // not written a second time here.
          if (index >= 0) {
            Macro macro = (Macro)m_model.getElementAt(index);
            File f = new File(macro.m_filename);
            if (!f.exists())
              f.createNewFile();
            // FileOutputStream truncates, so the received bytes replace the entry's previous
            // content.
            FileOutputStream os = new FileOutputStream(f);
            os.write(buffer);
            os.close();
          }
        }
        break;
    }
  }
  
  /**
   * Sends an int count followed by one Macro.write record per row in list order; for a local
   * 5-byte file followed by a remote name that is 2, then (0, path, 5, bytes), then (1, name).
   */
  public void sendFullList() {
    PacketWriter pw = new PacketWriter(MessageType.SENDLIST.ordinal());
    try {
      pw.writeIntLE(m_model.getSize());
      for (int i = 0; i < m_model.getSize(); ++i) {
        Macro macro = (Macro)m_model.getElementAt(i);
        macro.write(pw);
      }
    } catch (Exception ex) {
      // A list cut short at the entry that failed would not match its count, so none is sent.
      JOptionPane.showMessageDialog(this, "Could not send the macro list: " + ex.getMessage(), "Macro", JOptionPane.ERROR_MESSAGE);
      return;
    }

    send(pw);
  }

  /**
   * A new connection gets the current list at once; a disconnect sends nothing.
   */
  public void onConnectionStateChanged(boolean connected) {
    if (connected) {
      sendFullList();
    }
  }

  /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        playPause = new javax.swing.JButton();
        stop = new javax.swing.JButton();
        jProgressBar1 = new javax.swing.JProgressBar();
        record = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList();
        loadMacro = new javax.swing.JButton();
        clearMacros = new javax.swing.JButton();
        newMacro = new javax.swing.JButton();
        localMode = new javax.swing.JCheckBox();
        jTextField1 = new javax.swing.JTextField();
        addMacro = new javax.swing.JButton();

        // Starts with the play icon to match the initial STOPPED state.
        playPause.setIcon(new javax.swing.ImageIcon(getClass().getResource("/play.png"))); // NOI18N
        playPause.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playPauseActionPerformed(evt);
            }
        });

        stop.setIcon(new javax.swing.ImageIcon(getClass().getResource("/stop.png"))); // NOI18N
        stop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopActionPerformed(evt);
            }
        });

        record.setIcon(new javax.swing.ImageIcon(getClass().getResource("/record.png"))); // NOI18N
        record.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                recordActionPerformed(evt);
            }
        });

        // Single selection makes getSelectedIndex the only row that PLAY, RECORD and SAVE ever
        // use.
        jList1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jList1.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jList1ValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);

        loadMacro.setText("load...");
        loadMacro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadMacroActionPerformed(evt);
            }
        });

        clearMacros.setText("clear");
        clearMacros.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearMacrosActionPerformed(evt);
            }
        });

        newMacro.setText("new...");
        newMacro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newMacroActionPerformed(evt);
            }
        });

        // Checked by default, so load and new work on local files until it is cleared.
        localMode.setSelected(true);
        localMode.setText("isLocalMode");

        // Read-only; it mirrors the selected entry's display text.
        jTextField1.setEditable(false);

        addMacro.setText("add...");
        // Starts disabled, so its handler runs only after the button is enabled.
        addMacro.setEnabled(false);
        addMacro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addMacroActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Left column holds the list, text field and list buttons; right column holds the mode
        // checkbox, the progress bar and the transport buttons.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addComponent(addMacro, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(newMacro, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(loadMacro, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(clearMacros, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 336, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTextField1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 336, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(localMode)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jProgressBar1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(playPause)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(stop)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(record)))))
                .addContainerGap(162, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(playPause)
                        .addComponent(stop)
                        .addComponent(record))
                    .addComponent(jTextField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(newMacro)
                    .addComponent(localMode))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(clearMacros)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(loadMacro)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(addMacro)
                .addContainerGap(21, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Ignored on an empty list; from any state other than STOPPED, PAUSED or PLAYING a click
     * changes nothing.
     */
    private void playPauseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_playPauseActionPerformed
      if (m_model.getSize() > 0) {
        if (m_state == MacroPanel.State.STOPPED || m_state == MacroPanel.State.PAUSED)
          setPlaying();
        else if (m_state == MacroPanel.State.PLAYING)
          setPaused();
      }
    }//GEN-LAST:event_playPauseActionPerformed

    private void loadMacroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadMacroActionPerformed
      // load a macro from the filesystem to the listbox
      String filename = null;
      // In remote mode the name arrives later through parse, so filename stays null and this
      // handler adds nothing.
      if (localMode.isSelected()) {
        filename = locateLocalMacro();
      } else {
        filename = locateRemoteMacro();
      }
      if (filename != null) {
        // The entry is remote exactly when the local-mode box is cleared.
        Macro macro = new Macro(filename, !localMode.isSelected());
        addToList(macro, jList1.getSelectedIndex());
      }
    }//GEN-LAST:event_loadMacroActionPerformed

    /**
     * Removing every element also clears the selection, so the next addToList selects row 0 again.
     */
    private void clearMacrosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearMacrosActionPerformed
      // clear the listbox
      m_model.removeAllElements();
      // jList1ValueChanged skips updating when the selection becomes -1, so the text field is
      // emptied here.
      jTextField1.setText("");
    }//GEN-LAST:event_clearMacrosActionPerformed

    private void addMacroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addMacroActionPerformed
      // add a local macro
      String filename = locateLocalMacro();
      if (filename != null) {
        // Index -1 makes addToList append instead of replacing the selected row.
        addToList(new Macro(filename, false), -1);
      }
    }//GEN-LAST:event_addMacroActionPerformed

    private void newMacroActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newMacroActionPerformed
      // add a new local or remote macro
      if (localMode.isSelected()) {
        addNewLocalFile();
      } else {
        // Remote names are only named here, not checked against the peer; a cancelled dialog
        // returns null and adds nothing.
        String macroName = JOptionPane.showInputDialog(null, "macro name: (file will be located in the <home>/macros folder)");
        if (macroName != null) {
          // "demo" becomes "demo.macro", matching the extension local names get.
          if (!macroName.endsWith(MACRO_EXTENSION))
            macroName += MACRO_EXTENSION;
          Macro macro = new Macro(macroName, true);
          addToList(macro, MacroPanel.TOINSERT);
        }
      }
    }//GEN-LAST:event_newMacroActionPerformed

    private void stopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stopActionPerformed
      setStopped();
    }//GEN-LAST:event_stopActionPerformed

    private void recordActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_recordActionPerformed
      // Sends RECORD for the selected row but leaves m_state and the play/pause icon unchanged.
      sendRecordCommand();
    }//GEN-LAST:event_recordActionPerformed

    private void jList1ValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_jList1ValueChanged
      int index = jList1.getSelectedIndex();
      // A cleared selection reports -1 and leaves the text untouched.
      if (index >= 0) {
        Macro macro = (Macro)jList1.getModel().getElementAt(index);
        jTextField1.setText(macro.m_full);
      }
    }//GEN-LAST:event_jList1ValueChanged

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addMacro;
    private javax.swing.JButton clearMacros;
    /**
     * Displays m_model; its selected index is the one sent by PLAY and RECORD and used as the SAVE
     * target.
     */
    private javax.swing.JList jList1;
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JButton loadMacro;
    private javax.swing.JCheckBox localMode;
    private javax.swing.JButton newMacro;
    private javax.swing.JButton playPause;
    private javax.swing.JButton record;
    private javax.swing.JButton stop;
    // End of variables declaration//GEN-END:variables

  private DefaultListModel m_model;
}
