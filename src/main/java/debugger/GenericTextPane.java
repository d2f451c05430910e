package debugger;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Text pane of the string editor: copy/paste and undo/redo through UndoableTextComponentDelegate,
 * colouring through a SyntaxColorParser, and optional line numbers in the left inset.
 */
public class GenericTextPane extends JTextPane implements DocumentListener
{
    private UndoableTextComponentDelegate m_undoDelegate;
    private SyntaxColorParser m_syntaxColorParser;
    private LineInsetPainter m_lineInsetPainter;
    private boolean m_showLineNumber;
    private boolean m_colorsPending;
    /**
     * The look and feel's margin, kept so the line number column can be taken off again.
     */
    private Insets m_textMargin;

    public GenericTextPane()
    {
        m_textMargin = getMargin();
        m_undoDelegate = new UndoableTextComponentDelegate(this);
        getDocument().addDocumentListener(this);
    }

    /**
     * Drops the undo history, so the text just set cannot be undone.
     */
    public void resetUndo()
    {
        m_undoDelegate.reset();
    }

    /**
     * Colours the text now and after each edit; null leaves it uncoloured.
     */
    public void setSyntaxColorParser(SyntaxColorParser parser)
    {
        m_syntaxColorParser = parser;
        updateColors();
    }

    public void setLineInsetPainter(LineInsetPainter painter)
    {
        m_lineInsetPainter = painter;
    }

    /**
     * Widens the left inset to hold five digits and draws each line's number there.
     */
    public void showLineNumber(boolean show)
    {
        m_showLineNumber = show;
        int numberWidth = show ? getFontMetrics(getFont()).stringWidth("00000") + 8 : 0;
        setMargin(new Insets(m_textMargin.top, m_textMargin.left + numberWidth, m_textMargin.bottom, m_textMargin.right));
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (m_showLineNumber)
        {
            int width = getInsets().left - m_textMargin.left;
            Rectangle clip = g.getClipBounds();
            g.setColor(new Color(235, 235, 235));
            g.fillRect(0, clip.y, width, clip.height);
            g.setColor(Color.GRAY);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();

            // Only the lines inside the clip are drawn; a wrapped line is numbered on its first row.
            Element root = getDocument().getDefaultRootElement();
            int first = root.getElementIndex(viewToModel2D(new Point(0, clip.y)));
            int last = root.getElementIndex(viewToModel2D(new Point(0, clip.y + clip.height)));
            for (int i = first; i <= last; i++)
            {
                try
                {
                    Rectangle r = modelToView2D(root.getElement(i).getStartOffset()).getBounds();
                    String number = Integer.toString(i + 1);
                    g.drawString(number, width - 4 - fm.stringWidth(number), r.y + fm.getAscent());
                }
                catch (BadLocationException e)
                {
                }
            }
        }
    }

    /**
     * Clears every colour, then gives each span the parser matched its colour. The attribute
     * changes are kept out of the undo history.
     */
    void updateColors()
    {
        m_colorsPending = false;
        StyledDocument doc = getStyledDocument();
        doc.removeUndoableEditListener(m_undoDelegate);
        try
        {
            doc.setCharacterAttributes(0, doc.getLength(), SimpleAttributeSet.EMPTY, true);
            if (m_syntaxColorParser != null)
            {
                SyntaxColorParser.TextFormat[] formats = m_syntaxColorParser.parse(doc.getText(0, doc.getLength()));
                int i = 0;
                while (i < formats.length)
                {
                    SyntaxColorParser.TextFormat format = formats[i];
                    int end = i + 1;
                    while (end < formats.length && formats[end] == format)
                        end++;
                    if (format != null)
                    {
                        SimpleAttributeSet color = new SimpleAttributeSet();
                        StyleConstants.setForeground(color, format.m_color);
                        doc.setCharacterAttributes(i, end - i, color, false);
                    }
                    i = end;
                }
            }
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
        }
        finally
        {
            doc.addUndoableEditListener(m_undoDelegate);
        }
    }

    /**
     * The document cannot be changed while it notifies, so the colouring runs once afterwards for
     * any number of edits in between.
     */
    private void colorsChanged()
    {
        if (m_syntaxColorParser != null && !m_colorsPending)
        {
            m_colorsPending = true;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateColors();
                }
            });
        }
    }

    public void insertUpdate(DocumentEvent e)
    {
        colorsChanged();
    }

    public void removeUpdate(DocumentEvent e)
    {
        colorsChanged();
    }

    public void changedUpdate(DocumentEvent e)
    {
    }
}
