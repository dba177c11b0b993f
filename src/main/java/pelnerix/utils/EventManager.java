/*
 * Keeps a list of PassingEventListener objects for each event-type string and calls each one with
 * the passing rows when that event is notified. Event types must be registered through the
 * constructor: subscribe, unsubscribe and notify look the type up in the map, and an unregistered
 * type gives a null list and a NullPointerException.
 */
package pelnerix.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {
    Map<String, List<PassingEventListener>> listeners = new HashMap<>();

    public EventManager(String... operations) {
        for (String operation : operations) {
            this.listeners.put(operation, new ArrayList<>());
        }
    }

    public void subscribe(String eventType, PassingEventListener listener) {
        List<PassingEventListener> users = listeners.get(eventType);
        // A listener that is added twice is called twice, and each unsubscribe removes only one
        // occurrence.
        users.add(listener);
    }

    public void unsubscribe(String eventType, PassingEventListener listener) {
        List<PassingEventListener> users = listeners.get(eventType);
        users.remove(listener);
    }

    public void notify(String eventType, List<String[]> Passings) {
        List<PassingEventListener> users = listeners.get(eventType);
        // Listeners run in the order they subscribed, on the caller's thread.
        for (PassingEventListener listener : users) {
            listener.update(eventType, Passings);
        }
    }

	/**
	 * Returns the live map, so any change made through it affects later notifications.
	 */
	public Map<String, List<PassingEventListener>> getListeners() {
		return listeners;
	}

	
}
