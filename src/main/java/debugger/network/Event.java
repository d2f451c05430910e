/*
 * Decodes one event from a little-endian stream in a fixed order: type index, id, text, timestamp,
 * then a size-prefixed payload. The type index is checked against the enum before use. m_linkEvent
 * and the display position are not read from the stream and are filled in later by the event
 * panel.
 */
package debugger.network;

import debugger.DataInputStreamLE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Event
{
	enum Type
	{
		UNKNOWN,
		LOG,
		PACKET_SENT,
		PACKET_RECEIVED
	};

	static String[] s_types=new String[]{"Unknown","Log","Packet Sent","Packet Received"};

	Client m_client;

	Type m_type;
	long m_id;
	String m_text;
	long m_timeStamp;
	byte[] m_data;

	Event m_linkEvent;	//link to other event (for example send/receive)

	//temp info used when displaying
	int m_x,m_y;

	Event(Client client,DataInputStreamLE dis) throws IOException
	{
		m_client=client;

		int type=dis.readIntLE();
		// Valid indexes are 0 to 3; anything else aborts the whole read with an IOException.
		if ((type<0) || (type>=Type.values().length))
			throw new IOException("Invalid event type: "+type);
		m_type=Type.values()[type];
		m_id=dis.readLongLE();
		m_text=dis.readString();
		m_timeStamp=dis.readLongLE();

		int size=dis.readIntLE();
		// A size of zero or less reads no payload and leaves m_data null.
		if (size>0)
		{
			m_data=readData(dis,size);
		}
	}

	//reads the payload in chunks so memory grows only with data actually received
	private static byte[] readData(DataInputStreamLE dis,int size) throws IOException
	{
		final int chunkSize=8192;
		ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(size,chunkSize));
		int remaining=size;
		while (remaining>0)
		{
			// Only the last chunk is shorter: a size of 20000 reads 8192, 8192, then 3616 bytes.
			byte[] chunk=new byte[Math.min(remaining,chunkSize)];
			dis.readFully(chunk);
			out.write(chunk,0,chunk.length);
			remaining-=chunk.length;
		}
		return out.toByteArray();
	}

	String getTypeString()
	{
		// s_types is indexed by ordinal, so it must keep the same order and length as Type.
		return s_types[m_type.ordinal()];
	}
}
