/*
 * Holds one profiled span (name, description, begin and end, self time, nesting depth, time-event
 * flag), which can be copied, measured, tested for overlap and written out as an XML group.
 */
package debugger.profiler;

import debugger.Utils;

import java.io.IOException;
import java.io.PrintWriter;

//---------------------------------------
// Event
//---------------------------------------

public class Event {
  public String m_name;
  public String m_desc;
  public long   m_begin;
  public long   m_end;
  public long   m_selfDuration;
  public int    m_depth;
  public boolean m_timeEvent;

  public Event() {
  }

  public Event(Event e) {
    m_name  = e.m_name;
    m_desc  = e.m_desc;
    m_begin = e.m_begin;
    m_end   = e.m_end;
    m_selfDuration = e.m_selfDuration;
    m_depth = e.m_depth;
    m_timeEvent = e.m_timeEvent;
  }

  /**
   * Clamps to zero when end is not after begin, so begin 10 and end 4 gives 0 rather than -6.
   */
  public long getDuration() {
    if (m_end > m_begin) {
      return m_end - m_begin;
    }
    return 0;
  }

  /**
   * Both bounds are inclusive: spans 0–5 and 5–9 overlap because they share the instant 5.
   */
  public boolean intersects(Event e) {
    return m_end >= e.m_begin && m_begin <= e.m_end;
  }

  /**
   * Name and description are escaped; the numbers go out as plain decimals and the flag as 1 or 0.
   */
  void write(PrintWriter out) throws IOException {
    out.println("      <group name=\"" + Utils.escapeCharacters(m_name) + "\">");
    out.println("        <int name=\"begin\" value=\"" + m_begin + "\"/>");
    out.println("        <int name=\"end\" value=\"" + m_end + "\"/>");
    out.println("        <int name=\"depth\" value=\"" + m_depth + "\"/>");
    out.println("        <string name=\"desc\" value=\"" + Utils.escapeCharacters(m_desc) + "\"/>");
    out.println("        <int name=\"timeevent\" value=\"" + (m_timeEvent ? 1 : 0) + "\"/>");
    out.println("      </group>");
  }
}
