/*
 * Contract for a source of passing events; subscription here takes no event type, and the type
 * travels only with notifyObservers.
 */
package pelnerix.utils;

import java.util.List;

public interface PassingObservable {
    void subscribe(PassingEventListener listener);
    void unsubscribe(PassingEventListener listener);
    void notifyObservers(String eventType, List<String[]> Passings);
}
