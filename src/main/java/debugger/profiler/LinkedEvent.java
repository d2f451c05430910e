/*
 * Adds a link to another linked event, an address and a thread index to Event.
 */
package debugger.profiler;

//---------------------------------------
// Linked event
//---------------------------------------

public class LinkedEvent extends Event {
  LinkedEvent m_link;
  int         m_address;
  int         m_threadIndex;

  LinkedEvent(Event e) {
    super(e);
  }
}
