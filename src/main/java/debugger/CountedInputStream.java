package debugger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tracks how many bytes have been consumed so getOffset gives the current stream position. mark
 * and reset save and restore that count.
 */
public class CountedInputStream extends FilterInputStream
{
	int m_offset = 0;
	int m_markOffset = 0;
	
	public CountedInputStream(InputStream in)
	{
		super(in);
	}

	public int getOffset()
	{
		return m_offset;
	}

	public int read()
		throws IOException
	{
		int b = super.read();
		// Counts the byte only when one was read, not at the end of the stream (-1).
		if(b >= 0)
			m_offset++;
		return b;
	}

	public int read(byte[] buffer)
		throws IOException
	{
		// read from the wrapped stream directly so the bytes are not counted twice
		int count = in.read(buffer);
		if(count > 0)
			m_offset += count;
		return count;
	}

	public int read(byte[] buffer, int offset, int len)
		throws IOException
	{
		// FilterInputStream forwards this call straight to the wrapped stream, so bytes are not
		// counted twice.
		int count = super.read(buffer, offset, len);
		if(count > 0)
			m_offset += count;
		return count;
	}
	
	public void mark(int readlimit)
	{
		m_markOffset = m_offset;
		super.mark(readlimit);
	}
	
	public void reset()
		throws IOException
	{
		m_offset = m_markOffset;
		super.reset();
	}
	
	public long skip(long n) throws IOException
	{
		long count = super.skip(n);
		// Adds the number of bytes actually skipped, which can be fewer than n.
		m_offset += count;
		return count;
	}
}
