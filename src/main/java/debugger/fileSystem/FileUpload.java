/*
 * Holds one queued file or folder change with its action, path and transfer status. compress reads
 * m_file, deflate-compresses its bytes in memory, and stores the result in m_data with its size in
 * m_compressedLength.
 */
package debugger.fileSystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class FileUpload
{
	enum Action
	{
		ADDED,
		UPDATED,
		DELETED,
	}
	
	
	enum Status
	{
		PENDING,
		COMPRESSING,
		READY,
		TRANSFERING,
		DONE,
	}
	
	
	int					m_index;
	Action				m_action;
	public boolean		m_folder;
	public String		m_path;
	File				m_file;
	public int			m_length;
	public int			m_compressedLength;
	public byte[]		m_data;
	public int			m_progress;
	Status				m_status = Status.PENDING;

	void				compress() throws IOException
						{
							// The file is read and deflated in chunks of up to 64 KB for as long
							// as the stream reports bytes available.
							byte[]	buffer = new byte[65536];
						// compress content
							BufferedInputStream		in = new BufferedInputStream(new FileInputStream(m_file));
							ByteArrayOutputStream	baos = new ByteArrayOutputStream();
							DeflaterOutputStream	out = new DeflaterOutputStream(baos);

							while (in.available() > 0){
								int	size = in.read(buffer, 0, buffer.length);

								out.write(buffer, 0, size);
							}
							in.close();
							// Closing the deflater stream writes its last compressed block, so
							// this must happen before toByteArray or m_data would be cut short.
							out.close();
						// create final array
							m_data = baos.toByteArray();
							m_compressedLength = m_data.length;
						}
}
