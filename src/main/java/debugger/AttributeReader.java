package debugger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an attribute tree from its XML: root &lt;attributes name="ClassName"&gt;, &lt;group name&gt;
 * containers and leaves &lt;TYPE name value [range] [desc] [editable="false"]/&gt;.
 */
public class AttributeReader
{
    /**
     * Reads the XML up to a 0 byte or the end of the stream, whichever comes first, and returns
     * the root attribute.
     */
    public static Attribute read(InputStream in) throws IOException
    {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0)
            xml.write(b);

        TreeHandler handler = new TreeHandler();
        try
        {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            reader.parse(new InputSource(new ByteArrayInputStream(xml.toByteArray())));
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Bad attribute XML: " + e.getMessage(), e);
        }
        return handler.m_root;
    }

    /**
     * Names, types and nesting of the tree, without values, ranges or descriptions, so two trees
     * of the same shape give the same string. Example: "attributes:Car{group:Engine{float:rpm;}}".
     */
    public static String toNameHash(Attribute att)
    {
        StringBuilder hash = new StringBuilder();
        appendNameHash(att, hash);
        return hash.toString();
    }

    static void appendNameHash(Attribute att, StringBuilder hash)
    {
        hash.append(att.m_type).append(':').append(att.m_name);
        if (att.getChildCount() > 0)
        {
            hash.append('{');
            for (int i = 0; i < att.getChildCount(); i++)
                appendNameHash((Attribute) att.getChildAt(i), hash);
            hash.append('}');
        }
        else
            hash.append(';');
    }

    /**
     * Every element becomes an Attribute whose type is the element name, added under the element
     * that holds it.
     */
    static class TreeHandler extends DefaultHandler
    {
        Attribute m_root;
        Stack<Attribute> m_parents = new Stack<Attribute>();

        public void startElement(String uri, String localName, String qName, Attributes atts)
        {
            Attribute att = new Attribute(qName, value(atts, "name", ""));
            att.m_value = value(atts, "value", "");
            att.m_range = value(atts, "range", null);
            att.m_desc = value(atts, "desc", null);
            att.m_editable = !"false".equalsIgnoreCase(atts.getValue("editable"));

            if (m_parents.isEmpty())
                m_root = att;
            else
                m_parents.peek().add(att);
            m_parents.push(att);
        }

        public void endElement(String uri, String localName, String qName)
        {
            m_parents.pop();
        }

        static String value(Attributes atts, String name, String def)
        {
            String value = atts.getValue(name);
            return value != null ? value : def;
        }
    }
}
