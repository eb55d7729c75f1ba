/*
 * Builds producers and consumers over a single shared Pulsar connection and uses an admin client
 * to check or create their topics first. Each producer and consumer gets this object as its
 * context, from which they read the client id and broker technology. Closing it closes the admin
 * client and then the Pulsar connection.
 */
package org.jalrenor.eventing.pulsar;

import java.io.UncheckedIOException;
import java.util.Set;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.jalrenor.eventing.EventingClient;
import org.jalrenor.eventing.consume.EventConsumer;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.produce.EventProducer;
import org.jalrenor.eventing.produce.EventProducerOptions;

/**
 * The {@link EventingClient} on Apache Pulsar, made from a client id, the broker's service URL and its admin URL.
 * Values travel as JSON; a String key travels as it is and other keys as JSON text.
 */
public class PulsarEventingClient implements EventingClient, AutoCloseable {

    /**
     * Shared with the producer and PulsarIncomingEvent for writing and reading keys that are not
     * strings.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    private final String clientId;
    private final PulsarClient client;
    private final PulsarEventingAdminClient admin;

    public PulsarEventingClient(String clientId, String serviceUrl, String adminUrl) throws PulsarClientException {
        this.clientId = clientId;
        this.client = PulsarClient.builder().serviceUrl(serviceUrl).build();
        this.admin = new PulsarEventingAdminClient(adminUrl);
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getBrokerTechnology() {
        return "pulsar";
    }

    @Override
    public <T, K> EventProducer<T, K> newProducer(String namespace, String topicName, Class<T> valueClass, Class<K> keyClass,
                                                  Function<T, K> keyExtractor, EventProducerOptions producerOptions,
                                                  boolean createTopicIfMissing) {
        // The topic is checked or created before the Pulsar producer is built, so a missing topic
        // with createTopicIfMissing false fails with IllegalArgumentException and no producer is
        // made.
        prepareTopic(namespace, topicName, createTopicIfMissing);
        try {
            return new PulsarEventProducer<>(this, client, namespace, topicName, valueClass, keyClass, keyExtractor, producerOptions);
        } catch (PulsarClientException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public <T, K> EventConsumer<T, K> newConsumer(String namespace, Set<String> topicNames, boolean hasWildcard, String subscription,
                                                  Class<T> valueClass, Class<K> keyClass, EventConsumerOptions consumerOptions,
                                                  boolean createTopicIfMissing) {
        // With a wildcard the names are patterns rather than topics, so they are neither checked
        // nor created.
        if (!hasWildcard) {
            topicNames.forEach(topicName -> prepareTopic(namespace, topicName, createTopicIfMissing));
        }
        try {
            return new PulsarEventConsumer<>(this, client, namespace, topicNames, hasWildcard, subscription, valueClass, keyClass, consumerOptions);
        } catch (PulsarClientException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A missing topic is created, or refused, before the broker's auto-creation could make it.
     */
    private void prepareTopic(String namespace, String topicName, boolean createTopicIfMissing) {
        // createTopic returns the existing topic when one is found, so this branch works whether
        // or not the topic already exists.
        if (createTopicIfMissing) {
            admin.createTopic(namespace, topicName);
        } else if (admin.findTopic(namespace, topicName) == null) {
            throw new IllegalArgumentException("Topic not found: " + PulsarEventingAdminClient.fullTopicName(namespace, topicName));
        }
    }

    @Override
    public void close() {
        // The admin client is closed first; if closing the Pulsar connection then fails, the admin
        // client stays closed and the failure propagates as UncheckedIOException.
        admin.close();
        try {
            client.close();
        } catch (PulsarClientException e) {
            throw new UncheckedIOException(e);
        }
    }

}
