/*
 * Builds a fixed-size wait dialog, a label over a progress bar, laid out once by initComponents
 * from the constructor and then packed.
 */
package debugger;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A message above a progress bar; MainPanel.showProgressDialog sets both.
 */
class ProgressDialog extends JDialog
{
	JLabel lblMessage;
	JProgressBar progress;

	ProgressDialog(java.awt.Frame parent, boolean modal)
	{
		super(parent, modal);
		initComponents();
	}

	private void initComponents()
	{
		lblMessage = new JLabel(" ");
		progress = new JProgressBar();
		// Only the width is fixed, at 320 pixels, keeping the bar's own preferred height; pack()
		// then sizes the non-resizable dialog around it.
		progress.setPreferredSize(new Dimension(320, progress.getPreferredSize().height));

		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(lblMessage, BorderLayout.NORTH);
		panel.add(progress, BorderLayout.CENTER);

		setTitle("Please wait...");
		setResizable(false);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
	}
}
