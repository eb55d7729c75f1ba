package org.jalrenor.eventing.produce;

import java.time.Duration;

/**
 * Per-event interceptors are called with each event's position within its batch.
 */
public interface OutgoingEventInterceptor {

    /**
     * Checks if this interceptor supports the specified {@link EventProducerContext}.
     *
     * Default: <code>true</code>.
     *
     * @param context   Producer context.
     * @return          <code>true</code> if supported, <code>false</code> otherwise.
     */
    default boolean supportsProducer(EventProducerContext context) {
        // This defaults to applying to every producer.
        return true;
    }

    /**
     * Processes the event before sending it to the broker.
     *
     * Default: Return the same event.
     *
     * @param context           Producer context.
     * @param event             Current outgoing event.
     * @param indexInBatch      Index in batch of the current event.
     * @param batchSize         The batch size.
     * @return                  The same event, or a different event.
     */
    default <T, K> OutgoingEvent<T, K> beforeSendEvent(EventProducerContext context, OutgoingEvent<T, K> event, int indexInBatch, int batchSize) {
        // Returning a different event replaces the original in the outgoing batch at this index.
        return event;
    }

    /**
     * Processes the event result after sending it to the broker.
     *
     * Default: Do nothing.
     *
     * @param context           Producer context.
     * @param event             Current outgoing event.
     * @param indexInBatch      Index in batch of the current event.
     * @param batchSize         The batch size.
     * @param batchSendDuration How long it took to send the batch to the broker.
     * @param error             The error that occurred while sending, if any.
     */
    default <T, K> void afterSendEvent(EventProducerContext context, OutgoingEvent<T, K> event, int indexInBatch, int batchSize, Duration batchSendDuration, Exception error) {
    }

}
