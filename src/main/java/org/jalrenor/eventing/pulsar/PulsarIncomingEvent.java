/*
 * Wraps one received Pulsar message as an incoming event. The value, key, properties, namespace,
 * topic and partition are read once in the constructor, while event time, retry count and publish
 * time are read from the message on each call. Acknowledging goes back through the owning consumer
 * using this message's id.
 */
package org.jalrenor.eventing.pulsar;

import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.common.naming.TopicName;
import org.jalrenor.eventing.consume.IncomingEvent;

/**
 * An event taken from Pulsar by a {@link PulsarEventConsumer}. For a partitioned topic the topic name is the
 * base name and the partition its index.
 */
class PulsarIncomingEvent<T, K> implements IncomingEvent<T, K> {

    private final PulsarEventConsumer<T, K> consumer;
    private final Message<T> message;
    private final T value;
    private final K key;
    private final Map<String, Object> properties;
    private final String namespace;
    private final String topicName;
    private final Integer partition;
    /**
     * Set when the event object is made, just after the message was received, and used as the
     * consumer receive time until setConsumerReceiveTime overrides it.
     */
    private final Instant clientPollTime = Instant.now();
    private Instant consumerReceiveTime = clientPollTime;

    PulsarIncomingEvent(PulsarEventConsumer<T, K> consumer, Message<T> message, Class<K> keyClass) {
        this.consumer = consumer;
        this.message = message;
        // Decoding happens here, so a value that fails to decode surfaces while receive is
        // building its list.
        this.value = message.getValue();
        this.key = readKey(keyClass, message);
        // Copied into a mutable map of Object values; changes to it do not alter the message.
        this.properties = new HashMap<>(message.getProperties());
        TopicName name = TopicName.get(message.getTopicName());
        this.namespace = name.getNamespace();
        this.topicName = TopicName.get(name.getPartitionedTopicName()).getLocalName();
        this.partition = name.isPartitioned() ? name.getPartitionIndex() : null;
    }

    private static <K> K readKey(Class<K> keyClass, Message<?> message) {
        // A Void key class or a message without a key gives a null key, so the key is never
        // parsed.
        if (keyClass == Void.class || !message.hasKey()) {
            return null;
        }
        if (keyClass == String.class) {
            // String keys are returned as sent, matching the producer, which writes String keys
            // without JSON.
            return keyClass.cast(message.getKey());
        }
        try {
            // Any other key class is parsed from JSON text, and a key that does not parse fails
            // the whole construction.
            return PulsarEventingClient.JSON.readValue(message.getKey(), keyClass);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    MessageId getMessageId() {
        return message.getMessageId();
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public Instant getEventTime() {
        // Pulsar reports 0 when no event time was set, and that case is mapped to null.
        return message.getEventTime() == 0 ? null : Instant.ofEpochMilli(message.getEventTime());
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
    public Integer getPartition() {
        return partition;
    }

    @Override
    public int getRetryCount() {
        // Counts Pulsar redeliveries of this message, so the first delivery gives 0.
        return message.getRedeliveryCount();
    }

    @Override
    public Instant getBrokerPublishTime() {
        return Instant.ofEpochMilli(message.getPublishTime());
    }

    @Override
    public Instant getClientPollTime() {
        return clientPollTime;
    }

    @Override
    public Instant getConsumerReceiveTime() {
        return consumerReceiveTime;
    }

    @Override
    public void setConsumerReceiveTime(Instant time) {
        this.consumerReceiveTime = time;
    }

    @Override
    public void acknowledge() {
        // Delegates to the consumer, which acknowledges this message's id on the subscription.
        consumer.acknowledge(this);
    }

}
