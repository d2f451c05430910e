/*
 * Shows a small non-modal status window while a background thread tries each Connector in order;
 * the first one that returns a socket opens a MainPanel on the Swing event thread. If none
 * connects, an error box is shown instead. A 250 ms Swing timer copies m_status, which the connect
 * thread writes, into the label. Cancel, or closing the window, exits the whole program.
 */
package debugger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.Timer;

public class ConnectionDialog extends javax.swing.JDialog implements ActionListener {

	Timer m_timer;
	/**
	 * Written by the ConnectTask thread and read on the event thread by the timer.
	 */
	String m_status = "";

	/** Creates new form ConnectionDialog */
	public ConnectionDialog(Vector connectors) {
		super((java.awt.Frame) null, false);
		initComponents();
		setSize(350, 100);
		setLocationRelativeTo(null);
		new Thread(new ConnectTask(connectors)).start();
		m_timer = new Timer(250, this);
		m_timer.start();
		// Shows the initial status at once instead of after the first 250 ms tick.
		actionPerformed(null);
	}

	public void actionPerformed(ActionEvent e) {
		lblStatus.setText(m_status);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		lblStatus = new javax.swing.JLabel();
		btnCancel = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("GLF Debugger");
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		// A null layout is used, so each component is placed by the setBounds calls below.
		getContentPane().setLayout(null);

		lblStatus.setText(" ");
		getContentPane().add(lblStatus);
		lblStatus.setBounds(10, 10, 250, 20);

		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		getContentPane().add(btnCancel);
		btnCancel.setBounds(260, 10, 73, 23);

		pack();
	}

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt)
	{
		System.exit(0);
	}

	/** Exits the application */
	private void formWindowClosing(java.awt.event.WindowEvent evt)
	{
		System.exit(0);
	}

	// Variables declaration
	private javax.swing.JButton btnCancel;
	private javax.swing.JLabel lblStatus;
	// End of variables declaration

	class ConnectUI implements Runnable {

		Connector m_connector;
		Socket m_socket;

		ConnectUI(Connector connector, Socket socket) {
			m_connector = connector;
			m_socket = socket;
		}

		public void run() {
			try {
				if (m_connector == null || m_socket == null) {
					JOptionPane.showMessageDialog(null, "Can't connect to host.", "Connection Error",
							JOptionPane.ERROR_MESSAGE);
				} else {
					MainPanel mainPanel = new MainPanel(m_connector, m_socket, true);
					mainPanel.setVisible(true);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// no window for the connection: it is closed, and the failure shown as above
				try {
					m_socket.close();
				} catch (IOException closeError) {
				}
				JOptionPane.showMessageDialog(null, "Can't connect to host: " + e.getMessage(), "Connection Error",
						JOptionPane.ERROR_MESSAGE);
			}
			// The timer is stopped and the dialog disposed whatever the outcome.
			m_timer.stop();
			dispose();
		}
	}

	class ConnectTask implements Runnable {

		Vector m_connectors;

		ConnectTask(Vector connectors) {
			m_connectors = connectors;
		}

		public void run() {
			for (int i = 0; i < m_connectors.size(); i++) {
				try {
					Connector connector = (Connector) m_connectors.get(i);
					m_status = "Connecting to " + connector.m_host + ":" + connector.m_port + "...";
					System.out.println(m_status);
					Socket socket = connector.connect();
					// A null socket, or an IOException from connect, moves the loop on to the next
					// connector.
					if (socket == null)
						continue;
					javax.swing.SwingUtilities.invokeLater(new ConnectUI(connector, socket));
					// Returns after the first success, so no further connectors are tried and the
					// failure box below is not posted.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached when every connector failed or the list is empty.
			javax.swing.SwingUtilities.invokeLater(new ConnectUI(null, null));
		}
	}
}
