package debugger.memoryProfiler;

import debugger.MainPanel;
import debugger.Report;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Options panel selecting which memory sections are written to a report.
 */
public class MemoryReport extends JPanel
{
	public MemoryReport()
	{
		initComponents();
	}

	
	/**
	 *  Restores the check box states from the main panel's properties.
	 *
	 * @param mainPanel  the panel holding the stored properties
	 */
	void loadProperties( MainPanel mainPanel )
	{
		// A missing key reads as false, so every section starts unchecked until properties have
		// been saved.
		chkMemoryHierarchical.setSelected( mainPanel.getProperty("memReport.hierarchical",false) );
		chkMemoryExclusive.setSelected( mainPanel.getProperty("memReport.exclusive",false) );
		chkMemoryInclusive.setSelected( mainPanel.getProperty("memReport.inclusive",false) );
		chkMemoryPieChart.setSelected( mainPanel.getProperty("memReport.chart",false) );
	}

	
	/**
	 *  Stores the check box states into the given properties.
	 *
	 * @param props  the properties to write to
	 */
	void saveProperties( Properties props )
	{
		// Values are stored as "true" or "false" strings. The keys must stay identical to those
		// read in loadProperties.
		props.setProperty("memReport.hierarchical", ""+chkMemoryHierarchical.isSelected() );
		props.setProperty("memReport.exclusive", ""+chkMemoryExclusive.isSelected() );
		props.setProperty("memReport.inclusive", ""+chkMemoryInclusive.isSelected() );
		props.setProperty("memReport.chart", ""+chkMemoryPieChart.isSelected() );
	}

	
	/**
	 *  Writes the selected memory sections to the report.
	 *
	 * @param report             the report to write to
	 * @param panel              the memory profiler panel providing the data
	 * @exception IOException    if writing the report fails
	 */
	void generate(Report report, MemoryProfilerPanel panel) throws IOException
	{
		// With no section selected the method returns before the title, so the report gets no
		// empty "Memory Monitor" section.
		if( chkMemoryPieChart.isSelected() == false
				&&  chkMemoryHierarchical.isSelected() == false
				&&  chkMemoryInclusive.isSelected() == false
				&&  chkMemoryExclusive.isSelected() == false )
		{
			return;
		}
				
		report.writeTitle( "Memory Monitor" );
	
		if( chkMemoryPieChart.isSelected() )
		{
			int width = 350;
			// The chart's height is derived from the fixed 350 pixel width, so the image is sized
			// to fit the chart at that width.
			int height = panel.m_monitorPanel.m_chart.getRequiredHeight( width );
			BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
			panel.m_monitorPanel.m_chart.paint( image.createGraphics(), image.getWidth(), image.getHeight() );
			report.writeSubTitle("Pie Chart");
			report.writeImage(image, "memoryPieChart.png");
		}
		
		// Sections always appear in this order: pie chart, hierarchical, inclusive, exclusive.
		// This is independent of how the check boxes are laid out.
		if( chkMemoryHierarchical.isSelected() )
		{
			report.writeSubTitle("Hierarchical");
			report.writeTableModel(panel.m_monitorPanel.getContextTableModel(MemorySnapshotPanel.ContextViewType.HIERARCHICAL));
		}

		if( chkMemoryInclusive.isSelected() )
		{
			report.writeSubTitle("Inclusive");
			report.writeTableModel(panel.m_monitorPanel.getContextTableModel(MemorySnapshotPanel.ContextViewType.INCLUSIVE));
		}

		if( chkMemoryExclusive.isSelected() )
		{
			report.writeSubTitle("Exclusive (Self)");
			report.writeTableModel(panel.m_monitorPanel.getContextTableModel(MemorySnapshotPanel.ContextViewType.EXCLUSIVE));
		}
	}


	/** This method is called from within the constructor to
	  *  initialize the form.
	  */
  	private void initComponents()
  	{
  		chkMemoryExclusive = new JCheckBox();
  		chkMemoryInclusive = new JCheckBox();
  		chkMemoryHierarchical = new JCheckBox();
  		chkMemoryPieChart = new JCheckBox();

  		// Absolute layout: each box needs explicit bounds. Hierarchical, Inclusive and Exclusive
  		// are stacked at x 20 (y 20, 50, 80), with Pie Chart beside Hierarchical.
  		setLayout(null);

  		chkMemoryExclusive.setText("Exclusive");
  		add(chkMemoryExclusive);
  		chkMemoryExclusive.setBounds(20, 80, 130, 23);

  		chkMemoryInclusive.setText("Inclusive");
  		add(chkMemoryInclusive);
  		chkMemoryInclusive.setBounds(20, 50, 100, 23);

  		chkMemoryHierarchical.setText("Hierarchical");
  		add(chkMemoryHierarchical);
  		chkMemoryHierarchical.setBounds(20, 20, 100, 23);

  		chkMemoryPieChart.setText("Pie Chart");
  		add(chkMemoryPieChart);
  		chkMemoryPieChart.setBounds(120, 20, 150, 23);
  	}


  	private JCheckBox chkMemoryExclusive;
  	private JCheckBox chkMemoryInclusive;
  	private JCheckBox chkMemoryHierarchical;
  	private JCheckBox chkMemoryPieChart;

}
