/*
 * Shows a vector attribute as one labelled text field per component, with the labels given by a
 * subclass through init. The value is kept in m_att.m_value as a single comma-separated string.
 * Pressing Enter or leaving a field joins the fields back into that string and notifies the
 * attribute panel, and updateValue splits it again.
 */
package debugger.tweaker;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 *	Tweaker for rendering a vector variable.
 */

public class VectorTweaker extends DefaultTweaker implements ActionListener, FocusListener
{
	JTextField[] m_values;

	void init(String[] dims)
	{
		m_values = new JTextField[dims.length];
		for (int i=0; i<m_values.length; i++) {
			m_values[i] = new JTextField();
			m_values[i].setPreferredSize(new Dimension(70, 20));
			m_values[i].addActionListener(this);
			m_values[i].addFocusListener(this);
			m_values[i].setEditable(isEditable());
			add(new JLabel(dims[i]));
			add(m_values[i]);
		}
	}

	public void actionPerformed(ActionEvent evt)
	{
		// For fields "1", "2.5" and "0" the joined value is "1, 2.5, 0".
		String value = "";
		for (int i=0; i<m_values.length; i++) {
			value += m_values[i].getText();
			if (i < m_values.length-1)
				value += ", ";
		}
		m_att.m_value = value;
		m_attPanel.notifyValueChanged(this);
	}

	public void focusGained(FocusEvent e)
	{
		super.focusGained(e);
	}
	
	public void focusLost(FocusEvent e)
	{
		// Commits on every focus loss, even if nothing changed, so each focus change sends the
		// value again.
		actionPerformed(null);
	} 

	public void updateValue()
	{
		// Needs at least as many comma-separated tokens as fields; extra tokens are ignored, and
		// each token is trimmed, so "1, 2.5, 0" fills "1", "2.5" and "0".
		StringTokenizer st = new StringTokenizer(m_att.m_value, ",");
		for (int i=0; i<m_values.length; i++) {
			m_values[i].setText(st.nextToken().trim());
		}
	}
}
