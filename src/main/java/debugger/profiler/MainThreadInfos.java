/*
 * Carries a priority and a frames list that the constructor creates empty.
 */
package debugger.profiler;

import java.util.Vector;

//---------------------------------------
// Main thread infos
//---------------------------------------

public class MainThreadInfos {
  public int    m_priority;
  public Vector m_frames;

  public MainThreadInfos() {
    m_frames = new Vector();
  }
}
