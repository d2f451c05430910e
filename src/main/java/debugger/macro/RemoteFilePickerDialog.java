package debugger.macro;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick one of the macro names the device has. OK or a double-click on a name picks
 * it; Cancel or closing the window picks nothing.
 */
public class RemoteFilePickerDialog extends JDialog {
  JList m_list;
  JButton m_ok;
  String m_filename;

  public RemoteFilePickerDialog(java.awt.Frame parent, boolean modal, Vector names) {
    super(parent, "Remote Macros", modal);

    m_list = new JList(new Vector(names));
    m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2 && m_list.locationToIndex(evt.getPoint()) >= 0) {
          choose();
        }
      }
    });
    if (names.size() > 0) {
      m_list.setSelectedIndex(0);
    }

    m_ok = new JButton("OK");
    // Nothing to pick in an empty list.
    m_ok.setEnabled(names.size() > 0);
    m_ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        choose();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(m_ok);
    buttons.add(cancel);

    JScrollPane scroll = new JScrollPane(m_list);
    scroll.setPreferredSize(new Dimension(300, 200));
    getContentPane().add(scroll, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.PAGE_END);
    getRootPane().setDefaultButton(m_ok);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(parent);
  }

  void choose() {
    if (m_list.getSelectedValue() != null) {
      m_filename = m_list.getSelectedValue().toString();
      dispose();
    }
  }

  /**
   * The picked name, or null when the dialog was cancelled.
   */
  public String getFilename() {
    return m_filename;
  }
}
