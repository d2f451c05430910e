/*
 * Window that shows one string supplied by a StringEditorHandler. edit sets up the window from the
 * handler (editable state, log pane, custom action controls, text, coloring, line numbers) and
 * shows it. Typing marks the text as updated, and Apply passes it to the handler's onEdit. Custom
 * buttons and combo boxes send commands through onCommand with this window as the log target. Load
 * and Save move the text to and from a file.
 */
package debugger;

/**
 * JFrame wrapper for the generic handler string editor.
 */
public class StringAttributeEditor extends javax.swing.JFrame implements java.awt.event.ActionListener, Loggable
{
    /**
     * Set by edit; all handler callbacks and setUpdateStatus read it, so none of them may run
     * before edit.
     */
    private StringEditorHandler m_handler;
    /**
     * Handler title with line breaks turned into spaces, since a frame title is one line;
     * setUpdateStatus appends the updated marker to it.
     */
    private String m_title;
    
    /** Creates new form */
    public StringAttributeEditor()
    {
        initComponents();
        // Runs after initComponents has packed the frame, so it overrides the packed size.
        setSize(800, 600);
    }
    
    public void edit(StringEditorHandler handler)
    {
        m_handler = handler;
        m_title = m_handler.getTitle().replace("\n", " ").replace("\r", " ");
        
        // The cast holds because initComponents creates textArea as a GenericTextPane, even though
        // the field is typed JTextPane.
        GenericTextPane textPane = (GenericTextPane)textArea;
        
        textPane.setEditable(m_handler.isEditable());
        // Load is shown only for editable strings, while Save stays visible either way, so
        // read-only text can still be written to a file.
        if (m_handler.isEditable())
        {
            textPane.setEnabled(true);
            btnLoad.setVisible(true);
        }
        else
            btnLoad.setVisible(false);
        
        if (m_handler.isLogRequired())
        {
            logArea.setVisible(true);
            // With the log shown, extra height goes 80% to the text and 20% to the log, instead of
            // all to the text as initComponents sets it.
            splitPane.setResizeWeight(0.8);
        }
        else
        {
            logArea.setVisible(false);
        }
        
        String[] customActions = handler.getCustomActions();
        if (customActions != null)
        {
            for (String action : customActions)
            {
                String[] customActionValues = handler.getCustomActionValues(action);
                // A null list of values makes the action a plain button; a list makes a combo box
                // of those values whose action command is the action name.
                if (customActionValues == null)
                {
                    // A button's action command defaults to its label, so the action name is what
                    // actionPerformed passes to onCommand.
                    javax.swing.JButton customBtn = new javax.swing.JButton(action);
                    customBtn.addActionListener(this);
                    panCustomActions.add(customBtn);
                }
                else
                {
                    javax.swing.JComboBox<String> customCombo = new javax.swing.JComboBox<String>(customActionValues);
                    customCombo.setActionCommand(action);
                    customCombo.addActionListener(this);
                    panCustomActions.add(customCombo);
                }
            }
        }
        
        textPane.setText(m_handler.getValue());
        textPane.resetUndo();

        // Putting the caret at the start makes the view open at the top of the text.
        textPane.setCaretPosition(0);
        textPane.setSyntaxColorParser(m_handler.getSyntaxColorParser());
        textPane.showLineNumber(m_handler.showLineNumber());
        textPane.setLineInsetPainter(m_handler.getLineInsetPainter());
        
        // Starts in the not-updated state: Apply disabled, the button labelled Close, the plain
        // title.
        setUpdateStatus(false);
        setVisible(true);
    }
    
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
        // A button sends the whole editor text with its command, and a combo box sends its
        // selected value.
        if (evt.getSource() instanceof javax.swing.JButton)
            m_handler.onCommand(evt.getActionCommand(), textArea.getText(), this);
        else if (evt.getSource() instanceof javax.swing.JComboBox)
        {
            javax.swing.JComboBox combo = (javax.swing.JComboBox)evt.getSource();
            m_handler.onCommand(evt.getActionCommand(), combo.getSelectedItem().toString(), this);
        }
    }
    
    /**
     * Does nothing for read-only handlers. When updated, Apply is enabled, Close reads Cancel, the
     * title gains " (Updated)" and the handler gets an "Update" command with an empty value. All
     * of this repeats on every key press.
     */
    private void setUpdateStatus(boolean isUpdated)
    {
        if (m_handler.isEditable())
        {
            btnApply.setEnabled(isUpdated);
            if (isUpdated)
            {
                btnClose.setText("Cancel");
                setTitle(m_title + " (Updated)");
                m_handler.onCommand("Update", "", this);
            }
            else
            {
                btnClose.setText("Close");
                setTitle(m_title);
            }
        }
    }
    
    public void clearLog()
    {
        logArea.setText("");
    }
    
    public void addLog(String text)
    {
        // Adds the text at the end of the current content, one line per call.
        logArea.insert(text + "\n", logArea.getText().length());
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jPanel12 = new javax.swing.JPanel();
        btnLoad = new javax.swing.JButton();
        btnSave = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        btnApply = new javax.swing.JButton();
        btnClose = new javax.swing.JButton();
        panCustomActions = new javax.swing.JPanel();
        splitPane = new javax.swing.JSplitPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();
        jScrollPane1 = new javax.swing.JScrollPane();
        textArea = new GenericTextPane();

        // Closing from the title bar disposes the window, while the Close button only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("String Editor");
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.LINE_AXIS));

        mainPanel.setLayout(new java.awt.BorderLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel12.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        btnLoad.setText("Load...");
        btnLoad.setToolTipText("Load from file...");
        btnLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadActionPerformed(evt);
            }
        });
        jPanel12.add(btnLoad);

        btnSave.setText("Save...");
        btnSave.setToolTipText("Save to file");
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        jPanel12.add(btnSave);

        jPanel1.add(jPanel12, java.awt.BorderLayout.WEST);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btnApply.setText("Apply");
        btnApply.setEnabled(false);
        btnApply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnApplyActionPerformed(evt);
            }
        });
        jPanel2.add(btnApply);

        btnClose.setText("Close");
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        jPanel2.add(btnClose);

        jPanel1.add(jPanel2, java.awt.BorderLayout.EAST);

        jPanel1.add(panCustomActions, java.awt.BorderLayout.CENTER);

        mainPanel.add(jPanel1, java.awt.BorderLayout.PAGE_END);

        splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        // Until edit shows the log, the text pane takes all extra height.
        splitPane.setResizeWeight(1.0);

        logArea.setBackground(new java.awt.Color(0, 0, 0));
        logArea.setColumns(20);
        logArea.setEditable(false);
        logArea.setForeground(new java.awt.Color(204, 204, 204));
        logArea.setLineWrap(true);
        logArea.setRows(5);
        jScrollPane2.setViewportView(logArea);

        splitPane.setRightComponent(jScrollPane2);

        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        textArea.setFont(new java.awt.Font("Monospaced", 0, 12));
        textArea.setPreferredSize(new java.awt.Dimension(0, 512));
        textArea.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                textAreaKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(textArea);

        splitPane.setLeftComponent(jScrollPane1);

        mainPanel.add(splitPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(mainPanel);

        pack();
    }

    private void btnApplyActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (m_handler.isEditable())
        {
            m_handler.onEdit(textArea.getText());
            // Applying returns to the not-updated state, so Apply stays disabled until the next
            // change.
            setUpdateStatus(false);
        }
    }

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Hides without calling onEdit, so text that was not applied never reaches the handler,
        // whether the button reads Close or Cancel.
        setVisible(false);
    }

    private void textAreaKeyPressed(java.awt.event.KeyEvent evt)
    {
        // Any key press counts as a change, including keys that leave the text as it was.
        setUpdateStatus(true);
    }

    private void btnLoadActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (m_handler.isEditable())
        {
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(".");
            if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION)
            {
                try
                {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(chooser.getSelectedFile()));
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null)
                        content.append(line).append("\n");
                    in.close();
                    textArea.setText(content.toString());
                    // Loaded text counts as an unapplied change, the same as typing.
                    setUpdateStatus(true);
                }
                catch (Exception e)
                {
                    // Errors are only printed, with no message to the user, unlike Save.
                    e.printStackTrace();
                }
            }
        }
    }

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt)
    {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(".");
        if (chooser.showSaveDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION)
        {
            try
            {
                java.io.BufferedWriter out = new java.io.BufferedWriter(new java.io.FileWriter(chooser.getSelectedFile()));
                // Writes the text as it is, with no line-ending conversion.
                out.write(textArea.getText());
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                javax.swing.JOptionPane.showMessageDialog(this, "Can't save to " + chooser.getSelectedFile() + ":\n"
                    + e.getMessage(), "Save Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    private javax.swing.JButton btnApply;
    private javax.swing.JButton btnClose;
    private javax.swing.JButton btnLoad;
    private javax.swing.JButton btnSave;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea logArea;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel panCustomActions;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JTextPane textArea;
}
