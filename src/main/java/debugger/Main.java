/*
 * Entry point of the debugger GUI: it reads command-line options, then opens exactly one starting
 * window. -connect takes precedence over -loadstate, which takes precedence over -loadprof; with
 * none of them the device finder frame is shown. Each option reads its value from the argument or
 * arguments after it, and -interface is applied at once, while the loop is still scanning.
 */
package debugger;

import debugger.profiler.ProfilerManagerPanel;
import debugger.profiler.ProfilerPanel;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class Main
{
	public static void main(String args[]) throws Exception
	{
		System.out.println("JVM:" + System.getProperty("java.version"));

		// If the native look and feel cannot be applied, the error is only printed and the default
		// Swing look stays.
		try
		{
		    String lf = UIManager.getSystemLookAndFeelClassName();
		    UIManager.setLookAndFeel(lf);
		}
		catch (Exception e)
		{
			System.out.println("Error setting native LAF: " + e);
		}
		

		String proxyAddress = null;
		String host = null;
		int portMin = 0;
		int portMax = 0;
		String loadStateFile = null;
		String loadProfFile = null;
		// Options match case-insensitively, and if an option repeats, its last occurrence wins.
		for (int i=0; i<args.length; i++)
		{
			if (args[i].equalsIgnoreCase("-interface"))
			{
				DeviceFinder.selectNetworkInterface(args[i+1]);
			}
			if (args[i].equalsIgnoreCase("-proxy"))
			{
				proxyAddress = args[i+1];
			}
			if (args[i].equalsIgnoreCase("-connect"))
			{
				host = args[i+1];
				String portRange = args[i+2];
				// A range such as 5000-5003 splits at the first dash into 5000 and 5003, and a
				// single number sets both ends; a dash at index 0 is not a separator, so it is
				// parsed as part of one number.
				if (portRange.indexOf('-') > 0)
				{
					portMin = Integer.parseInt(portRange.substring(0, portRange.indexOf('-')));
					portMax = Integer.parseInt(portRange.substring(portRange.indexOf('-') + 1));
				}
				else
				{
					portMin = portMax = Integer.parseInt(portRange);
				}
			}
			if (args[i].equalsIgnoreCase("-loadstate"))
			{
				loadStateFile = args[i+1];
			}
			if (args[i].equalsIgnoreCase("-loadprof"))
			{
				loadProfFile = args[i+1];
			}
			
		}
		
		if (host != null)
		{
			Vector<Connector> connectors = new Vector<Connector>();
			// One connector is created per port, so 5000-5003 offers four candidate connections to
			// the dialog, and a minimum above the maximum offers none.
			for (int port=portMin; port<=portMax; port++)
				connectors.add(new Connector(new DeviceInfos(host, port), host, port, proxyAddress));
			ConnectionDialog connectionDlg = new ConnectionDialog(connectors);
			connectionDlg.setVisible(true);
		}
		else
		if (loadStateFile != null)
		{
			MainPanel mainPanel = new MainPanel(null);
			mainPanel.loadState(loadStateFile);
			mainPanel.setVisible(true);
		}
		else
		{
			if (loadProfFile != null)
			{
				// show the profiler panel standalone
				JFrame frame = new JFrame();
				frame.setSize(1024, 768);
				frame.setTitle(loadProfFile);
				ProfilerPanel profilerPanel = ProfilerManagerPanel.loadProfilerPanel(loadProfFile);
				frame.getContentPane().add(profilerPanel);
				frame.setVisible(true);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				profilerPanel.validate();
				profilerPanel.updateSize();
			}
			else
			{
				DeviceFinderFrame df = new DeviceFinderFrame();
				df.show();
			}
		}
		
	} 
}
