package debugger.console;

import debugger.DataInputStreamLE;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/*!
    Module component for debugging logs output to the command line.
 */
public class ConsolePanel extends Module
{
    /*
        Message types
     */
    enum MessageType
    {
        /**
         * The constant's ordinal is the packet id, so the order of constants must match the
         * sender.
         */
        LOGS
    }

    /*
        Command line console instances.
     */
    Hashtable m_consoles = new Hashtable();
    /**
     * Receives every log, each prefixed with its console ID.
     */
    JTextPane m_consoleAll;

    /*
        Buffering variables
     */
    int m_bufferSize = 500;
    /**
     * Holds one run of text for a single console and color. m_bufferedLogsAll holds the same run
     * with prefixes.
     */
    StringBuffer m_bufferedLogs = new StringBuffer();
    StringBuffer m_bufferedLogsAll = new StringBuffer();
    String m_currentConsoleID = null;
    Color m_currentColor = Color.BLACK;

    /**
     * Creates new form ConsolePanel
     */
    public ConsolePanel( MainPanel mainPanel )
    {
        super( mainPanel, "CONSOLE", "Console", "/console.png" );

        initComponents();
        txtBufferSize.setText( "" + m_bufferSize );
        // Parses the field back so the field and m_bufferSize agree.
        updateBufferSize();

        // Created first, so it is the first tab.
        m_consoleAll = addConsole( "<all>" );
    }

    @Override
    public void parse( Packet packet, DataInputStreamLE in ) throws IOException
    {
        // Parse messages from the remote connection
        switch ( MessageType.values()[packet.m_id] )
        {
            case LOGS:
            {
                // Count prefix. A count of zero or less skips the loop, but the flush still runs.
                int count = in.readIntLE();
                for ( int i = 0; i < count; i++ )
                {
                    // Each record is laid out as: text, console ID, ARGB int, then a 64-bit
                    // timestamp.
                    String str = in.readString();
                    String consoleID = in.readString();
                    // Color(int) ignores the alpha byte.
                    int argb = in.readIntLE();
                    long timeStamp = in.readLongLE();

                    // Timestamp of 0 requests clearing the console
                    if ( timeStamp == 0 )
                    {
                        // Pending text is flushed first, so earlier records land before the clear
                        // rather than being lost or shown after it.
                        flushBuffered();

                        // Clear this console
                        clear(consoleID);
                    }
                    else
                    {
                        // Append this log text to the buffer
                        bufferedLog( str, consoleID, new Color( argb ), timeStamp );
                    }
                }

                // Flush the buffered logs
                flushBuffered();
            }
            break;


        }
    }

    /*
        Log a string to a named console on the command line
     */
    public void log( String text, String consoleID, Color color )
    {
        bufferedLog( text, consoleID, color, 0 );
        flushBuffered();
    }

    /*
        Logs text to the command line without committing - logs are bufferred in batches to improve console log performance
     */
    public void bufferedLog( String text, String consoleID, Color color, long timeStamp )
    {
        // A change of console or RGB value ends the current run, because one run is written in one
        // style.
        if ( !consoleID.equals( m_currentConsoleID ) || ( color.getRGB() != m_currentColor.getRGB() ) )
        {
            flushBuffered();
        }

        m_bufferedLogs.append( text );
        m_bufferedLogsAll.append( "[" + consoleID + "] " + text );

        m_currentConsoleID = consoleID;
        m_currentColor = color;
    }

    /*
        Commit the buffered text to the command line console
     */
    public void flushBuffered()
    {
        // An empty buffer writes nothing, but the state below is still reset.
        if ( m_bufferedLogs.length() > 0 )
        {
            JTextPane console = (JTextPane)m_consoles.get( m_currentConsoleID );
            if ( console == null )
            {
                // Consoles are created on the first text sent to a new ID.
                console = addConsole( m_currentConsoleID );
            }

            // Output the logs in the specified color
            log( console, m_bufferedLogs.toString(), m_currentColor );
            log( m_consoleAll, m_bufferedLogsAll.toString(), m_currentColor );
        }

        m_bufferedLogs.setLength( 0 );
        m_bufferedLogsAll.setLength( 0 );

        // Clearing the run owner makes the next bufferedLog start a fresh run.
        m_currentConsoleID = null;
        m_currentColor = Color.BLACK;
    }

    /*
        Add a new console tab
     */
    private JTextPane addConsole( String consoleID )
    {
        JTextPane console = new JTextPane();
        console.setEditable( false );
        m_consoles.put( consoleID, console );

        try
        {
            Font font = new Font( "Courier New", Font.PLAIN, 12 );
            console.setFont( font );
        }
        catch( Exception e )
        {

        }

        JScrollPane scroll = new JScrollPane( console );
        tabs.add( scroll, consoleID );
        return console;
    }

    /*
        Log text onto a given console
     */
    private void log( JTextPane console, String text, Color color )
    {
        try
        {
            Document doc = console.getDocument();
            // A new unnamed style is added on each call to carry the color.
            Style style = console.addStyle( null, null );
            StyleConstants.setForeground( style, color );

            // The limit is m_bufferSize * 1000 characters, with the front trimmed by the new
            // text's length, at most the whole console. Example: a 500 limit allows 500000
            // characters, so 499900 existing plus 200 new removes the first 200. Any failure is
            // printed and the text is not inserted.
            if ( ( doc.getLength() + text.length() ) > m_bufferSize * 1000 )
            {
                doc.remove( 0, Math.min( text.length(), doc.getLength() ) );
            }

            doc.insertString( doc.getLength(), text, style );
            // Moving the caret to the end keeps the newest text in view.
            console.setCaretPosition( doc.getLength() );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /*
        Clear the console matching the consoleID
     */
    private void clear( String consoleID )
    {
        JTextPane console = (JTextPane)m_consoles.get( consoleID );
        if ( console != null )
        {
            console.setText( "" );
        }
    }

    private void updateBufferSize()
    {
        try
        {
            m_bufferSize = Integer.parseInt( txtBufferSize.getText() );
        }
        catch( Exception e )
        {
            // Non-numeric input falls back to 100000, and the field is rewritten to show the value
            // in effect.
            m_bufferSize = 100000;
        }

        txtBufferSize.setText( "" + m_bufferSize );
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings( "unchecked" )
    private void initComponents()
    {

        jPanel1 = new JPanel();
        btnClearAll = new JButton();
        jLabel1 = new JLabel();
        txtBufferSize = new JTextField();
        tabs = new JTabbedPane();

        setLayout( new BorderLayout() );

        jPanel1.setLayout( new FlowLayout( FlowLayout.LEFT ) );

        btnClearAll.setText( "Clear All" );
        btnClearAll.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                btnClearAllActionPerformed( evt );
            }
        } );
        jPanel1.add( btnClearAll );

        jLabel1.setText( "Buffer Size (KB):" );
        jPanel1.add( jLabel1 );

        txtBufferSize.setPreferredSize( new Dimension( 50, 20 ) );
        txtBufferSize.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                txtBufferSizeActionPerformed( evt );
            }
        } );
        jPanel1.add( txtBufferSize );

        add( jPanel1, BorderLayout.PAGE_START );
        add( tabs, BorderLayout.CENTER );
    }

    private void txtBufferSizeActionPerformed(ActionEvent evt) {
        // A text field fires its action on Enter.
        updateBufferSize();
    }

    private void btnClearAllActionPerformed(ActionEvent evt) {
        // Clear all consoles
        Enumeration e = m_consoles.elements();
        while( e.hasMoreElements() )
        {
            JTextPane console = (JTextPane)e.nextElement();
            // Includes the "<all>" console, which is stored in m_consoles too.
            console.setText( "" );
        }
    }

    private JButton btnClearAll;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JTabbedPane tabs;
    private JTextField txtBufferSize;
}
