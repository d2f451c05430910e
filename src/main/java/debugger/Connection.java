/*
 * Reads framed packets from a socket on its own thread and hands each one to the panel, and writes
 * frames of the same shape back. A frame is a 4-byte little-endian payload length, a 4-byte
 * little-endian message id, an 8-byte module id padded with zero bytes, and then the payload. The
 * reader loop runs until an I/O error or a cleared m_alive ends it, and then it disconnects and
 * notifies the panel. The write methods are synchronized on the connection, so frames written from
 * different threads do not interleave. Failures in the int, string and file-data writes close the
 * socket before the error is rethrown.
 */
package debugger;

import debugger.fileSystem.FileUpload;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

public class Connection implements Runnable
{
	MainPanel m_panel;
	Socket m_socket;
	DataInputStream m_in;
	DataOutputStream m_out;
	/**
	 * Kept beside m_out so getBytesSent can read the running total of bytes handed to the socket.
	 */
	CountedOutputStream m_countedOutputStream;
	boolean m_alive;
    int m_activePlayerAddress;

	public Connection(MainPanel panel, Socket socket)
		throws IOException
	{
		m_panel = panel;
		m_socket = socket;
		m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
		m_countedOutputStream = new CountedOutputStream(m_socket.getOutputStream());
		m_out = new DataOutputStream(m_countedOutputStream);
		m_alive = true;
		// The reader thread starts last, once every stream exists, because run reads from m_in at
		// once.
		new Thread(this).start();
	}
	
	public boolean isAlive()
	{
		return m_alive;
	}
	
	public long getBytesSent()
	{
		return m_countedOutputStream.m_sent;
	}
	
	public synchronized void disconnect()
	{
		try
		{
			m_socket.close();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		// If the reader thread is blocked in a read, closing the socket ends that read with an
		// IOException, so the thread stops without waiting for the m_alive check.
		m_alive = false;
	}
	
	public void run()
	{
		try
		{
			while(m_alive)
			{
				int count = readIntLE();
				int id = readIntLE();
				byte moduleId[] = new byte[8];
				m_in.readFully(moduleId);
				int moduleIdLength = 0;
				// The id ends at its first zero byte, or it uses all 8 bytes if none is zero; for
				// example, "abc" followed by five zeros gives length 3.
				for(; moduleIdLength < moduleId.length && moduleId[moduleIdLength] != 0; moduleIdLength++);
				byte[] data = readData(count);
				// The id bytes are decoded with the platform default charset.
				m_panel.addPacket(new Packet(new String(moduleId, 0, moduleIdLength), id, data));
				Thread.yield();
			}
		}
		catch(IOException e)
		{
			System.out.println("Connection reset: "+e.toString());
		}
		// Both ways out of the loop, a normal exit or an error, close the socket and tell the
		// panel.
		disconnect();
		m_panel.notifyConnectionClosed(m_panel);
		return;
	}

	private byte[] readData(int count) throws IOException
	{
		// A length field of 2^31 or more comes out negative from readIntLE and is rejected here.
		if(count < 0)
			throw new IOException("Invalid packet length: " + count);
		// The buffer starts at no more than 64 KiB and grows only as bytes arrive, so a large
		// length header does not allocate everything up front; a count of 0 gives an empty array
		// and skips the loop.
		byte[] data = new byte[Math.min(count, 65536)];
		int read = 0;
		while(read < count)
		{
			if(read == data.length)
				data = Arrays.copyOf(data, (int)Math.min(count, 2L * data.length));
			int n = m_in.read(data, read, data.length - read);
			// At end of stream read returns -1; the EOFException then reaches run's IOException
			// handler.
			if(n < 0)
				throw new EOFException();
			read += n;
		}
		return data;
	}

	/**
	 * The lowest byte comes first; for example, bytes 10 00 00 00 (hex) give 16. The fourth byte
	 * is shifted into the sign bit.
	 */
	private int readIntLE() throws IOException
	{
		int value = 0;
		value |= m_in.readUnsignedByte();
		value |= m_in.readUnsignedByte() << 8;
		value |= m_in.readUnsignedByte() << 16;
		value |= m_in.readUnsignedByte() << 24;
		return value;
	}
	
	private synchronized void writeIntLE(int value)
		throws IOException
	{
		try
		{
			m_out.write(value & 0xff);
			m_out.write((value & 0xff00) >> 8);
			m_out.write((value & 0xff0000) >> 16);
			// The shift is arithmetic, so the upper bits fill with sign copies, but write(int)
			// keeps only the low 8 bits, which are the top byte.
			m_out.write((value & ~0xffffff) >> 24);
		}
		catch(IOException e)
		{
			disconnect();
			throw new IOException(e);
		}
	}
	
	private synchronized void writeFloattLE(float value)
		throws IOException
	{
		writeIntLE(Float.floatToRawIntBits(value));
	}
	
	private synchronized void writeString(String str)
		throws IOException
	{
		try
		{
			// Each char goes through write(int), which keeps only its low 8 bits, and a zero byte
			// then ends the string.
			for(int i = 0; i < str.length(); i++)
				m_out.write(str.charAt(i));
			m_out.write(0);
		}
		catch(IOException e)
		{
			disconnect();
			throw new IOException(e);
		}
	}
	
	private synchronized void writeModuleId(Module module) throws IOException
	{
		byte[] moduleId = new byte[8];
		// Ids shorter than 8 bytes are padded with zeros, which the reader in run strips off.
		System.arraycopy(module.m_id.getBytes(), 0, moduleId, 0, module.m_id.getBytes().length);
		m_out.write(moduleId);
	}
	
	public synchronized void writePacket(Module module, PacketWriter pw)
		throws IOException
	{
		byte[] data = pw.getByteArray();
		// The fields are written in the same order that run reads them.
		writeIntLE(data.length);
		writeIntLE(pw.m_id);
		writeModuleId(module);
		if(data.length > 0)
			m_out.write(data);
	}
	
	public synchronized void writeFile(Module module, int messageId, FileUpload file)
		throws IOException
	{
		// Length is the path bytes, plus 1 for the terminator, plus 12 for three ints, plus the
		// compressed data. The module id follows the message id as in every frame.
		writeIntLE(file.m_path.length() + 1 + 12 + file.m_compressedLength);
		writeIntLE(messageId);
		writeModuleId(module);
		writeString(file.m_path);
		writeIntLE(file.m_folder ? 1 : 0);
		writeIntLE(file.m_length);
		writeIntLE(file.m_compressedLength);
		try
		{
			if(!file.m_folder)
			{
				int offset = 0;
				int remain = file.m_data.length;
				while(remain > 0)
				{
					// The data is written in chunks of at most 64 KiB, and m_progress grows after
					// each chunk, so it can be read while the upload runs.
					int size = Math.min(remain, 65536);
					m_out.write(file.m_data, offset, size);
					file.m_progress += size;
					offset += size;
					remain -= size;
				}
			}
		}
		catch(IOException e)
		{
			disconnect();
			throw new IOException(e);
		}
	}

}
