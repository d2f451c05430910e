/*
 * Holds one thread's name, priority, maximum depth and recorded events, and can recompute the time
 * span those events cover.
 */
package debugger.profiler;

import java.util.Vector;

/*
Thread Snapshot Infos
*/
public class ThreadInfos
{
    String m_name = "";
    int m_priority = 0;
    int m_maxDepth;
    long m_minimumTime;
    long m_maximumTime;
    Vector<Event> m_events = new Vector<Event>();

    /**
     * Scans every event for the earliest begin and the latest end; with no events the minimum
     * stays Long.MAX_VALUE and the maximum stays 0, so the minimum ends up above the maximum.
     */
    public void updateLimits()
    {
        m_minimumTime = Long.MAX_VALUE;
        m_maximumTime = 0l;

        for(int i = 0; i < m_events.size(); i++)
        {
            Event e = m_events.get(i);
            m_minimumTime = Math.min(e.m_begin, m_minimumTime);
            m_maximumTime = Math.max(e.m_end, m_maximumTime);
        }
    }

    public String toString()
    {
        return m_name + " (" + m_events.size() + " events)";
    }
}
