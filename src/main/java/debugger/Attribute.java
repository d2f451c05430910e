package debugger;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One node of an attribute tree as the device describes it in XML: the root
 * (&lt;attributes name="ClassName"&gt;), a group (&lt;group name&gt;) or a leaf
 * (&lt;TYPE name value [range] [desc] [editable]/&gt;). m_type is the element name.
 */
public class Attribute extends DefaultMutableTreeNode
{
    public String  m_name     = "";
    public String  m_type     = "";
    /**
     * Never null: "" when the element has no value.
     */
    public String  m_value    = "";
    /**
     * null when the element has no range.
     */
    public String  m_range;
    public String  m_desc;
    public boolean m_editable = true;

    public Attribute(String type, String name)
    {
        m_type = type;
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    public Attribute getParentAttribute()
    {
        return (Attribute) getParent();
    }

    public boolean hasParentAttribute()
    {
        return getParent() != null;
    }

    /**
     * This attribute as one leaf element, for example
     * &lt;float name="speed" value="1.5" range="[0, 2]" desc="Speed"/&gt;. editable is written only
     * when false.
     */
    public String toXml()
    {
        String xml = "<" + m_type + " name=\"" + Utils.escapeCharacters(m_name) + "\" value=\"" + Utils.escapeCharacters(m_value) + "\"";
        if (m_range != null)
            xml += " range=\"" + Utils.escapeCharacters(m_range) + "\"";
        if (m_desc != null)
            xml += " desc=\"" + Utils.escapeCharacters(m_desc) + "\"";
        if (!m_editable)
            xml += " editable=\"false\"";
        return xml + "/>";
    }
}
