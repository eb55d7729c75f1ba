/*
 * Self-typed builder for outgoing events; setters return S so chained calls keep the concrete
 * builder type.
 */
package org.jalrenor.eventing.produce;

import java.time.Instant;
import java.util.Map;

public interface OutgoingEventBuilder<S extends OutgoingEventBuilder<S, T, K>, T, K> extends OutgoingEvent<T, K> {

    S setValue(T value);

    S setKey(K key);

    S setEventTime(Instant time);

    /**
     * Replaces rather than merges: clears existing properties first, then adds the given map.
     */
    default S setProperties(Map<String, Object> properties) {
        return clearProperties().addProperties(properties);
    }

    S addProperties(Map<String, Object> properties);

    S addProperty(String name, Object value);

    S clearProperties();

}
