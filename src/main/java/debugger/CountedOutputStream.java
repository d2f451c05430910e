/*
 * Passes each write straight to the wrapped stream and adds the byte count to m_sent only after
 * the write returns, so a write that throws is not counted.
 */
package debugger;

import java.io.IOException;
import java.io.OutputStream;

public class CountedOutputStream extends OutputStream
{
	OutputStream m_out;
	long m_sent;
	
	CountedOutputStream(OutputStream out)
	{
		m_out = out;
	}
	
	public void write(int b) throws IOException
	{
		m_out.write(b);
		m_sent += 1;
	}

	public void write(byte[] b) throws IOException
	{
		m_out.write(b);
		m_sent += b.length;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		m_out.write(b, off, len);
		m_sent += len;
	}
}
