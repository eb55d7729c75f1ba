/*
 * Subscribes to Pulsar topics with a JSON schema for the values and turns received messages into
 * incoming events. The constructor reads the options once, keeps the interceptors that accept this
 * consumer, builds the subscription and subscribes. receive pulls messages until a computed cap or
 * a deadline, wraps each in a PulsarIncomingEvent, then passes the list through the interceptors
 * in order. Acknowledging an event goes back through this consumer to the Pulsar consumer by
 * message id.
 */
package org.jalrenor.eventing.pulsar;

import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.pulsar.client.api.ConsumerBuilder;
import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.apache.pulsar.client.api.SubscriptionType;
import org.jalrenor.eventing.EventingClientContext;
import org.jalrenor.eventing.consume.EventConsumer;
import org.jalrenor.eventing.consume.EventConsumerContext;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.consume.IncomingEventInterceptor;
import org.jalrenor.eventing.consume.InitialPosition;

/**
 * An {@link EventConsumer} on a Shared Pulsar subscription of one or more topics, or of the topics whose whole
 * names match the wildcard's regular expressions. It is the context that its interceptors get.
 */
class PulsarEventConsumer<T, K> implements EventConsumer<T, K>, EventConsumerContext {

    private final EventingClientContext client;
    private final String namespace;
    private final Set<String> topics;
    private final boolean wildcard;
    private final Class<T> valueClass;
    private final Class<K> keyClass;
    private final Integer maxBatchSize;
    private final Integer minBatchSize;
    private final List<IncomingEventInterceptor> interceptors;
    private final Consumer<T> consumer;

    PulsarEventConsumer(EventingClientContext client, PulsarClient pulsarClient, String namespace, Set<String> topics, boolean wildcard,
                        String subscription, Class<T> valueClass, Class<K> keyClass, EventConsumerOptions options) throws PulsarClientException {
        this.client = client;
        this.namespace = namespace;
        this.topics = topics;
        this.wildcard = wildcard;
        this.valueClass = valueClass;
        this.keyClass = keyClass;
        // Null options leave both batch sizes null, so receive is then bounded only by its
        // arguments.
        this.maxBatchSize = options == null ? null : options.getMaxBatchSize();
        this.minBatchSize = options == null ? null : options.getMinBatchSize();
        // Interceptors are chosen once here, in their listed order. supportsConsumer receives this
        // object before subscribing, so only the fields already assigned above are set when an
        // interceptor reads the context.
        this.interceptors = Stream.ofNullable(options == null ? null : options.getInterceptors())
                .flatMap(List::stream).filter(interceptor -> interceptor.supportsConsumer(this)).toList();
        ConsumerBuilder<T> builder = pulsarClient.newConsumer(Schema.JSON(valueClass))
                .subscriptionName(subscription)
                .subscriptionType(SubscriptionType.Shared);
        if (wildcard) {
            builder.topicsPattern(PulsarEventingAdminClient.fullTopicName(namespace, "(" + String.join("|", topics) + ")"));
        } else {
            // Without a wildcard each name is expanded to its persistent full name and subscribed
            // to as listed.
            builder.topics(topics.stream().map(topic -> PulsarEventingAdminClient.fullTopicName(namespace, topic)).toList());
        }
        // A null position sets nothing, so Pulsar's own default start position for a new
        // subscription applies.
        InitialPosition initialPosition = options == null ? null : options.getInitialPosition();
        if (initialPosition == InitialPosition.EARLIEST) {
            builder.subscriptionInitialPosition(SubscriptionInitialPosition.Earliest);
        } else if (initialPosition == InitialPosition.LATEST) {
            builder.subscriptionInitialPosition(SubscriptionInitialPosition.Latest);
        }
        Duration ackTimeout = options == null ? null : options.getAckTimeout();
        if (ackTimeout != null) {
            // The timeout is passed in whole milliseconds, so any finer part is dropped.
            builder.ackTimeout(ackTimeout.toMillis(), TimeUnit.MILLISECONDS);
        }
        // Blocks until the subscription exists. A failure here propagates as PulsarClientException
        // out of the constructor.
        this.consumer = builder.subscribe();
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
    public Set<String> getTopics() {
        return topics;
    }

    @Override
    public boolean isWildcard() {
        return wildcard;
    }

    @Override
    public Class<?> getValueClass() {
        return valueClass;
    }

    @Override
    public Class<?> getKeyClass() {
        return keyClass;
    }

    /**
     * Waits until it holds the cap (the smaller of maxNumEvents above 0 and the options' max batch size) or the
     * timeout ends; with a min batch size it returns as soon as it holds that many.
     */
    @Override
    public List<IncomingEvent<T, K>> receive(Duration timeout, int maxNumEvents) {
        // A maxNumEvents of 0 or below means no limit of its own. For example, maxNumEvents 0 with
        // max batch size 100 and min batch size 10 gives 10, while maxNumEvents 5 with the same
        // options gives 5.
        int cap = maxNumEvents > 0 ? maxNumEvents : Integer.MAX_VALUE;
        if (maxBatchSize != null) {
            cap = Math.min(cap, maxBatchSize);
        }
        if (minBatchSize != null) {
            cap = Math.min(cap, minBatchSize);
        }
        // The deadline is based on the monotonic nanoTime clock, so a wall-clock change cannot
        // stretch or cut the wait.
        long deadline = System.nanoTime() + timeout.toNanos();
        List<IncomingEvent<T, K>> events = new ArrayList<>();
        try {
            while (events.size() < cap) {
                // The wait for each message is whatever remains of the shared deadline. It is
                // clamped to int range because Pulsar's receive takes an int, and once the
                // deadline has passed no call is made at all.
                long micros = TimeUnit.NANOSECONDS.toMicros(deadline - System.nanoTime());
                Message<T> message = micros > 0 ? consumer.receive((int) Math.min(micros, Integer.MAX_VALUE), TimeUnit.MICROSECONDS) : null;
                // A null means the remaining time ran out without a message, so the partial list
                // is returned.
                if (message == null) {
                    break;
                }
                events.add(new PulsarIncomingEvent<>(this, message, keyClass));
            }
        } catch (PulsarClientException e) {
            // Messages already added are not returned when a receive call fails; they stay
            // unacknowledged.
            throw new UncheckedIOException(e);
        }
        // Each interceptor gets the list returned by the one before it. The chain also runs when
        // nothing was received.
        for (IncomingEventInterceptor interceptor : interceptors) {
            events = interceptor.beforeReturnReceivedEvents(this, events);
        }
        return events;
    }

    @Override
    public void acknowledge(IncomingEvent<T, K> event) {
        try {
            // Only events created by this consumer carry a Pulsar message id; any other
            // IncomingEvent type fails the cast.
            consumer.acknowledge(((PulsarIncomingEvent<T, K>) event).getMessageId());
        } catch (PulsarClientException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void acknowledgeBatch(List<IncomingEvent<T, K>> events) {
        // Events are acknowledged one at a time, so a failure part-way leaves the earlier events
        // acknowledged and the rest not.
        events.forEach(this::acknowledge);
    }

    @Override
    public void close() {
        try {
            consumer.close();
        } catch (PulsarClientException e) {
            throw new UncheckedIOException(e);
        }
    }

}
