package org.jalrenor.eventing.consume;

import java.time.Duration;
import java.util.List;

/**
 * A consumer is AutoCloseable, so it can be used in try-with-resources, and close declares no
 * checked exception.
 */
public interface EventConsumer<T, K> extends AutoCloseable {

    /**
     * Retrieves a batch of events from the queue.
     *
     * @param timeout       the maximum time to wait for receiving events
     * @param maxNumEvents  the maximum number of events to retrieve at once
     * @return              a list of incoming events
     */
    List<IncomingEvent<T, K>> receive(Duration timeout, int maxNumEvents);

    /**
     * Retrieves a batch of events from the queue, retrieving any number.
     *
     * @param timeout   the maximum time to wait for receiving events
     * @return          a list of incoming events
     */
    default List<IncomingEvent<T, K>> receive(Duration timeout) {
        // A value of -1 means there is no caller limit on the batch size, and the implementation
        // decides how many events to return.
        return receive(timeout, -1);
    }

    /**
     * Acknowledges the processing of the given event.
     * This is used to indicate that the event has been successfully processed and can be removed from the queue.
     *
     * @param event The event to acknowledge.
     */
    void acknowledge(IncomingEvent<T, K> event);

    /**
     * Acknowledges the processing of a batch of events.
     * This is equivalent to calling `acknowledge()` on each event in the list.
     *
     * @param events The list of events to acknowledge.
     */
    void acknowledgeBatch(List<IncomingEvent<T, K>> events);

    /**
     * Closes the consumer and releases any resources associated with it.
     */
    @Override
    void close();

}
