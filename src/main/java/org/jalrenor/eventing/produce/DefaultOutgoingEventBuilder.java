/*
 * A mutable, chainable event holding a value, key, event time and properties; each setter stores
 * its argument and returns the same instance. The object is itself the OutgoingEvent that
 * producers read.
 */
package org.jalrenor.eventing.produce;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outgoing event that callers build with {@code new} and hand to {@link EventProducer#sendEventBatch}.
 */
public class DefaultOutgoingEventBuilder<T, K> implements OutgoingEventBuilder<DefaultOutgoingEventBuilder<T, K>, T, K> {

    private T value;
    private K key;
    private Instant eventTime;
    /**
     * Insertion-ordered and never replaced, so getProperties hands out this live map; changes made
     * through it, such as an interceptor adding an entry, show up in the event that is sent.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public Instant getEventTime() {
        return eventTime;
    }

    @Override
    public DefaultOutgoingEventBuilder<T, K> setValue(T value) {
        this.value = value;
        return this;
    }

    @Override
    public DefaultOutgoingEventBuilder<T, K> setKey(K key) {
        this.key = key;
        return this;
    }

    @Override
    public DefaultOutgoingEventBuilder<T, K> setEventTime(Instant time) {
        this.eventTime = time;
        return this;
    }

    @Override
    public DefaultOutgoingEventBuilder<T, K> addProperties(Map<String, Object> properties) {
        // Merges rather than replaces: an existing name is overwritten by the incoming value and
        // all other entries stay.
        this.properties.putAll(properties);
        return this;
    }

    @Override
    public DefaultOutgoingEventBuilder<T, K> addProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    @Override
    public DefaultOutgoingEventBuilder<T, K> clearProperties() {
        properties.clear();
        return this;
    }

}
