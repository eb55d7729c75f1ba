/*
 * Sends values to one persistent Pulsar topic with a JSON schema for the values. sendBatch wraps
 * raw values into events, taking keys from the key extractor, then hands them to sendEventBatch.
 * That method lets batch interceptors and then per-event interceptors replace the events, sends
 * all of them asynchronously and waits for every send. It then reports the shared duration and
 * error to the per-event interceptors and finally to the batch interceptors, and rethrows any
 * error as an IOException.
 */
package org.jalrenor.eventing.pulsar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.pulsar.client.api.CompressionType;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.TypedMessageBuilder;
import org.jalrenor.eventing.EventingClientContext;
import org.jalrenor.eventing.produce.DefaultOutgoingEventBuilder;
import org.jalrenor.eventing.produce.EventProducer;
import org.jalrenor.eventing.produce.EventProducerOptions;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEventBatchInterceptor;
import org.jalrenor.eventing.produce.OutgoingEventInterceptor;

/**
 * An {@link EventProducer} on one Pulsar topic. Batches are compressed with LZ4 from the options' minimum size on.
 */
class PulsarEventProducer<T, K> implements EventProducer<T, K> {

    private final EventingClientContext client;
    private final String namespace;
    private final String topicName;
    private final Class<T> valueClass;
    private final Class<K> keyClass;
    private final Function<T, K> keyExtractor;
    private final List<OutgoingEventBatchInterceptor> batchInterceptors;
    private final List<OutgoingEventInterceptor> interceptors;
    private final Producer<T> producer;

    PulsarEventProducer(EventingClientContext client, PulsarClient pulsarClient, String namespace, String topicName, Class<T> valueClass,
                        Class<K> keyClass, Function<T, K> keyExtractor, EventProducerOptions options) throws PulsarClientException {
        this.client = client;
        // Normalised here so getNamespace reports public/default rather than null.
        this.namespace = PulsarEventingAdminClient.namespaceOrDefault(namespace);
        this.topicName = topicName;
        this.valueClass = valueClass;
        this.keyClass = keyClass;
        this.keyExtractor = keyExtractor;
        this.batchInterceptors = Stream.ofNullable(options == null ? null : options.getBatchInterceptors())
                .flatMap(List::stream).filter(interceptor -> interceptor.supportsProducer(this)).toList();
        this.interceptors = Stream.ofNullable(options == null ? null : options.getInterceptors())
                .flatMap(List::stream).filter(interceptor -> interceptor.supportsProducer(this)).toList();
        // Null options give a minimum of 0, so every message body is compressed; a larger minimum
        // is clamped to int range before Pulsar receives it.
        this.producer = pulsarClient.newProducer(Schema.JSON(valueClass))
                .topic(PulsarEventingAdminClient.fullTopicName(namespace, topicName))
                .compressionType(CompressionType.LZ4)
                .compressionMinMsgBodySize((int) Math.min(options == null ? 0 : options.getMinCompressSize(), Integer.MAX_VALUE))
                .create();
    }

    @Override
    public String getClientId() {
        return client.getClientId();
    }

    @Override
    public String getBrokerTechnology() {
        return client.getBrokerTechnology();
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getTopicName() {
        return topicName;
    }

    @Override
    public Class<?> getValueClass() {
        return valueClass;
    }

    @Override
    public Class<?> getKeyClass() {
        return keyClass;
    }

    @Override
    public void sendBatch(List<T> values) throws IOException {
        List<OutgoingEvent<T, K>> events = new ArrayList<>();
        for (T value : values) {
            // A Void key class yields null keys without calling the extractor. For any other key
            // class the extractor must be non-null; for example, an extractor taking the first
            // letter turns "apple" into key "a".
            events.add(new DefaultOutgoingEventBuilder<T, K>().setValue(value).setKey(keyClass == Void.class ? null : keyExtractor.apply(value)));
        }
        sendEventBatch(events);
    }

    /**
     * Batch interceptors run first, then the per-event ones; all of them see the send's duration and error afterwards.
     */
    @Override
    public void sendEventBatch(List<OutgoingEvent<T, K>> events) throws IOException {
        for (OutgoingEventBatchInterceptor interceptor : batchInterceptors) {
            events = interceptor.beforeSendEventBatch(this, events);
        }
        // A copy, so that entries can be replaced by index even when the caller or an interceptor
        // supplies an unmodifiable list such as List.of.
        List<OutgoingEvent<T, K>> batch = new ArrayList<>(events);
        // The size is fixed after the batch interceptors run, and per-event interceptors can only
        // replace entries, so every event sees the same index range 0..size-1.
        int size = batch.size();
        // Interceptor order is the outer loop: the first interceptor sees every event before the
        // second sees any, and each sees what the previous one returned.
        for (OutgoingEventInterceptor interceptor : interceptors) {
            for (int index = 0; index < size; index++) {
                batch.set(index, interceptor.beforeSendEvent(this, batch.get(index), index, size));
            }
        }
        long start = System.nanoTime();
        Exception error = null;
        try {
            // All messages are handed to Pulsar before any result is awaited; if one fails, sends
            // already started are not withdrawn.
            List<CompletableFuture<MessageId>> sent = new ArrayList<>();
            for (OutgoingEvent<T, K> event : batch) {
                sent.add(newMessage(event).sendAsync());
            }
            CompletableFuture.allOf(sent.toArray(CompletableFuture[]::new)).get();
        } catch (ExecutionException e) {
            // The cause of a failed future is unwrapped so that interceptors and the caller see
            // the Pulsar exception itself rather than the ExecutionException.
            error = e.getCause() instanceof Exception cause ? cause : e;
        } catch (Exception e) {
            // This also catches failures raised while building a message, such as a key that
            // cannot be written as JSON.
            error = e;
        }
        // One duration covers the whole batch, and every event reports the same value.
        Duration duration = Duration.ofNanos(System.nanoTime() - start);
        for (OutgoingEventInterceptor interceptor : interceptors) {
            for (int index = 0; index < size; index++) {
                interceptor.afterSendEvent(this, batch.get(index), index, size, duration, error);
            }
        }
        // The batch hooks receive the list after per-event interception, which is the list that
        // was actually sent.
        for (OutgoingEventBatchInterceptor interceptor : batchInterceptors) {
            interceptor.afterSendEventBatch(this, batch, duration, error);
        }
        if (error != null) {
            // Hooks run before the rethrow, so they see a failure even though the caller gets an
            // exception.
            throw error instanceof IOException ioException ? ioException : new IOException(error);
        }
    }

    private TypedMessageBuilder<T> newMessage(OutgoingEvent<T, K> event) throws IOException {
        // Each message is encoded with the producer's JSON schema.
        TypedMessageBuilder<T> message = producer.newMessage().value(event.getValue());
        if (event.getKey() != null) {
            // A String key is sent as it is, and any other key as JSON text; PulsarIncomingEvent
            // decodes keys the same way.
            message.key(event.getKey() instanceof String key ? key : PulsarEventingClient.JSON.writeValueAsString(event.getKey()));
        }
        if (event.getEventTime() != null) {
            // The event time is sent in epoch milliseconds; a null time sets none.
            message.eventTime(event.getEventTime().toEpochMilli());
        }
        // Property values become text with String.valueOf, so a null value arrives as "null" and
        // the receiving side gets strings only.
        event.getProperties().forEach((name, value) -> message.property(name, String.valueOf(value)));
        return message;
    }

    @Override
    public void close() {
        try {
            producer.close();
        } catch (PulsarClientException e) {
            throw new UncheckedIOException(e);
        }
    }

}
