/*
 * Linked event that also records a size, copying the rest from an Event.
 */
package debugger.profiler;

//---------------------------------------
// Memory Event
//---------------------------------------

public class MemoryEvent extends LinkedEvent {
  int m_size;

  MemoryEvent(Event e) {
    super(e);
  }
}
