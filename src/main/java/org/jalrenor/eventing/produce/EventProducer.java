package org.jalrenor.eventing.produce;

import java.io.IOException;
import java.util.List;

/**
 * The {@link EventProducer} is used to send events to a specified topic.
 * It provides methods for sending batches of values and batches of events.
 *
 * @param <T> The type of event values.
 * @param <K> The type of event keys.
 */
public interface EventProducer<T, K> extends EventProducerContext, AutoCloseable {

    /**
     * Sends a batch of values to the topic and waits until they are written.
     * Each value will be populated into an event object. Events keys will be extracted using the {keyExtractor}
     *
     * @param values The list of values to be sent.
     * @throws IOException If an I/O error occurs during sending.
     */
    void sendBatch(List<T> values) throws IOException;

    /**
     * Sends a batch of events to the topic and waits until they are written.
     * The producer will arrange the events into batches.
     *
     * @param events The list of events to be sent.
     * @throws IOException If an I/O error occurs during sending.
     */
    void sendEventBatch(List<OutgoingEvent<T, K>> events) throws IOException;

    /**
     * Closes the producer and releases any associated resources.
     */
    @Override
    void close();

}
