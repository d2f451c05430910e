/*
 * Plain holder of one received message: module name, id and raw payload.
 */
package debugger;

public class Packet
{
	public String m_module;
	public int m_id;
	public byte m_data[];
	
	Packet(String module, int id, byte data[])
	{
		m_module = module;
		m_id = id;
		m_data = data;
	}
}
