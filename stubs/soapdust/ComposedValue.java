// Replacement of the SOAP client library the JIRA report uses (stand-in written from its callers):
// a tree of named values, kept in insertion order. Children are strings (text leaves), other
// ComposedValues (nested elements) or null (nil); Client sends it as nested elements and reads
// answers back into it.
package soapdust;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ComposedValue
{
	private final Map<String, Object>	m_children = new LinkedHashMap<String, Object>();

	public void				put(String key, Object value)
	{
		m_children.put(key, value);
	}

	/** Null when there is no child of that name. */
	public ComposedValue	getComposedValue(String key)
	{
		return (ComposedValue)m_children.get(key);
	}

	/** Null when there is no child of that name, or when it was nil. */
	public String			getStringValue(String key)
	{
		return (String)m_children.get(key);
	}

	public Set<String>		getChildrenKeys()
	{
		return m_children.keySet();
	}

	Object					get(String key)
	{
		return m_children.get(key);
	}
}
