/*
 * One coloring rule: a compiled regex, a color and a priority. Ordering puts higher priority first
 * and ties return zero, so a stable sort keeps file order among equal priorities.
 */
package debugger;

import java.awt.Color;
import java.util.regex.Pattern;

class TextPattern implements Comparable<TextPattern>
{
    Pattern m_pattern;
    Color m_color;
    int m_priority;

    TextPattern(Pattern pattern, Color color, int priority)
    {
        m_pattern = pattern;
        m_color = color;
        m_priority = priority;
    }
    
    public int compareTo(TextPattern o)
    {
        if (m_priority == o.m_priority)
            return 0;
        else if (m_priority > o.m_priority)
            return -1;
        else
            return 1;
    }
}
