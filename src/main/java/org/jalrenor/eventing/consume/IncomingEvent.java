package org.jalrenor.eventing.consume;

import java.time.Instant;

import org.jalrenor.eventing.Event;

/**
 * Incoming events add broker and consumer metadata to the basic Event.
 */
public interface IncomingEvent<T, K> extends Event<T, K> {

    String getNamespace();

    String getTopicName();

    /**
     * The partition is boxed, so it can be null, for example for a topic that is not partitioned.
     */
    Integer getPartition();

    /**
     * This counts earlier deliveries of the same event, which can happen when it was not
     * acknowledged in time.
     */
    int getRetryCount();

    /**
     * The time the producer sent the event to the broker.
     *
     * @return the broker publish time
     */
    Instant getBrokerPublishTime();

    /**
     * The time the consumer polled the event from the broker.
     *
     * @return the client poll time
     */
    Instant getClientPollTime();

    /**
     * The time the consumer processing code (the one using the {@link EventConsumer} APIs)
     * actually received the event.
     * This value can be updated during the {@link IncomingEventInterceptor#beforeReturnReceivedEvents} callback calls.
     * If not modified by interceptors, this value will equal {@link IncomingEvent#getClientPollTime()}.
     *
     * @return the consumer receive time
     */
    Instant getConsumerReceiveTime();

    /**
     * Set the time the consumer processing code actually received the event.
     * This method should only be called inside a {@link IncomingEventInterceptor#beforeReturnReceivedEvents}.
     *
     * @param time the consumer receive time
     */
    void setConsumerReceiveTime(Instant time);

    /**
     * Acknowledge the event.
     * Each event must be acknowledged after processing has completed in order to avoid duplicate processing.
     */
    void acknowledge();

}
