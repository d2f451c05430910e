package debugger.jiraService;

import soapdust.Client;
import soapdust.ComposedValue;

public class JiraService
{
	private Client		m_client;
	private String		m_token;
	private String		m_root = "https://jira.tracker.example";
	
				
	/**
	 * Once a client exists, later calls return true and ignore the new root; a failed call leaves
	 * none, so the next call tries again. A null root keeps the current m_root.
	 */
	public boolean		init(String root)
	{
		if (m_client != null)
			return true;
			
		try
		{
			if (root != null)
				m_root = root;
			
			m_client = new Client();
			m_client.setWsdlUrl(m_root + "/rpc/soap/jirasoapservice-v2?wsdl");
			m_client.setEndPoint(m_root + "/rpc/soap/jirasoapservice-v2");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			m_client = null;
			return false;
		}
		
		return true;
	}
	
		
	/**
	 * Arguments are sent by position as in0, in1 and so on. Any failure is printed and returned as
	 * null.
	 */
	public			ComposedValue anonymousCall(String method, Object... args)
				{
					try{
	 
						ComposedValue	value = new ComposedValue();

						int i = 0;
						for (Object arg : args) {
							value.put("in" + i++, arg);
						}
						return m_client.call(method, value);
					}
					catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
	

	public 		String	getAttachmentRoot()
				{
					return m_root + "/secure/attachment";
				}
	
	
	public		String	getRoot()
				{
					return m_root;
				}
	

	public 		ComposedValue loggedCall(String method, Object... args)
				{
					// Nothing is sent until login() has stored a token.
					if (m_token == null)
						return null;
	
					// the session token goes first, before the call's own arguments
					Object[] newArgs = new Object[args.length + 1];
					int i = 0;

					newArgs[i++] = m_token;
					for (Object arg : args) {
						newArgs[i++] = arg;
					}

					return anonymousCall(method, newArgs);
				}

	
	public		boolean login(String user, String password)
	{
		// Clearing the token first means a failed login leaves the service logged out.
		m_token = null;
		
		ComposedValue	login = anonymousCall("login", user, password);
		
		if (login == null)
			return false;

		m_token = login.getComposedValue("loginResponse").getStringValue("loginReturn");
		return true;
	}
}
