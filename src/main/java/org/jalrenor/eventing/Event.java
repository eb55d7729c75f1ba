/*
 * Shared shape of incoming and outgoing events: value, key, properties, event time.
 */
package org.jalrenor.eventing;

import java.time.Instant;
import java.util.Map;

/**
 * Represents an event.
 */
public interface Event<T, K> {

    T getValue();

    K getKey();

    Map<String, Object> getProperties();

    Instant getEventTime();

}
