/*
 * Accumulates a packet payload in an in-memory buffer, tagged with its id; getByteArray returns
 * the bytes written so far.
 */
package debugger;

import java.io.ByteArrayOutputStream;

public class PacketWriter extends DataOutputStreamLE
{
	int m_id;

	public PacketWriter(int id)
	{
		super(new ByteArrayOutputStream());
		m_id = id;
	}

	byte[] getByteArray()
	{
		ByteArrayOutputStream baos = (ByteArrayOutputStream)m_out;
		return baos.toByteArray();
	}
}
