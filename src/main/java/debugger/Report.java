/*
 * Writes an HTML report to a stream, one call per element (titles, paragraphs, tables, images,
 * trees), and must be finished with flush, which closes the document and the stream. Images are
 * saved as PNG files whose location and link depend on the format type: in the given folder with a
 * relative link, as temp files deleted on exit and linked by file URL, or as temp files linked by
 * cid: for mail attachments. getAbsolutePath remembers the path chosen for each short name, so
 * image writing, links and getFiles all refer to the same file.
 */
package debugger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultTreeModel;

public class Report
{
  private PrintWriter m_writer;
  private NumberFormat m_decimalFomat;
  private String m_folder;
  
  public enum FormatType {
    FT_HTML,      // links to permanent file
    FT_HTMLTEMP,  // links to temp file
    FT_MAIL,      // links to inline attachements
  };

  /**
   * Short image name to the absolute path it is written to; its keys are what getFiles returns.
   */
  private Map<String, String> m_absFilePathMap = new HashMap<String, String>();
 private FormatType m_formatType;
  private int m_indexImg;
  
  /**
   * The constructor already writes the opening html and body tags and the title heading, so every
   * later call adds to the body.
   */
  Report(String title, String folder, OutputStream out, FormatType formatType)
  {
    m_writer = new PrintWriter(out);
    m_folder = folder;

    m_formatType = formatType;
    
    m_decimalFomat = NumberFormat.getInstance();
    m_decimalFomat.setMinimumFractionDigits(3);
    m_decimalFomat.setMaximumFractionDigits(2);
    m_decimalFomat.setGroupingUsed(false);
    
    m_writer.println("<html>");
    m_writer.println("<body>");
    m_writer.println("<h1>" + title + "</h1>");
  }
 
  
  public void writeTitle(String title) throws IOException
  {
    m_writer.println("<h3>" + title + "</h3>");   
  }
  public void writeSubTitle(String title) throws IOException
  {
    m_writer.println("<h4>" + title + "</h4>");   
  }
  
  public void writeParagraph(String paragraph) throws IOException
  {
    // Newlines become <br>, and the rest of the text is written unescaped, so it may carry markup.
    m_writer.println("<p>" + paragraph.replace("\n", "<br>") + "</p>");
  }
  
  public void beginTable() throws IOException
  {
    m_writer.println("<table border=1 cellspacing=0 cellpadding=2>");
  }
  
  public void endTable() throws IOException
  {
    m_writer.println("</table>");
  }
  
  /**
   * Headers are written as plain cells without escaping, and the row ends without a line break.
   */
  public void addTableHeaders(String... headers) throws IOException
  {
    m_writer.print("<tr>");
    for (String header : headers)
    {
      m_writer.print("<td>" + header + "</td>");
    }
    m_writer.print("</tr>");
  }
  
  public void addTableCells(Object... cells) throws IOException
  {
    m_writer.print("<tr>");
    for (Object cell : cells)
    {
      String value;
      // Null shows as N/A, a Float goes through the report's number format, and anything else is
      // its toString with < and > escaped.
      if (cell == null)
      {
        value = "N/A";
      } else
      if (cell instanceof Float)
      {
        value = m_decimalFomat.format(((Float)cell).floatValue());
      } else
      {
        value = cell.toString().replaceAll("<", "&lt;").replaceAll(">", "&gt;");
      }
      
      m_writer.print("<td>" + value + "</td>");
    }
    m_writer.print("</tr>");
  }

  public void writeTableModel(AbstractTableModel model) throws IOException
  {
    // Only the first cell is checked: if it is null, the whole table is reported as N/A.
    if (model.getValueAt(0, 0) == null)
    {
      writeNA();
      return;
    }

    m_writer.println("<table border=1 cellspacing=0 cellpadding=2>");
    m_writer.print("<tr>");
    for (int i = 0; i < model.getColumnCount(); i++)
    {
      m_writer.print("<td>" + model.getColumnName(i) + "</td>");
    }
    m_writer.print("</tr>");

    for (int y = 0; y < model.getRowCount(); y++)
    {
      m_writer.print("<tr>");
      for (int x = 0; x < model.getColumnCount(); x++)
      {
        Object value = model.getValueAt(y, x);
        if (value instanceof Float)
        {
          m_writer.print("<td>" + m_decimalFomat.format(((Float)value).floatValue()) + "</td>");
        } else if (value instanceof BufferedImage)
        {
          BufferedImage image = (BufferedImage) value;
          // Image names are column name plus a counter running across the whole report, e.g.
          // "Graph0.png" and "Graph1.png", so the images of every table stay distinct.
          String name = model.getColumnName(x) + Integer.toString(m_indexImg) + ".png";

          m_writer.print("<td>");
          writeImage(image, name);
          m_writer.print("</td>");

          m_indexImg++;
        } else if (value == null)
        {
          m_writer.print("<td>N/A</td>");
        } else
        {
          m_writer.print("<td>" + value.toString().replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</td>");
        }
      }
      m_writer.print("</tr>");
    }

    m_writer.println("</table>");
  }
  
  public void writeImage(BufferedImage image, String name) throws IOException
  {
    if (image == null )
    {
      m_writer.println("N/A");
      return;
    }

    // The path comes from getAbsolutePath, so writing the same name twice overwrites the same
    // file.
    String filename = getAbsolutePath(name);

    FileOutputStream outStream = new FileOutputStream(filename);
    ImageIO.write(image, "png", outStream);
    outStream.close();

    m_writer.println("<img src='" + getHTMLSrc(name) + "'/>");
  }
  
  public void writeTreeModel(DefaultTreeModel tree)
  {
    if (tree != null)
    {
      Object root = tree.getRoot();
      m_writer.println("<ul>");
      m_writer.println("<li>" + root.toString() + "</li>");
      walk(tree, root);
      m_writer.println("</ul>");
    }
  }
  /**
   * Writes each child as a list item and recurses depth-first into any non-leaf child, nesting a
   * new list for each level.
   */
  protected void walk(DefaultTreeModel model, Object o)
  {
      int cc = model.getChildCount(o);
    m_writer.println("<ul>");
      for(int i=0; i < cc; i++) 
      {
          Object child = model.getChild(o, i);
          m_writer.println("<li>" + child.toString() + "</li>");
          if (model.isLeaf(child) == false) 
          {
            walk(model, child);
          }
      }
    m_writer.println("</ul>");
  }        


  public void writeNA()
  {
    m_writer.println("N/A");
  }
  
  public String formatFloat(float value)
  {
    return m_decimalFomat.format(value);
  }
  
  public Set<String> getFiles()
  {
    return m_absFilePathMap.keySet();
  }
  
  public String getHTMLSrc(String shortname) throws IOException
  {
    // FT_HTML links by the bare name, relative to the report file; FT_MAIL links by cid: so the
    // link matches an attachment whose Content-ID is that name.
    switch (m_formatType)
    {
    case FT_HTML:
      return shortname;
    case FT_HTMLTEMP:
      // A file: URL of the temp copy on any OS, e.g. file:/tmp/x.png or file:/C:/Temp/x.png.
      return new File(getAbsolutePath(shortname)).toURI().toString();
    case FT_MAIL:
      return "cid:" + shortname;
    }
    return null;
  }

  public String getAbsolutePath(String filename) throws IOException
  {
    // The first call for a name picks its path and later calls reuse it; e.g. a temp file is
    // created only once per name.
    if (m_absFilePathMap.containsKey(filename))
    {
        return m_absFilePathMap.get(filename);
    }

    String absPath = null;
    switch (m_formatType)
    {
    case FT_HTML:
      absPath = m_folder + "/" + filename;
      break;
    case FT_HTMLTEMP:
    case FT_MAIL:
      // Temp files keep the name's prefix and extension, e.g. Graph0.png gives prefix Graph0 and
      // suffix .png, with a generated part between them.
      int mid = filename.lastIndexOf(".");
      String prefix = filename.substring(0, mid);
      String ext = filename.substring(mid, filename.length());
      File temp = File.createTempFile(prefix, ext);

      // Temp copies are removed when the JVM exits, so they must be used, e.g. sent as
      // attachments, before then.
      temp.deleteOnExit();

      absPath = temp.getAbsolutePath();

      break;
    }

    m_absFilePathMap.put(filename, absPath);

    return absPath;
  }
  
  public void flush()
  {
    // After the first flush m_writer is null, so later calls return here and all writing has to
    // happen before that first call.
    if (m_writer == null)
      return;
    m_writer.println("</body>");
    m_writer.println("</html>");
    m_writer.flush();
    m_writer.close();
    m_writer = null;
  }
}
