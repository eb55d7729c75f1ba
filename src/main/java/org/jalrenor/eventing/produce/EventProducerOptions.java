package org.jalrenor.eventing.produce;

import java.util.List;

/**
 * Options for configuring the behavior of an OutgoingEvent producer.
 */
public interface EventProducerOptions {

    /**
     * Batch interceptors act on the whole list, while the interceptors in getInterceptors act on
     * each event.
     */
    List<OutgoingEventBatchInterceptor> getBatchInterceptors();

    List<OutgoingEventInterceptor> getInterceptors();

    /**
     * The minimum size of a batch of outgoing events, in bytes, to be compressed.
     * Events batches below this size will not be compressed.
     *
     * @return          The lowest size (in bytes) to compress.
     */
    default long getMinCompressSize() {
        // A default of 0 means every non-empty batch is eligible for compression.
        return 0;
    }

}
