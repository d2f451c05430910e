/*
 * Lets the user choose which profiler sections go into a generated report, keeps those choices as
 * settings, and writes the chosen sections to a Report. loadProperties fills the five check boxes
 * from the main panel's stored settings, and saveProperties writes them back under the same keys,
 * so the key strings must match between the two. generate takes the event rows from the profiler
 * panel and writes the events, then each selected statistics view, then the timeline image. Each
 * statistics section is produced by switching the panel's statistics mode for a moment and then
 * restoring it.
 */
package debugger.profiler;

import debugger.MainPanel;
import debugger.Report;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ProfilerReport extends JPanel
{
    /**
     * Created in initComponents; a box's selected state is both the report choice and the saved
     * setting.
     */
    private JCheckBox chkAverageAllFrames;
    private JCheckBox chkEvents;
    private JCheckBox chkSelectedFrame;
    private JCheckBox chkTimeline;
    private JCheckBox chkTotalAllFrames;

    /**
     * Creates new form ProfilerReport
     */
    public ProfilerReport()
    {
        initComponents();
    }

    /**
     * The second argument is the default used when the key is missing; these defaults (timeline
     * and average on, the rest off) match the selection set in initComponents.
     */
    void loadProperties(MainPanel mainPanel)
    {
        chkEvents.setSelected(mainPanel.getProperty("profilerReport.events", false));
        chkTimeline.setSelected(mainPanel.getProperty("profilerReport.timeline", true));
        chkSelectedFrame.setSelected(mainPanel.getProperty("profilerReport.selected", false));
        chkAverageAllFrames.setSelected(mainPanel.getProperty("profilerReport.average", true));
        chkTotalAllFrames.setSelected(mainPanel.getProperty("profilerReport.total", false));
    }

    /**
     * Each value is stored as the text "true" or "false", made by joining the boolean onto an
     * empty string.
     */
    void saveProperties(Properties props)
    {
        props.setProperty("profilerReport.events", "" + chkEvents.isSelected());
        props.setProperty("profilerReport.timeline", "" + chkTimeline.isSelected());
        props.setProperty("profilerReport.selected", "" + chkSelectedFrame.isSelected());
        props.setProperty("profilerReport.average", "" + chkAverageAllFrames.isSelected());
        props.setProperty("profilerReport.total", "" + chkTotalAllFrames.isSelected());
    }

    /**
     * Sections are written in the order of these checks, not the on-screen order of the check
     * boxes.
     */
    void generate(Report report, ProfilerPanel panel) throws IOException
    {
        // The panel's table model rows are used directly; the same list feeds both the events
        // table and the timeline.
        Vector events = panel.m_eventTableModel.m_rows;

        if(chkEvents.isSelected()) writeEvents(report, events);
        if(chkSelectedFrame.isSelected()) writeStats(report, panel, ProfilerPanel.StatisticsType.SELECT_FRAME);
        if(chkAverageAllFrames.isSelected()) writeStats(report, panel, ProfilerPanel.StatisticsType.AVERAGE_ALL_FRAME);
        if(chkTotalAllFrames.isSelected()) writeStats(report, panel, ProfilerPanel.StatisticsType.TOTAL_ALL_FRAMES);
        if(chkTimeline.isSelected()) writeTimeline(report, events);
    }

    private void writeEvents(Report report, Vector events) throws IOException
    {
        report.writeTitle("Events");

        // An empty event list gets its title and a not-available marker instead of an empty table.
        if(events.size() == 0)
        {
            report.writeNA();
            return;
        }

        report.beginTable();
        report.addTableHeaders("Name", "Duration (ms)");

        for(Iterator i = events.iterator(); i.hasNext();)
        {
            Event event = (Event)i.next();
            String tabs = "";
            // Each depth level adds three &nbsp; entities of indent, so an event at depth 2 gets
            // six.
            for(int k = 0; k < event.m_depth; k++) tabs += "&nbsp;&nbsp;&nbsp;";
            // The duration is divided by 1000 before formatting, so a getDuration value of 2500 is
            // written as 2.5 under the ms header.
            report.addTableCells(tabs + event.m_name, report
                                 .formatFloat(event.getDuration() / 1000.0f));
        }
        report.endTable();
    }

    private void writeStats(Report report,
                            ProfilerPanel panel,
                            ProfilerPanel.StatisticsType statsType) throws IOException
    {
        // The panel's current mode is saved so that the user's on-screen view is put back once the
        // section has been written.
        ProfilerPanel.StatisticsType oldStatsType = panel.getStatisticsType();
        panel.setStatisticsType(statsType);
        // The display name is looked up by ordinal, so StatisticsNames must list the names in the
        // same order as the StatisticsType constants.
        report.writeTitle("Profiler Stats: " + ProfilerPanel.StatisticsNames[statsType.ordinal()]);
        String details = panel.getStatisticsLabel();
        report.writeSubTitle(details);
        // The combined table model reflects the mode just set, so this write must come after
        // setStatisticsType and before the restore.
        report.writeTableModel(panel.m_combinedStatsTableModel);
        panel.setStatisticsType(oldStatsType);
    }

    /**
     * Writes the timeline image
     */
    private void writeTimeline(Report report, Vector events) throws IOException
    {
        report.writeTitle("Timeline");

        if(events.size() == 0)
        {
            report.writeNA();
            return;
        }

        // The timeline is drawn off screen at a fixed 1024 by 150 pixels: a new TimelinePanel is
        // sized to the image, given the events and painted straight into the image's graphics,
        // without being shown in any window.
        BufferedImage image = new BufferedImage(1024, 150, BufferedImage.TYPE_INT_RGB);
        TimelinePanel timeline = new TimelinePanel();
        timeline.setSize(image.getWidth(), image.getHeight());
        timeline.setEvents(events);
        timeline.paint(image.createGraphics());
        report.writeImage(image, "timeline.png");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        chkEvents = new JCheckBox();
        chkTimeline = new JCheckBox();
        chkSelectedFrame = new JCheckBox();
        chkAverageAllFrames = new JCheckBox();
        chkTotalAllFrames = new JCheckBox();

        // Absolute layout: each box is placed by its setBounds call, in two columns at x 20 and x
        // 120.
        setLayout(null);

        chkEvents.setText("Events");
        add(chkEvents);
        chkEvents.setBounds(20, 20, 90, 23);

        chkTimeline.setSelected(true);
        chkTimeline.setText("Timeline");
        add(chkTimeline);
        chkTimeline.setBounds(20, 50, 90, 23);

        chkSelectedFrame.setText("Selected Frame");
        add(chkSelectedFrame);
        chkSelectedFrame.setBounds(120, 20, 130, 23);

        chkAverageAllFrames.setSelected(true);
        chkAverageAllFrames.setText("Average All Frames");
        add(chkAverageAllFrames);
        chkAverageAllFrames.setBounds(120, 50, 140, 23);

        chkTotalAllFrames.setText("Total All Frames");
        add(chkTotalAllFrames);
        chkTotalAllFrames.setBounds(120, 80, 140, 23);
    } // </editor-fold>//GEN-END:initComponents

}
