/*
 * Per-consumer settings: start position, batch size bounds, ack timeout and receive interceptors;
 * the shorter newConsumer overloads pass null here.
 */
package org.jalrenor.eventing.consume;

import java.time.Duration;
import java.util.List;

/**
 * Options for configuring a specific {@link EventConsumer}.
 */
public interface EventConsumerOptions {
    InitialPosition getInitialPosition();
    Integer getMaxBatchSize();
    Integer getMinBatchSize();
    Duration getAckTimeout();
    List<IncomingEventInterceptor> getInterceptors();
}
