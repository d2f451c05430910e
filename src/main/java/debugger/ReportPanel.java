/*
 * Builds a Swing panel where a user writes a bug summary and description, then produces a report
 * in one of four ways: a dated local HTML folder, a temporary HTML preview opened in the desktop
 * viewer, an HTML mail with attached files, or a Jira issue with uploaded attachments. Each output
 * runs on its own ReportTask thread, which disables the four output buttons, calls generate, and
 * restores them even when generate throws. Every report type feeds a Report writer through
 * generateModudeReports, which writes a versions table and then asks each module of the main panel
 * for its own section. Two background threads query svnversion at start-up and share m_svnVersions
 * with the report code. The recipient list merges built-in entries with lines read from a text
 * file, and saveProperties rewrites that file.
 */
package debugger;

import debugger.jiraService.JiraIssue;
import debugger.jiraService.JiraService;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.MessagingException;
import javax.swing.JFileChooser;

public class ReportPanel extends Module
{
    /**
     * Relative to the process working directory, so the file is looked up three levels above
     * wherever the program was started; loadRecipients and saveRecipients both use it.
     */
    static final String RECIPIENTS_PATH = "../../../glf_config/bugreport_recipients.txt";
    
    /**
     * Selects the status text colour in setStatus: gray for ST_INFO, red for ST_ERROR.
     */
    private enum StatusType
    {
        ST_INFO,
        ST_ERROR,
    }
    
    /**
     * The order matters: initComponents must run first because every later step writes into the
     * Swing fields it creates, and the svnversion threads start last so their label update lands
     * on a built panel.
     */
    public ReportPanel(MainPanel mainPanel)
    {
        super(mainPanel, "REPORT", "Report", "/report.png");
        initComponents();
        
        try
        {
            // The saved folder is made canonical so relative paths and ".." segments appear
            // resolved; if that fails, the current directory's absolute path is used instead.
            txtFolder.setText(new File(mainPanel.getProperty("report.folder", ".")).getCanonicalPath());
        }
        catch (IOException e)
        {
            txtFolder.setText(new File(".").getAbsolutePath());
        }
        setStatus("No report generated", StatusType.ST_INFO);

        // Runs while both version slots are still null, so the label starts empty until the
        // threads started at the end of the constructor fill it in.
        updateVersions();
        
        // The default report name is the identifier of the device held by the main panel.
        txtName.setText(mainPanel.m_device.m_identifier);
        
        // Each connection field falls back to a fixed host, or to the OS user name plus a mail
        // domain, when no saved property exists; the password fields are never loaded here nor
        // stored by saveProperties.
        txtMailHost.setText(mainPanel.getProperty("report.mailHost", "mail01.studio.example"));
        txtMailUser.setText(mainPanel.getProperty("report.mailUser", System.getProperty("user.name") + "@studio.example"));
        txtJiraHost.setText(mainPanel.getProperty("report.jiraHost", "https://jira.studio.example"));
        txtJiraUser.setText(mainPanel.getProperty("report.user", System.getProperty("user.name") + "@studio.example"));
        
        // Preview is offered only when the desktop can open files, which is what launchFile uses.
        btnPreview.setEnabled(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN));
        
        // The combos start with plain String items from initComponents; they are emptied first
        // because getCurrentMailRecipient and getCurrentJiraAssignee cast the selection to
        // Recipient.
        comboMailTo.removeAllItems();
        comboJiraTo.removeAllItems();
        
        // Built-in entries go in before the file is read, and addRecipient ignores repeated names,
        // so a file line reusing one of these names is dropped. The first addItem into an emptied
        // combo selects that entry, which fires the combo listeners and fills the To labels.
        addRecipient("Glitch", "glitch.owner@studio.example", "World-Glitch@studio.example", true);
        addRecipient("GLF", "glf.owner@studio.example", "World-GLF@studio.example", true);
        addRecipient("GameSWF", "glf.owner@studio.example", "World-GameSWF@studio.example", true);
        addRecipient("VOX", "vox.owner@studio.example", "World-VOX@studio.example", true);
        loadRecipients();
        
        // Starts two threads that fill in the version strings later; the constructor does not wait
        // for them.
        checkSvnVersions();
    }
    
    /**
     * Besides storing the folder and connection fields in the shared Properties, this rewrites the
     * recipients file as a side effect.
     */
    @Override
    public void saveProperties(Properties props)
    {
        props.setProperty("report.folder", txtFolder.getText());
        props.setProperty("report.mailHost", txtMailHost.getText());
        props.setProperty("report.mailUser", txtMailUser.getText());
        props.setProperty("report.jiraHost", txtJiraHost.getText());
        props.setProperty("report.user", txtJiraUser.getText());
        
        saveRecipients();
    }
    
    /**
     * Base for every report job: start runs on the caller's thread, so the buttons are disabled
     * before the worker begins, and run reaches end through finally whatever generate does.
     */
    abstract class ReportTask extends Thread
    {
        /**
         * Disabling the buttons here, before super.start, keeps the output buttons from launching
         * another job until end runs on the worker thread.
         */
        public void start()
        {
            btnPreview.setEnabled(false);
            btnGenerateHTML.setEnabled(false);
            btnGenerateJira.setEnabled(false);
            btnGenerateMail.setEnabled(false);
            
            setStatus("Preparing report...", StatusType.ST_INFO);
            super.start();
        }
        
        /**
         * Preview is restored under the same desktop test as in the constructor, so it stays
         * disabled where files cannot be opened.
         */
        private void end()
        {
            btnPreview.setEnabled(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN));
            btnGenerateHTML.setEnabled(true);
            btnGenerateJira.setEnabled(true);
            btnGenerateMail.setEnabled(true);
        }
        
        public void run()
        {
            try
            {
                // Any exception from generate, including the RuntimeException thrown by
                // launchFile, becomes the generic error status plus a stack trace; failures that
                // generate handles itself return normally and keep their own message.
                generate();
            }
            catch (Exception e)
            {
                setStatus("Unable to create report", StatusType.ST_ERROR);
                e.printStackTrace();
            }
            finally
            {
                end();
            }
        }
        
        /**
         * Implementations write a Report and set the final status themselves.
         */
        protected abstract void generate() throws IOException;
    }
    
    /**
     * Writes the summary, description and module sections to a temporary HTML file and opens it
     * with launchFile.
     */
    class PreviewReport extends ReportTask
    {
        @Override
        protected void generate() throws IOException
        {
            File temp = File.createTempFile("index", ".html");
            // The temporary file is removed when the JVM exits, not when the viewer is closed.
            temp.deleteOnExit();
        
            Report report = new Report("Preview", null, new FileOutputStream(temp), Report.FormatType.FT_HTMLTEMP);
            report.writeTitle("Description");
            report.writeParagraph(txtSummary.getText());
            report.writeParagraph(txtDescription.getText());
            
            generateModudeReports(report);
            
            report.flush();
            
            launchFile(temp);
            
            setStatus("Report successfully created", StatusType.ST_INFO);
        }
    }
    
    /**
     * Writes a dated report folder under the chosen output folder, with index.html as its main
     * page.
     */
    class HTMLReport extends ReportTask
    {
        private String m_name;
        
        /**
         * A null name, as passed by the Generate button and the keyboard shortcut, falls back to
         * the name field; the value is captured when the task is built, before the thread starts.
         */
        public HTMLReport(String name)
        {
            if (name == null)
                m_name = txtName.getText();
            else
                m_name = name;
        }
        
        @Override
        protected void generate() throws IOException
        {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            String date = df.format(new Date());
            // The first two colons of the formatted timestamp become "h" and "m", so a time
            // written 3:07:09 turns into 3h07m09 in both the folder name and the title.
            date = date.replaceFirst(":", "h");
            date = date.replaceFirst(":", "m");

            // Spaces are turned into underscores after the leading slash is added but before the
            // chosen folder is prefixed, so spaces in the chosen folder path are kept. For name
            // "dev 1" the new folder ends in "/dev_1_" followed by the timestamp with its spaces
            // also replaced.
            String folder = "/" + m_name + " " + date;
            folder = txtFolder.getText() + folder.replace(" ", "_");
            // mkdirs creates any missing parents; its result is not checked, so a folder that
            // cannot be made shows up as the FileOutputStream failure below.
            new File(folder).mkdirs();

            String filename = folder + "/index.html";
            // The title carries the same timestamp with "h" and "m" but keeps its spaces.
            String title = "Report " + date;

            Report report = new Report(title, folder, new FileOutputStream(filename), Report.FormatType.FT_HTML);
            report.writeTitle("Description");
            report.writeParagraph(txtSummary.getText());
            report.writeParagraph(txtDescription.getText());

            generateModudeReports(report);
            
            report.flush();
            setStatus("Report successfully created", StatusType.ST_INFO);
        }
    }
    
    /**
     * Creates a Jira issue from the summary and description, uploads the report's files, then
     * uploads index.html with its file references pointed at the uploaded attachments.
     */
    class JIRAReport extends ReportTask
    {
        @Override
        protected void generate() throws IOException
        {
            // The service is created and logged in once and then reused by later Jira reports; on
            // a failed init or login it is reset to null so the next attempt starts over. While a
            // session is kept, edits to host, user or password have no effect.
            if (m_jiraService == null)
            {
                m_jiraService = new JiraService();
                if (!m_jiraService.init(txtJiraHost.getText()))
                {
                    setStatus("Jira service is not accessible", StatusType.ST_ERROR);
                    m_jiraService = null;
                    return;
                }

                if (!m_jiraService.login(txtJiraUser.getText(), txtJiraPassword.getText()))
                {
                    setStatus("Fail to log to Jira service", StatusType.ST_ERROR);
                    m_jiraService = null;
                    return;
                }
            }

            ByteArrayOutputStream message = new ByteArrayOutputStream();
            // The HTML goes into memory rather than a file because it is rewritten before upload;
            // this report leaves out the description section since the description goes into the
            // issue body.
            Report report = new Report("JIRA Issue", null, message, Report.FormatType.FT_HTMLTEMP);
            generateModudeReports(report);
            report.flush();

            JiraIssue issue = new JiraIssue();
            // An empty string is sent as assignee when nothing is selected in the Jira combo.
            issue.setAssignee(getCurrentJiraAssignee());
            issue.setReporter(txtJiraUser.getText());
            issue.setSummary(txtSummary.getText());
            issue.setDescription(txtDescription.getText() + "\n\nPS: See attached index.html for a detailled report.");
            issue.setType("Bug");
            
            // If creation fails nothing is uploaded; if a later step fails the issue already
            // exists, only partly filled.
            if (!issue.create(m_jiraService))
            {
                setStatus("Fail to create Jira issue", StatusType.ST_ERROR);
                return;
            }
            
            // The same set of names drives both the upload and the link rewrite below, so each
            // file is matched to its attachment URL by name.
            Set<String> filenames = report.getFiles();
            
            // Attach page images
            Map<String,String> htmlFileMap = new HashMap<String,String>();
            for (String filename : filenames)
            {
                // Keys are the names the files get as attachments; values are their paths on disk.
                htmlFileMap.put(filename, report.getAbsolutePath(filename));
            }
            if (!issue.attachFiles(m_jiraService, htmlFileMap))
            {
                setStatus("Fail to attach files to created issue", StatusType.ST_ERROR);
                return;
            }

            // Rewrite page links to the uploaded attachments
            Map<String,String> jiraFileMap = issue.getAttachmentURLs(m_jiraService);
            // The in-memory page is read as text only after the report has been flushed above.
            String indexData = message.toString();
            for (String filename : filenames)
            {
                // For each file, every match of the src path the page uses is replaced with the
                // URL Jira reports for that attachment name; replaceAll treats the path as a
                // regular expression.
                String htmlPath = report.getHTMLSrc(filename);
                String jiraURL = jiraFileMap.get(filename);
                indexData = indexData.replaceAll(htmlPath, jiraURL);
            }
            
            // Attach index.html
            if (!issue.attachData(m_jiraService, "index.html", indexData))
            {
                setStatus("Fail to attach index.html to created issue", StatusType.ST_ERROR);
                return;
            }

            setStatus("Report successfully created", StatusType.ST_INFO);
        }
    }
    
    /**
     * Sends the report as an HTML mail body over SMTP, with the summary as subject and every file
     * the Report lists attached.
     */
    class MAILReport extends ReportTask
    {
        @Override
        protected void generate() throws IOException
        {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            // The description is written into the body but the summary is not, since the summary
            // becomes the subject.
            Report report = new Report("MAIL Report", null, message, Report.FormatType.FT_MAIL);
            report.writeTitle("Description");
            report.writeParagraph(txtDescription.getText());
            
            generateModudeReports(report);
            
            report.flush();

            Mail mail = new Mail();
            // Host, user and password are read from the fields on every run, unlike the cached
            // Jira session.
            mail.setSMTPHost(txtMailHost.getText(), txtMailUser.getText(), txtMailPassword.getText());
            // A single recipient: the mail address of the entry selected in the Mail combo, or an
            // empty string if none is selected.
            mail.addRecipient(getCurrentMailRecipient());

            mail.setMessage("[Automated bug report] " + txtSummary.getText(), message.toString(), "text/html");
            
            Set<String> filenames = report.getFiles();
            Iterator<String> itr = filenames.iterator();
            while (itr.hasNext())
            {
                String filename = itr.next();
                mail.addFile(filename, report.getAbsolutePath(filename));
            }

            try
            {
                // Only MessagingException becomes the mail error status here; an IOException still
                // propagates to run's generic handler.
                mail.post();
                setStatus("Report successfully sent", StatusType.ST_INFO);
            }
            catch (MessagingException e)
            {
                setStatus("Fail to send mail", StatusType.ST_ERROR);
            }
        }    
    }
    
    /****************************************************************************************************/
    /********************************************* Recipients *******************************************/
    /****************************************************************************************************/
    
    class Recipient
    {
        /**
         * Holds the name shown in both combos, the Jira assignee and the mail address; hardcoded
         * marks built-in entries that saveRecipients leaves out of the file.
         */
        public Recipient(String name, String assignee, String mail, boolean hardcoded)
        {
            m_name = name;
            m_assignee = assignee;
            m_mail = mail;
            m_hardcoded = hardcoded;
        }
        /**
         * Combo boxes display items through toString, so only the name appears in the lists.
         */
        public String toString()
        {
            return m_name;
        }
        /**
         * Fields are joined with ";" in the order loadRecipients reads them back; a field that
         * itself contains ";" would be split differently on reload.
         */
        public String toFileString()
        {
            return m_name + ";" + m_assignee + ";" + m_mail;
        }
        public String m_name, m_assignee, m_mail;
        public boolean m_hardcoded;
    }
    
    /**
     * Keys the map by name and adds the same object to both combos, so the Mail and Jira lists
     * hold the same entries in the same order; a repeated name is ignored and the first entry is
     * kept.
     */
    private void addRecipient(String name, String assignee, String mail, boolean hardcoded)
    {
        if (m_recipients.containsKey(name))
            return;
        
        Recipient recipient = new Recipient(name, assignee, mail, hardcoded);
        m_recipients.put(name, recipient);
        
        comboMailTo.addItem(recipient);
        comboJiraTo.addItem(recipient);
    }
    
    private void loadRecipients()
    {
        try
        {
            // A missing or unreadable file ends in the catch below, leaving only the built-in
            // recipients.
            BufferedReader in = new BufferedReader(new FileReader(RECIPIENTS_PATH));
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] fields = line.split(";");
                // Lines with fewer than three fields, such as blank lines, are skipped, fields
                // past the third are ignored, and each field is trimmed. For " QA ; qa.lead ;
                // qa-list " the name is "QA", the assignee "qa.lead" and the mail "qa-list".
                if (fields.length >= 3)
                {
                    // Entries from the file are marked not hardcoded so saveRecipients writes them
                    // back.
                    addRecipient(fields[0].trim(), fields[1].trim(), fields[2].trim(), false);
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
    
    public void saveRecipients()
    {
        try
        {
            // Opening the writer truncates the file; entries follow HashMap order, so their order
            // in the file may change from one save to the next.
            BufferedWriter out = new BufferedWriter(new FileWriter(RECIPIENTS_PATH));
            Iterator<Recipient> itr = m_recipients.values().iterator();
            while (itr.hasNext())
            {
                Recipient recipient = itr.next();
                // Built-in entries are skipped because the constructor adds them again on each
                // start.
                if (!recipient.m_hardcoded)
                {
                    out.write(recipient.toFileString());
                    out.newLine();
                }
            }

            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
    
    /****************************************************************************************************/
    /********************************************* Launching ********************************************/
    /****************************************************************************************************/
    
    void launchFile(File f)
    {
        // Windows is detected by the os.name prefix; every other system goes through Desktop.
        String os = System.getProperty("os.name");
        try
        {
            if (os.startsWith("Windows"))
            {
                // The start command takes its first quoted argument as a window title, so "Open
                // file" fills that slot and the quoted path after it is the file to open, which
                // lets paths with spaces work.
                String cmd = String.format("cmd.exe /C start \"Open file\" \"%s\"", f);
                Runtime.getRuntime().exec(cmd);
            }
            else
            {
                 // The Preview button is enabled only where this OPEN action is supported.
                 Desktop.getDesktop().open(f);
            }
        }
        catch (Exception e)
        {
            // Any launch failure is rethrown unchecked; inside a ReportTask it becomes the "Unable
            // to create report" status.
            throw new RuntimeException("Cannot launch file: " + f, e);
        }
    }
    
    void setStatus(String status, StatusType type)
    {
        switch (type)
        {
            case ST_INFO:
                txtStatus.setForeground(Color.gray);
                break;
            
            case ST_ERROR:
                txtStatus.setForeground(Color.red);
                break;
        }
        
        txtStatus.setText(status);
        txtStatus.repaint();
    }
    
    /**
     * Builds text such as "GLF@1234 Glitch@1250" from the two slots; a null slot is left out, so
     * with only slot 1 set the text begins with a space.
     */
    void updateVersions()
    {
        String versions = "";
        if (m_svnVersions[0] != null) versions += "GLF@" + m_svnVersions[0];
        if (m_svnVersions[1] != null) versions += " Glitch@" + m_svnVersions[1];
        txtVersions.setText(versions);
        txtVersions.repaint();
    }
    
    /**
     * Rebuilds the options tabs from scratch: removeAll first so repeated calls do not add
     * duplicates, then one tab per module that returns a report panel, in getModules order.
     */
    void updatePanels()
    {
        jTabbedPane1.removeAll();
        Vector modules = m_mainPanel.getModules();
        for (int i = 0; i < modules.size(); i++)
        {
            Module module = (Module)modules.get(i);
            if (module.getReportPanel() != null)
            {
                jTabbedPane1.add(module.getTitle(), module.getReportPanel());
            }
        }
    }
    
    /**
     * Public entry to the HTML report with a given folder name; null uses the name field.
     */
    public void generateHTMLReport(String name)
    {
        new HTMLReport(name).start();
    }
    
    /**
     * CTRL+SHIFT+R makes the HTML report, as its Generate button does.
     */
    @Override
    public void handleKeyEvent(int keyCode)
    {
        // Only the key code is tested here; any other key does nothing.
        if (keyCode == KeyEvent.VK_R)
            generateHTMLReport(null);
    }
    
    /**
     * Shared by all four report types: a versions table showing "N/A" for a slot that is still
     * null, then each module's section in getModules order, with no module skipped.
     */
    private void generateModudeReports(Report report) throws IOException
    {
        report.writeTitle("Versions");
        report.beginTable();
        if (m_svnVersions[0] == null) report.addTableCells("GLF", "N/A");
        else report.addTableCells("GLF", m_svnVersions[0]);
        if (m_svnVersions[1] == null) report.addTableCells("Glitch", "N/A");
        else report.addTableCells("Glitch", m_svnVersions[1]);
        report.endTable();

        Vector modules = m_mainPanel.getModules();
        for (int i = 0; i < modules.size(); i++)
        {
            ((Module)modules.get(i)).generateReport(report);
        }
    }
    
    String getSvnVersion(String path)
    {
        try
        {
            // With -n svnversion prints the working copy version without a trailing newline; only
            // the first line of output is read, and a process that prints nothing yields null.
            Process p = Runtime.getRuntime().exec(new String[] { "svnversion", "-n", path });
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String version = input.readLine();
            input.close();
            return version;
        }
        catch (Exception err)
        {
            // A command that cannot be started returns null, which updateVersions skips and the
            // reports show as N/A.
            err.printStackTrace();
            return null;
        }
    }
    
    /**
     * One thread per working copy path; its slot index decides which entry of m_svnVersions it
     * fills.
     */
    class SvnVersionTask extends Thread
    {
        private String m_path;
        private int m_versionId;

        /**
         * Arguments come through this overload and are stored before super.start, so run sees
         * them; calling the plain start() would run with a null path.
         */
        public void start(String path, int versionId)
        {
            m_path = path;
            m_versionId = versionId;
            super.start();
        }

        public void run()
        {
            String version = getSvnVersion(m_path);
            // The slot write and the label refresh happen in a block synchronized on m_lock, so
            // the two threads do not interleave them.
            synchronized (m_lock)
            {
                // version may be null here when svnversion could not run.
                m_svnVersions[m_versionId] = version;
                updateVersions();
            }
        }
    }
    
    /**
     * Resolves glf and glitch three directory levels above the working directory, as
     * RECIPIENTS_PATH does, and queries both at once.
     */
    void checkSvnVersions()
    {
        String glfPath, glitchPath;
        try
        {
            // getCanonicalPath collapses the ".." segments; if it throws, neither thread starts
            // and both versions stay null.
            glfPath = new File(new File(".").getAbsolutePath() + "/../../../glf").getCanonicalPath();
            glitchPath = new File(new File(".").getAbsolutePath() + "/../../../glitch").getCanonicalPath();
        }
        catch (Exception err)
        {
            err.printStackTrace();
            return;
        }
        
        // Slot 0 is GLF and slot 1 Glitch, matching updateVersions and generateModudeReports.
        new SvnVersionTask().start(glfPath, 0);
        new SvnVersionTask().start(glitchPath, 1);
    }
    
    /**
     * Returns "" when nothing is selected, as happens while the combos are empty.
     */
    String getCurrentJiraAssignee()
    {
        Recipient recipient = (Recipient)comboJiraTo.getSelectedItem();
        if (recipient != null)
            return recipient.m_assignee;
        else
            return "";
    }
    
    /**
     * Same pattern as getCurrentJiraAssignee, but reads the mail address from the Mail combo.
     */
    String getCurrentMailRecipient()
    {
        Recipient recipient = (Recipient)comboMailTo.getSelectedItem();
        if (recipient != null)
            return recipient.m_mail;
        else
            return "";
    }
     
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        btnPreview = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        jPanel8 = new javax.swing.JPanel();
        jPanel11 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtDescription = new javax.swing.JTextArea();
        txtSummary = new javax.swing.JTextField();
        jPanel10 = new javax.swing.JPanel();
        jTabbedPane2 = new javax.swing.JTabbedPane();
        jPanel12 = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        txtMailUser = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        txtMailPassword = new javax.swing.JPasswordField();
        btnGenerateMail = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        txtMailHost = new javax.swing.JTextField();
        comboMailTo = new javax.swing.JComboBox<>();
        jLabel9 = new javax.swing.JLabel();
        txtMailTo = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        txtJiraUser = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        btnGenerateJira = new javax.swing.JButton();
        txtJiraPassword = new javax.swing.JPasswordField();
        jLabel8 = new javax.swing.JLabel();
        txtJiraHost = new javax.swing.JTextField();
        comboJiraTo = new javax.swing.JComboBox<>();
        jLabel10 = new javax.swing.JLabel();
        txtJiraTo = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        txtFolder = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        txtName = new javax.swing.JTextField();
        btnGenerateHTML = new javax.swing.JButton();
        btnBrowse = new javax.swing.JButton();
        jPanel9 = new javax.swing.JPanel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel13 = new javax.swing.JPanel();
        txtStatus = new javax.swing.JLabel();
        txtVersions = new javax.swing.JLabel();

        // The options tabs go north, the description and output split in the center, and the
        // status and version labels south.
        setLayout(new java.awt.BorderLayout());

        jSplitPane1.setBorder(null);
        // Vertical split: the top holds the summary and description, the bottom the three output
        // tabs; the divider starts at 180 pixels.
        jSplitPane1.setDividerLocation(180);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setLastDividerLocation(180);
        jSplitPane1.setMinimumSize(new java.awt.Dimension(97, 180));
        jSplitPane1.setPreferredSize(new java.awt.Dimension(202, 180));

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Description"));
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel6.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        btnPreview.setText("Preview");
        btnPreview.setToolTipText("<html>Generate Report<br><b>Shortcut</b>: CTRL+SHIFT+R");
        btnPreview.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPreviewActionPerformed(evt);
            }
        });
        jPanel6.add(btnPreview);

        jPanel2.add(jPanel6, java.awt.BorderLayout.NORTH);
        jPanel2.add(jPanel5, java.awt.BorderLayout.SOUTH);
        jPanel2.add(jPanel7, java.awt.BorderLayout.WEST);
        jPanel2.add(jPanel8, java.awt.BorderLayout.EAST);

        jPanel11.setLayout(new java.awt.BorderLayout(0, 4));

        txtDescription.setColumns(20);
        txtDescription.setLineWrap(true);
        txtDescription.setRows(5);
        txtDescription.setTabSize(4);
        txtDescription.setToolTipText("Description");
        txtDescription.setWrapStyleWord(true);
        txtDescription.setMinimumSize(new java.awt.Dimension(50, 22));
        jScrollPane1.setViewportView(txtDescription);

        jPanel11.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        txtSummary.setToolTipText("Summary");
        txtSummary.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtSummaryActionPerformed(evt);
            }
        });
        jPanel11.add(txtSummary, java.awt.BorderLayout.NORTH);

        jPanel2.add(jPanel11, java.awt.BorderLayout.CENTER);

        jPanel1.add(jPanel2);

        jSplitPane1.setTopComponent(jPanel1);

        jPanel10.setBorder(javax.swing.BorderFactory.createTitledBorder("Output"));
        jPanel10.setLayout(new javax.swing.BoxLayout(jPanel10, javax.swing.BoxLayout.LINE_AXIS));

        // With a null layout each child below is placed only by its setBounds call, so moving a
        // field means editing its coordinates.
        jPanel12.setLayout(null);

        jLabel5.setText("User:");
        jPanel12.add(jLabel5);
        jLabel5.setBounds(20, 60, 50, 14);

        txtMailUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtMailUserActionPerformed(evt);
            }
        });
        jPanel12.add(txtMailUser);
        txtMailUser.setBounds(80, 60, 280, 20);

        jLabel6.setText("To:");
        jPanel12.add(jLabel6);
        jLabel6.setBounds(20, 120, 60, 14);
        jPanel12.add(txtMailPassword);
        txtMailPassword.setBounds(80, 90, 280, 20);

        btnGenerateMail.setToolTipText("<html>Generate Report<br><b>Shortcut</b>: CTRL+SHIFT+R");
        btnGenerateMail.setLabel("Send");
        btnGenerateMail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGenerateMailActionPerformed(evt);
            }
        });
        jPanel12.add(btnGenerateMail);
        btnGenerateMail.setBounds(80, 150, 80, 23);

        jLabel7.setText("SMTP:");
        jPanel12.add(jLabel7);
        jLabel7.setBounds(20, 30, 50, 14);

        // The constructor replaces this host text with the saved property or its default.
        txtMailHost.setText("mail01.studio.example");
        txtMailHost.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtMailHostActionPerformed(evt);
            }
        });
        jPanel12.add(txtMailHost);
        txtMailHost.setBounds(80, 30, 280, 20);

        // The constructor removes these String items before adding Recipient entries.
        comboMailTo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "World-GLF", "World-Glitch" }));
        comboMailTo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboMailToActionPerformed(evt);
            }
        });
        jPanel12.add(comboMailTo);
        comboMailTo.setBounds(80, 120, 280, 20);

        jLabel9.setText("Password:");
        jPanel12.add(jLabel9);
        jLabel9.setBounds(20, 90, 60, 14);

        txtMailTo.setForeground(java.awt.Color.gray);
        // comboMailToActionPerformed replaces this text once a recipient is selected.
        txtMailTo.setText("jLabel11");
        jPanel12.add(txtMailTo);
        txtMailTo.setBounds(370, 120, 220, 20);

        jTabbedPane2.addTab("Mail Report", jPanel12);

        jPanel4.setLayout(null);

        jLabel3.setText("Password:");
        jPanel4.add(jLabel3);
        jLabel3.setBounds(20, 90, 60, 14);

        txtJiraUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtJiraUserActionPerformed(evt);
            }
        });
        jPanel4.add(txtJiraUser);
        txtJiraUser.setBounds(80, 60, 280, 20);

        jLabel4.setText("User:");
        jPanel4.add(jLabel4);
        jLabel4.setBounds(20, 60, 50, 14);

        btnGenerateJira.setToolTipText("<html>Generate Report<br><b>Shortcut</b>: CTRL+SHIFT+R");
        btnGenerateJira.setLabel("Send");
        btnGenerateJira.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGenerateJiraActionPerformed(evt);
            }
        });
        jPanel4.add(btnGenerateJira);
        btnGenerateJira.setBounds(80, 150, 80, 23);
        jPanel4.add(txtJiraPassword);
        txtJiraPassword.setBounds(80, 90, 280, 20);

        jLabel8.setText("Host:");
        jPanel4.add(jLabel8);
        jLabel8.setBounds(20, 30, 50, 14);

        txtJiraHost.setText("https://jira.studio.example");
        txtJiraHost.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtJiraHostActionPerformed(evt);
            }
        });
        jPanel4.add(txtJiraHost);
        txtJiraHost.setBounds(80, 30, 280, 20);

        comboJiraTo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "World-GLF", "World-Glitch" }));
        comboJiraTo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboJiraToActionPerformed(evt);
            }
        });
        jPanel4.add(comboJiraTo);
        comboJiraTo.setBounds(80, 120, 280, 20);

        jLabel10.setText("To:");
        jPanel4.add(jLabel10);
        jLabel10.setBounds(20, 120, 60, 14);

        txtJiraTo.setForeground(java.awt.Color.gray);
        txtJiraTo.setText("jLabel11");
        jPanel4.add(txtJiraTo);
        txtJiraTo.setBounds(370, 120, 220, 20);

        jTabbedPane2.addTab("JIRA Report", jPanel4);

        jPanel3.setLayout(null);

        jLabel1.setText("Name:");
        jPanel3.add(jLabel1);
        jLabel1.setBounds(20, 60, 60, 14);

        // The constructor replaces this with the saved folder.
        txtFolder.setText(".");
        txtFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtFolderActionPerformed(evt);
            }
        });
        jPanel3.add(txtFolder);
        txtFolder.setBounds(80, 30, 280, 20);

        jLabel2.setText("Folder:");
        jPanel3.add(jLabel2);
        jLabel2.setBounds(20, 30, 50, 14);
        jPanel3.add(txtName);
        txtName.setBounds(80, 60, 280, 20);

        btnGenerateHTML.setText("Generate");
        btnGenerateHTML.setToolTipText("<html>Generate Report<br><b>Shortcut</b>: CTRL+SHIFT+R");
        btnGenerateHTML.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGenerateHTMLActionPerformed(evt);
            }
        });
        jPanel3.add(btnGenerateHTML);
        btnGenerateHTML.setBounds(80, 90, 77, 23);

        btnBrowse.setText("...");
        btnBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });
        jPanel3.add(btnBrowse);
        btnBrowse.setBounds(370, 30, 30, 23);

        jTabbedPane2.addTab("HTML Report", jPanel3);

        jPanel10.add(jTabbedPane2);

        jSplitPane1.setBottomComponent(jPanel10);

        add(jSplitPane1, java.awt.BorderLayout.CENTER);

        jPanel9.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));
        jPanel9.setLayout(new javax.swing.BoxLayout(jPanel9, javax.swing.BoxLayout.LINE_AXIS));

        jTabbedPane1.setMinimumSize(new java.awt.Dimension(5, 280));
        jTabbedPane1.setPreferredSize(new java.awt.Dimension(5, 280));
        jPanel9.add(jTabbedPane1);

        add(jPanel9, java.awt.BorderLayout.NORTH);

        jPanel13.setLayout(new java.awt.GridLayout(1, 2));

        // setStatus in the constructor replaces this text.
        txtStatus.setText("status");
        jPanel13.add(txtStatus);
        txtStatus.getAccessibleContext().setAccessibleName("Status message...");

        txtVersions.setForeground(new java.awt.Color(0, 127, 0));
        txtVersions.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // updateVersions replaces this text; the green colour set above applies to the version
        // list.
        txtVersions.setText("versions");
        jPanel13.add(txtVersions);

        add(jPanel13, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Same path as the keyboard shortcut: a null name, so the name field is used.
     */
    private void btnGenerateHTMLActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGenerateHTMLActionPerformed
        new HTMLReport(null).start();
    }//GEN-LAST:event_btnGenerateHTMLActionPerformed

    private void txtFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtFolderActionPerformed
    }//GEN-LAST:event_txtFolderActionPerformed

    private void txtJiraUserActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtJiraUserActionPerformed
    }//GEN-LAST:event_txtJiraUserActionPerformed

    /**
     * Each click builds a new task, while the Jira session itself is kept in m_jiraService.
     */
    private void btnGenerateJiraActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGenerateJiraActionPerformed
        new JIRAReport().start();
    }//GEN-LAST:event_btnGenerateJiraActionPerformed

    private void btnPreviewActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPreviewActionPerformed
        new PreviewReport().start();
    }//GEN-LAST:event_btnPreviewActionPerformed

    private void txtSummaryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtSummaryActionPerformed
    }//GEN-LAST:event_txtSummaryActionPerformed

    private void txtMailUserActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtMailUserActionPerformed
    }//GEN-LAST:event_txtMailUserActionPerformed

    private void btnGenerateMailActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGenerateMailActionPerformed
        new MAILReport().start();
    }//GEN-LAST:event_btnGenerateMailActionPerformed

    private void txtMailHostActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtMailHostActionPerformed
    }//GEN-LAST:event_txtMailHostActionPerformed

    private void txtJiraHostActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtJiraHostActionPerformed
    }//GEN-LAST:event_txtJiraHostActionPerformed

    /**
     * The chooser is created once and reused; it opens at the folder field's current text, accepts
     * only directories, and only an approved choice updates the field.
     */
    private void btnBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBrowseActionPerformed
        if (m_chooser == null)
            m_chooser = new JFileChooser();
        
        m_chooser.setCurrentDirectory(new File(txtFolder.getText()));
        m_chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (m_chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            txtFolder.setText(m_chooser.getSelectedFile().getAbsolutePath());
    }//GEN-LAST:event_btnBrowseActionPerformed

    /**
     * Keeps the label beside the Mail combo showing the selected recipient's address.
     */
    private void comboMailToActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_comboMailToActionPerformed
        txtMailTo.setText(getCurrentMailRecipient());
    }//GEN-LAST:event_comboMailToActionPerformed

    /**
     * Keeps the label beside the Jira combo showing the selected recipient's assignee.
     */
    private void comboJiraToActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_comboJiraToActionPerformed
        txtJiraTo.setText(getCurrentJiraAssignee());
    }//GEN-LAST:event_comboJiraToActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btnBrowse;
    private javax.swing.JButton btnGenerateHTML;
    private javax.swing.JButton btnGenerateJira;
    private javax.swing.JButton btnGenerateMail;
    private javax.swing.JButton btnPreview;
    /**
     * Raw combo types; after the constructor they hold only Recipient objects.
     */
    private javax.swing.JComboBox comboJiraTo;
    private javax.swing.JComboBox comboMailTo;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTabbedPane jTabbedPane2;
    private javax.swing.JTextArea txtDescription;
    private javax.swing.JTextField txtFolder;
    private javax.swing.JTextField txtJiraHost;
    private javax.swing.JPasswordField txtJiraPassword;
    private javax.swing.JLabel txtJiraTo;
    private javax.swing.JTextField txtJiraUser;
    private javax.swing.JTextField txtMailHost;
    private javax.swing.JPasswordField txtMailPassword;
    private javax.swing.JLabel txtMailTo;
    private javax.swing.JTextField txtMailUser;
    private javax.swing.JTextField txtName;
    private javax.swing.JLabel txtStatus;
    private javax.swing.JTextField txtSummary;
    private javax.swing.JLabel txtVersions;
    // End of variables declaration//GEN-END:variables

    private JFileChooser m_chooser;
    /**
     * Logged-in Jira session shared by successive JIRAReport runs; null until the first successful
     * login and again after a failed one.
     */
    private JiraService m_jiraService;
    /**
     * Slot 0 holds the GLF version string and slot 1 the Glitch one; written by SvnVersionTask
     * threads and read by updateVersions and generateModudeReports.
     */
    private String[] m_svnVersions = { null, null };
    /**
     * Its monitor serializes the SvnVersionTask updates.
     */
    private final Lock m_lock = new ReentrantLock();
    /**
     * Keyed by recipient name; this map blocks duplicate names and is what saveRecipients
     * iterates.
     */
    private Map<String, Recipient> m_recipients = new HashMap<String, Recipient>();
}
