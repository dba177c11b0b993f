/*
 * Callback that receives an event type and its passing rows, each row a String array, from
 * EventManager.notify.
 */
package pelnerix.utils;

import java.util.List;

public interface PassingEventListener {
    void update(String eventType, List<String[]> Passings);
}
