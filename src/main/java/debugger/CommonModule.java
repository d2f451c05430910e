package debugger;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Messages every device answers: its identity, the list of its debugger modules and the
 * symbols of call stacks. It has no tab of its own.
 */
public class CommonModule extends Module
{
	/**
	 * The ordinals are the message ids on the wire.
	 */
	enum MessageType
	{	REQUEST_DEVICE_INFOS,
		DEVICE_INFOS,
		REQUEST_MODULE_LIST,
		MODULE_LIST,
		REQUEST_CALLSTACK_SYMBOLS,
		CALLSTACK_SYMBOLS,
		;
	}

	/**
	 * Who asked for the symbols of a call stack, by request id.
	 */
	static class CallStackRequest
	{
		Module m_module;
		String m_tag;

		CallStackRequest(Module module, String tag)
		{
			m_module = module;
			m_tag = tag;
		}
	}

	int m_nextRequestId;
	Hashtable<Integer, CallStackRequest> m_callStackRequests = new Hashtable<Integer, CallStackRequest>();

	public CommonModule(MainPanel mainPanel)
	{
		super(mainPanel, "COMMON", "Common", null);
	}

	public void requestDeviceInfos()
	{
		send(new PacketWriter(MessageType.REQUEST_DEVICE_INFOS.ordinal()));
	}

	public void requestModuleList()
	{
		send(new PacketWriter(MessageType.REQUEST_MODULE_LIST.ordinal()));
	}

	/**
	 * The reply goes to module.setCallStackSymbols with the same tag.
	 */
	public void requestCallStackSymbols(int[] callstack, Module module, String tag)
	{
		try
		{
			int requestId = m_nextRequestId++;
			m_callStackRequests.put(requestId, new CallStackRequest(module, tag));

			PacketWriter pw = new PacketWriter(MessageType.REQUEST_CALLSTACK_SYMBOLS.ordinal());
			pw.writeIntLE(requestId);
			pw.writeIntLE(callstack.length);
			for (int i=0; i<callstack.length; i++)
				pw.writeIntLE(callstack[i]);
			send(pw);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void parse(Packet packet, DataInputStreamLE in)
		throws IOException
	{
		// Request ids are only ever sent, so they have no case here.
		switch (MessageType.values()[packet.m_id])
		{
		case DEVICE_INFOS:
		{
			// identity from the device, address and port as connected to
			DeviceInfos device = new DeviceInfos();
			device.parse(in.readString());
			device.m_host = device.m_address = m_mainPanel.m_connector.m_host;
			device.m_port = m_mainPanel.m_connector.m_port;
			m_mainPanel.m_device = device;

			// refreshes the title; packets are only parsed while connected
			m_mainPanel.onConnectionStateChanged(true);
			break;
		}
		case MODULE_LIST:
		{
			int count = in.readIntLE();
			String[] names = new String[count];
			String[] paths = new String[count];
			for (int i=0; i<count; i++)
			{
				names[i] = in.readString();
				paths[i] = in.readString();
			}
			m_mainPanel.setModuleList(names, paths);
			m_mainPanel.buildUI();
			break;
		}
		case CALLSTACK_SYMBOLS:
		{
			int requestId = in.readIntLE();
			int count = in.readIntLE();
			String[] functions = new String[count];
			String[] files = new String[count];
			int[] lines = new int[count];
			for (int i=0; i<count; i++)
			{
				functions[i] = in.readString();
				files[i] = in.readString();
				lines[i] = in.readIntLE();
			}

			// a reply to no pending request is dropped
			CallStackRequest request = m_callStackRequests.remove(requestId);
			if (request != null)
				request.m_module.setCallStackSymbols(functions, files, lines, request.m_tag);
			break;
		}
		}
	}
}
