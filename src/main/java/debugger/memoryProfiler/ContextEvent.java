/*
 * Event subclass that carries a single MemorySnapshot.Context for memory profiling.
 */
package debugger.memoryProfiler;

import debugger.profiler.Event;

public class ContextEvent extends Event
{
    /**
     * Package-private and never set by the constructor, so it starts null.
     */
    MemorySnapshot.Context m_context;

    public ContextEvent()
    {

    }
}
