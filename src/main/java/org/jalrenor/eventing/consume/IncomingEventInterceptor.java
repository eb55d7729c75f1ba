package org.jalrenor.eventing.consume;

import java.util.List;

/**
 * Consumer interceptors run on received batches before the caller sees them.
 */
public interface IncomingEventInterceptor {

    /**
     * Checks if this interceptor supports the specified {@link EventConsumerContext}.
     *
     * Default: <code>true</code>.
     *
     * @param context   Consumer context.
     * @return          <code>true</code> if supported, <code>false</code> otherwise.
     */
    default boolean supportsConsumer(EventConsumerContext context) {
        // By default every interceptor applies to all consumers, so it must override this to limit
        // its scope.
        return true;
    }

    /**
     * Processes the events before returning them to the consumer.
     *
     * Default: Return the same events.
     *
     * @param context   Consumer context.
     * @param events    Current list of events that will be returned.
     * @return          The same events, or a different list of events.
     */
    default <T, K> List<IncomingEvent<T, K>> beforeReturnReceivedEvents(EventConsumerContext context, List<IncomingEvent<T, K>> events) {
        // An interceptor may return a filtered or replaced list, and what it returns is what the
        // caller gets.
        return events;
    }

}
