package org.jalrenor.eventing.produce;

import java.time.Duration;
import java.util.List;

/**
 * Batch interceptors see each whole batch once, before sending and again after.
 */
public interface OutgoingEventBatchInterceptor {

    /**
     * Checks if this interceptor supports the specified {@link EventProducerContext}.
     *
     * Default: <code>true</code>.
     *
     * @param context   Producer context.
     * @return          <code>true</code> if supported, <code>false</code> otherwise.
     */
    default boolean supportsProducer(EventProducerContext context) {
        // By default the interceptor applies to every producer, so it must override this to opt
        // out.
        return true;
    }

    /**
     * Processes the events before sending the batch to the broker.
     *
     * Default: Return the same events.
     *
     * @param context   Producer context.
     * @param events    Current list of outgoing events.
     * @return          The same events, or a different list of events.
     */
    default <T, K> List<OutgoingEvent<T, K>> beforeSendEventBatch(EventProducerContext context, List<OutgoingEvent<T, K>> events) {
        // The returned list is the one sent, so it may drop, add or reorder events.
        return events;
    }

    /**
     * Processes the batch result after sending the batch to the broker.
     *
     * Default: Do nothing.
     *
     * @param context           Producer context.
     * @param events            Current list of outgoing events.
     * @param batchSendDuration How long it took to send the batch to the broker.
     * @param error             The error that occurred while sending, if any.
     */
    default <T, K> void afterSendEventBatch(EventProducerContext context, List<OutgoingEvent<T, K>> events, Duration batchSendDuration, Exception error) {
    }

}
