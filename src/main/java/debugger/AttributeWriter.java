package debugger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes an attribute tree in the XML that AttributeReader reads, in UTF-8.
 */
public class AttributeWriter
{
    /**
     * Writes the whole tree and closes the stream.
     */
    public static void write(Attribute root, OutputStream out) throws IOException
    {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        write(root, writer, "");
        writer.close();
        if (writer.checkError())
            throw new IOException("Could not write the attributes");
    }

    /**
     * The root, groups and any attribute with children are written as containers holding their
     * children; the others as one leaf element.
     */
    static void write(Attribute att, PrintWriter writer, String indent)
    {
        if (att.getChildCount() > 0 || !att.hasParentAttribute() || att.m_type.equals("group"))
        {
            writer.println(indent + "<" + att.m_type + " name=\"" + Utils.escapeCharacters(att.m_name) + "\">");
            for (int i = 0; i < att.getChildCount(); i++)
                write((Attribute) att.getChildAt(i), writer, indent + "  ");
            writer.println(indent + "</" + att.m_type + ">");
        }
        else
            writer.println(indent + att.toXml());
    }
}
