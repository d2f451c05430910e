/*
 * Loads coloring rules from a text file and finds the colored spans in a string. Each file line is
 * one of these: a comment, an #include of another file under the include path, a section
 * "[r,g,b,priority]" setting the color and priority for the rules after it, a parenthesized regex,
 * or a keyword. Rules are sorted highest priority first. parse then lets earlier rules claim
 * characters first and drops any span that another span cut into.
 */
package debugger;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxColorParser
{
    private List<TextPattern> m_patterns;
    private String m_includePath;
    /**
     * Color and priority from the latest section; they are shared with included files, so a
     * section inside an include stays in force for the rest of the including file.
     */
    private Color m_currentColor;
    private int m_currentPriority;
    
    public SyntaxColorParser(String filename, String includePath)
    {
        m_includePath = includePath;
        m_patterns = new ArrayList<TextPattern>();
        m_currentColor = new Color(0, 0, 0);
        m_currentPriority = 0;
        // Sorting is skipped when loading fails, and rules added before the failure stay in file
        // order.
        if (loadSyntaxColorFile(filename))
            Collections.sort(m_patterns);
    }
    
    private boolean loadSyntaxColorFile(String filename)
    {
        try (BufferedReader in = new BufferedReader(new FileReader(filename)))
        {
            Pattern commentPattern = Pattern.compile("(^//.*)");
            Pattern includePattern = Pattern.compile("(^#include (.*))");
            Pattern sectionPattern = Pattern.compile("(^\\[(.*)\\])");
            Pattern regexPattern = Pattern.compile("(^\\(.*\\))");
            Pattern keywordPattern = Pattern.compile("^\\b.*\\b");
            String line;
            int linePos = 0;
            while ((line = in.readLine()) != null)
            {
                linePos++;
                if (line.isEmpty())
                    continue;
                
                Matcher matcher = commentPattern.matcher(line);
                if (matcher.find()) // Comment
                {
                    continue;
                }
                
                matcher = includePattern.matcher(line);
                if (matcher.find() && matcher.groupCount() >= 2)
                {
                    String includeFile = line.substring(matcher.start(2), matcher.end(2)).trim();
                    // The include's result is ignored, so a failing include stops only that file
                    // and this one goes on.
                    loadSyntaxColorFile(m_includePath + includeFile);
                    continue;
                }
                
                matcher = sectionPattern.matcher(line);
                if (matcher.find() && matcher.groupCount() >= 2) // Section
                {
                    String section = line.substring(matcher.start(2), matcher.end(2));
                    String[] values = section.split(",");
                    if (values.length != 4)
                    {
                        System.out.println("Unsupported section on line(" + linePos + "): " + section);
                        continue;
                    }
                    // Integer.decode also takes hex and octal forms, so "[0xFF,0,0,5]" gives red
                    // at priority 5. A value with spaces or a color part outside 0..255 throws,
                    // which ends this file's loading through the catch.
                    int r = Integer.decode(values[0]);
                    int g = Integer.decode(values[1]);
                    int b = Integer.decode(values[2]);
                    m_currentColor = new Color(r, g, b);
                    m_currentPriority = Integer.decode(values[3]);
                    continue;
                }
                
                matcher = regexPattern.matcher(line);
                if (matcher.find()) // Is Regex
                {
                    // The rule runs from the first character to the last ')' on the line, and
                    // anything after it is dropped.
                    String regex = line.substring(matcher.start(), matcher.end());
                    m_patterns.add(new TextPattern(Pattern.compile(regex), m_currentColor, m_currentPriority));
                    continue;
                }
                
                matcher = keywordPattern.matcher(line);
                if (matcher.find()) // Is keyword
                {
                    // The line must start with a word character. The text up to the last word
                    // boundary is wrapped in \b and compiled as a regex as it stands.
                    String keyword = line.substring(matcher.start(), matcher.end());
                    m_patterns.add(new TextPattern(Pattern.compile("(\\b" + keyword + "\\b)"), m_currentColor, m_currentPriority));
                    continue;
                }
                
                System.out.println("Unsupported syntax coloring expression on line(" + linePos + "): " + line);
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a missing file or a bad regex, ends this file's loading and
            // returns false.
            return false;
        }
        
        return true;
    }
    
    public class TextFormat
    {
        int m_start;
        int m_end;
        Color m_color;
        int m_priority;
    }
    
    /**
     * Returns one entry per character of text: null where no rule applies, otherwise a TextFormat
     * shared by every character of its span, with m_start and m_end both inclusive.
     */
    protected TextFormat[] parse(String text)
    {
        TextFormat[] formats = new TextFormat[text.length()];
        for (int i = 0; i < text.length(); i++)
            formats[i] = null;
        
        for (TextPattern pattern : m_patterns)
        {
            Matcher matcher = pattern.m_pattern.matcher(text);
            while (matcher.find())
            {
                int start = matcher.start();
                // Higher-priority patterns run first and claim cells. A later match replaces one
                // only if it starts at the same cell and is at least as long. Example: an existing
                // 0..2 span loses to a later match ending at 3. An empty match at the end of the
                // text has no cell to claim.
                if ((start < formats.length) && ((formats[start] == null) || ((formats[start].m_start == start) && (formats[start].m_end < matcher.end()))))
                {
                    TextFormat format = new TextFormat();
                    format.m_start = start;
                    format.m_end = matcher.end() - 1;
                    format.m_color = pattern.m_color;
                    format.m_priority = pattern.m_priority;
                    
                    // Every cell of the span is taken, even cells another span owns, because only
                    // the start cell was checked; the pass below settles such overlaps.
                    for (int i = format.m_start; i <= format.m_end; i++)
                        formats[i] = format;
                }
            }
        }
        
        // Validate formats
        TextFormat currentFormat = null;
        // Keeps only spans that still own every cell from m_start to m_end. Example: A claims
        // 4..6, then B matches 2..5 from the empty cell 2 and takes 2..5. A keeps only cell 6,
        // whose owner does not start at 6, so A is cleared and only B remains.
        for (int i = 0; i < text.length(); i++)
        {
            if (formats[i] != currentFormat)
            {
                // The previous span stops before its m_end, so another span cut into it, and it is
                // removed whole.
                if ((currentFormat != null) && (currentFormat.m_end >= i))
                {
                    for (int j = currentFormat.m_start; j <= currentFormat.m_end; j++)
                        if (formats[j] == currentFormat)
                            formats[j] = null;
                    currentFormat = null;
                }
                
                TextFormat posFormat = formats[i];
                // A span first met after its start lost its head to another span and is removed.
                if ((posFormat != null) && (posFormat.m_start != i))
                {
                    for (int j = posFormat.m_start; j <= posFormat.m_end; j++)
                        if (formats[j] == posFormat)
                            formats[j] = null;
                    posFormat = null;
                }
                currentFormat = posFormat;
            }
            else if ((currentFormat != null) && (formats[i].m_end < i))
            {
                for (int j = currentFormat.m_start; j <= currentFormat.m_end; j++)
                    if (formats[j] == currentFormat)
                        formats[j] = null;
                currentFormat = null;
            }
        }
        return formats;
    }
}
