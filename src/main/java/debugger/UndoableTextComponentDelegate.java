/*
 * Gives one text component copy, cut, paste, undo and redo on Control key combinations. The
 * constructor registers the delegate as the document's undoable edit listener, so every edit is
 * recorded in the UndoManager, and as the component's key listener. keyPressed moves selected text
 * to the system clipboard through the inner StringSelection, pastes through the component, and
 * steps the UndoManager back or forward, beeping when there is nothing to step to. reset clears
 * the recorded history.
 */
package debugger;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/*!
    Delegate object to provide copy/paste, undo/redo functionality for a text component
 */
public class UndoableTextComponentDelegate implements ClipboardOwner, UndoableEditListener, KeyListener
{
    /**
     * Holds the edits reported by the document, in order; Ctrl+Z and Ctrl+Y move through them, and
     * a new edit after an undo drops the undone ones.
     */
    private UndoManager m_undoManager = new UndoManager();
    private JTextComponent m_textComponent;
    private Clipboard m_clipboard;

    public UndoableTextComponentDelegate(JTextComponent textComponnent)
    {
        m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        m_textComponent = textComponnent;
        // Registers on the document held at this moment, so edits to a document set on the
        // component later are not recorded.
        m_textComponent.getDocument().addUndoableEditListener(this);
        m_textComponent.addKeyListener(this);
    }

    public void reset()
    {
        // Afterwards Ctrl+Z and Ctrl+Y beep until a new edit is recorded, because the manager
        // throws and keyPressed catches it.
        m_undoManager.discardAllEdits();
    }

    @Override
    public void undoableEditHappened(UndoableEditEvent e)
    {
        // UndoManager keeps a bounded number of edits, 100 by default, and drops the oldest once
        // that limit is passed.
        m_undoManager.addEdit(e.getEdit());
    }

    /**
     * Offers the text as a String and as an InputStream in the plain text flavor's charset. STRING
     * and PLAIN_TEXT are indexes into flavors, so the array order must match them.
     */
    class StringSelection implements Transferable, ClipboardOwner
    {
        static final int STRING = 0;
        static final int PLAIN_TEXT = 1;
        DataFlavor[] flavors =
        { DataFlavor.stringFlavor, DataFlavor.plainTextFlavor };
        private String data;


        public StringSelection( String data )
        {
            this.data = data;
        }


        public synchronized DataFlavor[] getTransferDataFlavors()
        {
            return flavors;
        }


        @Override
        public boolean isDataFlavorSupported( DataFlavor flavor )
        {
            // Only these two flavors are accepted, matched with DataFlavor.equals.
            return flavor.equals( flavors[STRING] ) || flavor.equals( flavors[PLAIN_TEXT] );
        }


        public synchronized Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
        {
            if ( flavor.equals( flavors[STRING] ) )
            {
                return data;
            }
            else if ( flavor.equals( flavors[PLAIN_TEXT] ) )
            {
                // Each request gets a new stream, so every consumer reads from the start of the
                // text.
                return new ByteArrayInputStream( data.getBytes( flavor.getParameter( "charset" ) ) );
            }
            else
            {
                // Any other flavor is refused, as the Transferable contract requires.
                throw new UnsupportedFlavorException( flavor );
            }
        }


        @Override
        public void lostOwnership( Clipboard clipboard, Transferable contents )
        {
        }
    }


    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }

    @Override
    public void keyPressed( KeyEvent e )
    {
        try
        {
            // Keys pressed without Control are left alone, so ordinary typing reaches the
            // component.
            if ( e.isControlDown() )
            {
                switch ( e.getKeyCode() )
                {
                    // Control+C = copy selection to clipboard
                    case KeyEvent.VK_C:
                    {
                        // With no selection the clipboard keeps what it holds.
                        String text = m_textComponent.getSelectedText();
                        StringSelection contents = new StringSelection( text );
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        if ( text != null )
                            clipboard.setContents( contents, this );
                        // Consuming the event stops the component's own key binding for the same
                        // stroke from also acting, even when there was no selection to copy.
                        e.consume();
                    }
                    break;

                    // Control+V = paste the clipboard
                    case KeyEvent.VK_V:
                        // paste inserts the clipboard text in place of any selection; that
                        // insertion is a document edit, so Ctrl+Z can undo it.
                        m_textComponent.paste();
                        e.consume();
                    break;

                    // Control+X = cut the selection from the text box
                    case KeyEvent.VK_X:
                    {
                        String text = m_textComponent.getSelectedText();
                        StringSelection contents = new StringSelection( text );
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        if ( text != null )
                            clipboard.setContents( contents, this );
                        e.consume();
                        // The selection is removed only after the clipboard holds it; the removal
                        // is recorded as an edit, so Ctrl+Z brings it back.
                        m_textComponent.replaceSelection( "" );
                    }
                    break;

                    // Control+Y = redo
                    case KeyEvent.VK_Y:
                    {
                        // Throws CannotRedoException when no undone edit remains, and the catch
                        // below turns that into a beep.
                        m_undoManager.redo();
                    }
                    break;

                    // Control+Z = undo
                    case KeyEvent.VK_Z:
                    {
                        m_undoManager.undo();
                    }
                    break;
                }
            }
        }
        catch( CannotUndoException | CannotRedoException cue )
        {
            // The beep is the only response; the text and the edit history stay as they were.
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
    }
}
