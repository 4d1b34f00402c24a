package nu.pelvero.whoscalling.plugin;

import java.util.ArrayList;
import java.util.Iterator;

import nu.pelvero.whoscalling.model.Call;

public class ShortCallHistory {

  private static ArrayList<Call> events = new ArrayList<Call>();

  public static int getSize() {
    return events.size();
  }

  public static Iterator<Call> getIterator() {
    return events.iterator();
  }

  /**
   * Newest first; a call already present is not moved or added again, so equality of Call decides
   * duplicates, also when reporters add the same call at once.
   */
  public static synchronized void add(Call call) {
    if (!events.contains(call))
      events.add(0, call);
  }

  public static synchronized void clear() {
    events.clear();
  }
}
