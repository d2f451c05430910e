/*
 * Compares several profiler captures as bar charts on a timeline. Every statistic becomes an Event
 * running from 0 to its total, so bar length shows the value. Before a panel's statistics are
 * read, the panel is switched to m_statsType and switched back afterwards, so its own view is left
 * as it was. compare rebuilds the chart from the ticked filter names and the mode box and runs
 * again whenever filters or mode change; setProfilingList must have been called first since
 * compare reads m_profilingList.
 */
package debugger.profiler;

import debugger.AutoColoring;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class ProfilerComparisonPanel extends JPanel implements FilterPanel.ChangeListener, TimelinePanel.SelectionListener {
  Vector<ProfilerPanel>    m_profilingList;
  FilterPanel               m_filterPanel;
  ProfilerPanel.StatisticsType  m_statsType = ProfilerPanel.StatisticsType.AVERAGE_ALL_FRAME;
  TimelinePanel             m_timeline;
  NumberFormat              m_decimalFomat;
  AutoColoring              m_compactColoring = new AutoColoring();

  public ProfilerComparisonPanel() {
    initComponents();

    m_filterPanel = new FilterPanel(this);
    // Asks for 200 pixels of width for the filter side of the split.
    m_filterPanel.setPreferredSize(new Dimension(200, 1));
    jSplitPane1.setLeftComponent(m_filterPanel);

    m_timeline = new TimelinePanel();
    m_timeline.setTicksVisible(true);
    m_timeline.setSelectionListener(this);
    scrollView.setViewportView(m_timeline);
    // Scrolling moves 100 pixels per unit or block step.
    scrollView.getVerticalScrollBar().setUnitIncrement(100);
    scrollView.getVerticalScrollBar().setBlockIncrement(100);

    // Lowering the maximum fraction digits below the minimum also lowers the minimum, so durations
    // show exactly two decimals without grouping, e.g. 12345678 becomes 12345.68ms.
    m_decimalFomat = NumberFormat.getInstance();
    m_decimalFomat.setMinimumFractionDigits(3);
    m_decimalFomat.setMaximumFractionDigits(2);
    m_decimalFomat.setGroupingUsed(false);
  }

  /**
   * Gathers the exclusive label names of every panel, read under m_statsType, to seed the filter
   * list; names already known are skipped by the filter panel, then compare draws the chart.
   */
  public void setProfilingList(Vector<ProfilerPanel> list) {
    m_profilingList = list;
    Vector<String> labels = new Vector<String>();
    for (int i = 0; i < list.size(); i++) {
      // The names of the statistics compare() shows, whatever each panel shows now.
      ProfilerPanel.StatisticsType oldStatsType = list.get(i).getStatisticsType();
      list.get(i).setStatisticsType(m_statsType);
      Vector<ProfilerPanel.CombinedStat> stats = (Vector<ProfilerPanel.CombinedStat>)list.get(i).m_combinedStatsTableModel.getData();
      for (int k = 0; k < stats.size(); k++) {
        labels.add(stats.get(k).m_exclusive.m_name);
      }
      list.get(i).setStatisticsType(oldStatsType);
    }
    m_filterPanel.updateFiltersFromLabels(labels);
    scrollView.validate();
    compare();
  }

  protected void compare() {
    HashSet<String> filters = m_filterPanel.getSelectedFilters();
    Object[] filterList = filters.toArray();

    // Modes follow the combo order: 0 compact exclusive, 1 compact inclusive, 2 expanded.
    ThreadInfos infos[] = null;
    int mode = cmbMode.getSelectedIndex();
    if (mode < 2) {
      infos = new ThreadInfos[m_profilingList.size()];

      // Compact mode gives one row per panel holding its ticked labels; longerInfos tracks the
      // panel with the largest single total so the time scale fits the longest bar.
      ThreadInfos longerInfos = null;
      for (int i = 0; i < infos.length; i++) {
        ProfilerPanel panel = m_profilingList.get(i);
        ProfilerPanel.StatisticsType oldStatsType = panel.getStatisticsType();

        panel.setStatisticsType(m_statsType);

        ThreadInfos info = new ThreadInfos();
        info.m_name = panel.m_name;
        infos[i] = info;
        List<ProfilerPanel.CombinedStat> stats = panel.m_combinedStatsTableModel.getData();
        for (int k = stats.size() - 1; k >= 0; k--) {
          ProfilerPanel.LabelStat stat = (mode == 0) ? stats.get(k).m_exclusive : stats.get(k).m_inclusive;
          if (filters.contains(stat.m_name)) {
            Event statEvent = new Event();
            statEvent.m_begin = 0;
            statEvent.m_end   = (long)stat.m_total;
            statEvent.m_name  = stat.m_name;
            // The call count is truncated to an int for display.
            statEvent.m_desc  = "Call count: <b>" + (int)stat.m_count + "</b>";
            statEvent.m_depth = 0;
            info.m_maximumTime = Math.max(info.m_maximumTime, statEvent.getDuration());
            info.m_events.add(statEvent);
          }
        }

        // Sorts by duration, longest first, so totals 300, 900, 500 end up as 900, 500, 300.
        Event[] sortedEvents = new Event[info.m_events.size()];
        info.m_events.toArray(sortedEvents);
        Arrays.sort(sortedEvents, new Comparator<Event>() {
          public int compare(Event a, Event b) {
            return (int)(b.getDuration() - a.getDuration());
          }
        });
        info.m_events.clear();
        for (int k = 0; k < sortedEvents.length; k++) {
          info.m_events.add(sortedEvents[k]);
        }

        if (longerInfos == null || info.m_maximumTime > longerInfos.m_maximumTime) {
          longerInfos = info;
        }

        panel.setStatisticsType(oldStatsType);
      }

      // The same AutoColoring is reused on every compact redraw, whereas expanded mode makes a new
      // one each time.
      m_timeline.setAutoColoring(m_compactColoring);
      m_timeline.revalidate();
      m_timeline.setThreadData(infos);
      // Skipped only when the list of panels is empty.
      if (longerInfos != null) {
        m_timeline.initTimes(longerInfos.m_events);
        m_timeline.autoScale();
      }
    } else {
      AutoColoring autoColoring = new AutoColoring();
      // Expanded mode gives one row per ticked label, in the hash set's order, with one depth
      // level per panel, so m_maxDepth is the panel count minus one.
      infos = new ThreadInfos[filters.size()];
      Hashtable<String, Integer> labelToIndex = new Hashtable<String, Integer>();
      for (int i = 0; i < infos.length; i++) {
        infos[i] = new ThreadInfos();
        infos[i].m_name = filterList[i].toString();
        infos[i].m_maxDepth = m_profilingList.size() - 1;
        labelToIndex.put(infos[i].m_name, i);
      }
      for (int i = 0; i < m_profilingList.size(); i++) {
        ProfilerPanel panel = m_profilingList.get(i);
        ProfilerPanel.StatisticsType oldStatsType = panel.getStatisticsType();

        panel.setStatisticsType(m_statsType);
        List<ProfilerPanel.CombinedStat> stats = panel.m_combinedStatsTableModel.getData();
        for (int k = 0; k < stats.size(); k++) {
          ProfilerPanel.LabelStat inclusiveStat = stats.get(k).m_inclusive;
          ProfilerPanel.LabelStat exclusiveStat = stats.get(k).m_exclusive;
          // Labels are matched by their inclusive name; statistics whose name is not ticked are
          // skipped.
          Integer labelIndex = labelToIndex.get(inclusiveStat.m_name);
          if (labelIndex != null) {
            // Each panel adds an inclusive and an exclusive bar at depth i, both showing the
            // exclusive call count.
            Event inclusiveEvent = new Event();
            inclusiveEvent.m_begin = 0;
            inclusiveEvent.m_end   = (long)inclusiveStat.m_total;
            inclusiveEvent.m_name  = panel.m_name + " (Inclusive)";
            inclusiveEvent.m_desc  = "Call count: <b>" + (int)exclusiveStat.m_count + "</b>";
            inclusiveEvent.m_depth = i;
            infos[labelIndex].m_events.add(inclusiveEvent);

            Event exclusiveEvent = new Event();
            exclusiveEvent.m_begin = 0;
            exclusiveEvent.m_end   = (long)exclusiveStat.m_total;
            exclusiveEvent.m_name  = panel.m_name + " (Exclusive)";
            exclusiveEvent.m_desc  = inclusiveEvent.m_desc;
            exclusiveEvent.m_depth = i;
            infos[labelIndex].m_events.add(exclusiveEvent);

            // Registers the exclusive and inclusive names as a pair with this mode's AutoColoring.
            autoColoring.deriveGradient(exclusiveEvent.m_name, inclusiveEvent.m_name);
          }
        }

        panel.setStatisticsType(oldStatsType);
      }
      // Rows are then ordered by m_maximumTime as left by updateLimits, largest first.
      for (int i = 0; i < infos.length; i++) {
        infos[i].updateLimits();
      }
      Arrays.sort(infos, new Comparator<ThreadInfos>() {
        public int compare(ThreadInfos a, ThreadInfos b) {
          return (int)(b.m_maximumTime - a.m_maximumTime);
        }
      });

      m_timeline.setAutoColoring(autoColoring);
      m_timeline.revalidate();
      m_timeline.setThreadData(infos);
    }
  }

  public void onFilterChanged() {
    compare();
  }

  public void mouseEventSelection(Event event) {
  }

  public String getEventDescription(Event event) {
    String desc = "<html>Name: <b>" + event.m_name + "</b><br>";
    // Divides the duration by 1000 for the ms figure; with the format above, 2500 shows as 2.50ms.
    desc += "Duration: <b>" + m_decimalFomat.format(event.getDuration() / 1000.0f) + "ms</b><br>";
    desc += event.m_desc + "<br>";
    return desc;
  }

  public void selectionRangeChanged(long min, long max) {
  }

  private void initComponents() {
    jSplitPane1 = new JSplitPane();
    scrollView = new JScrollPane();
    jPanel1 = new JPanel();
    jLabel1 = new JLabel();
    cmbMode = new JComboBox();

    setLayout(new BorderLayout());

    jSplitPane1.setRightComponent(scrollView);

    add(jSplitPane1, BorderLayout.CENTER);

    jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

    jLabel1.setText("Mode:");
    jPanel1.add(jLabel1);

    cmbMode.setModel(new DefaultComboBoxModel(new String[] { "Compact (Exclusive)", "Compact (Inclusive)", "Expanded" }));
    // Inclusive compact is the default; it is set before the listener is added, so no compare runs
    // before a profiling list exists.
    cmbMode.setSelectedIndex(1);
    cmbMode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cmbModeActionPerformed(evt);
      }
    });
    jPanel1.add(cmbMode);

    add(jPanel1, BorderLayout.PAGE_START);
  }

  private void cmbModeActionPerformed(ActionEvent evt) {
    compare();
  }

  private JComboBox cmbMode;
  private JLabel jLabel1;
  private JPanel jPanel1;
  private JSplitPane jSplitPane1;
  private JScrollPane scrollView;
}
