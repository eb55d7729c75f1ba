package org.jalrenor.eventing;

import java.util.Set;
import java.util.function.Function;

import org.jalrenor.eventing.consume.EventConsumer;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.produce.EventProducer;
import org.jalrenor.eventing.produce.EventProducerOptions;

/**
 * The entrypoint for the eventing solution.
 * Provides methods for creating producers and consumers.
 */
public interface EventingClient extends EventingClientContext {

    /**
     * Creates a new producer with the specified parameters.
     *
     * @param namespace           the namespace
     * @param topicName           the topic name
     * @param valueClass          the value class
     * @param keyClass            the key class, or {@link Void} if no key is needed
     * @param keyExtractor        the key extractor
     * @param producerOptions     producer options
     * @param createTopicIfMissing whether to create the topic if missing
     * @return a new {@link EventProducer} of the specified types
     */
    <T, K> EventProducer<T, K> newProducer(String namespace,
                                           String topicName,
                                           Class<T> valueClass,
                                           Class<K> keyClass,
                                           Function<T, K> keyExtractor,
                                           EventProducerOptions producerOptions,
                                           boolean createTopicIfMissing);

    /**
     * Creates a new producer within a namespace.
     *
     * @param namespace     the namespace
     * @param topicName     the topic name
     * @param valueClass    the value class
     * @param keyClass      the key class, or {@link Void} if no key is needed
     * @param keyExtractor  the key extractor
     * @return a new {@link EventProducer} of the specified types
     */
    default <T, K> EventProducer<T, K> newProducer(String namespace,
                                                   String topicName,
                                                   Class<T> valueClass,
                                                   Class<K> keyClass,
                                                   Function<T, K> keyExtractor) {
        // Passing null options leaves the choice of defaults to the implementation, and the topic
        // is created if it is missing.
        return newProducer(namespace, topicName, valueClass, keyClass, keyExtractor, null, true);
    }

    /**
     * Creates a new producer without specifying a namespace.
     *
     * @param topicName     the topic name
     * @param valueClass    the value class
     * @param keyClass      the key class, or {@link Void} if no key is needed
     * @param keyExtractor  the key extractor
     * @return a new {@link EventProducer} of the specified types
     */
    default <T, K> EventProducer<T, K> newProducer(String topicName,
                                                   Class<T> valueClass,
                                                   Class<K> keyClass,
                                                   Function<T, K> keyExtractor) {
        // Passing a null namespace leaves the namespace to the implementation, while options stay
        // null and missing topics are still created.
        return newProducer(null, topicName, valueClass, keyClass, keyExtractor, null, true);
    }

    /**
     * Creates a new consumer with the specified parameters.
     *
     * @param namespace           the namespace
     * @param topicNames          topic names
     * @param hasWildcard         whether the {@code topicNames} represents a topics wildcard
     * @param subscription        the subscription
     * @param valueClass          the value class
     * @param keyClass            the key class, or {@link Void} if no key is needed
     * @param consumerOptions     consumer options
     * @param createTopicIfMissing whether to create the topic if missing
     * @return a new {@link EventConsumer} of the specified types
     */
    <T, K> EventConsumer<T, K> newConsumer(String namespace,
                                           Set<String> topicNames,
                                           boolean hasWildcard,
                                           String subscription,
                                           Class<T> valueClass,
                                           Class<K> keyClass,
                                           EventConsumerOptions consumerOptions,
                                           boolean createTopicIfMissing);

    /**
     * Creates a new consumer for a single (non-wildcard) topic within a namespace.
     *
     * @param namespace         the namespace
     * @param topicName         the topic name
     * @param subscription      the subscription
     * @param valueClass        the value class
     * @param keyClass          the key class, or {@link Void} if no key is needed
     * @param consumerOptions   consumer options
     * @return a new {@link EventConsumer} of the specified types
     */
    default <T, K> EventConsumer<T, K> newConsumer(String namespace,
                                                   String topicName,
                                                   String subscription,
                                                   Class<T> valueClass,
                                                   Class<K> keyClass,
                                                   EventConsumerOptions consumerOptions) {
        // Set.of throws NullPointerException on a null topic name, so this overload and every
        // overload delegating to it need a non-null name.
        return newConsumer(namespace, Set.of(topicName), false, subscription, valueClass, keyClass, consumerOptions, true);
    }

    /**
     * Creates a new consumer for a single (non-wildcard) topic within a namespace with default options.
     *
     * @param namespace     the namespace
     * @param topicName     the topic name
     * @param subscription  the subscription
     * @param valueClass    the value class
     * @param keyClass      the key class, or {@link Void} if no key is needed
     * @return a new {@link EventConsumer} of the specified types
     */
    default <T, K> EventConsumer<T, K> newConsumer(String namespace,
                                                   String topicName,
                                                   String subscription,
                                                   Class<T> valueClass,
                                                   Class<K> keyClass) {
        // Null options are passed on, so default consumer settings come from the implementation.
        return newConsumer(namespace, topicName, subscription, valueClass, keyClass, null);
    }

    /**
     * Creates a new consumer for a single (non-wildcard) topic without specifying a namespace.
     *
     * @param topicName        the topic name
     * @param subscription     the subscription
     * @param valueClass       the value class
     * @param keyClass         the key class, or {@link Void} if no key is needed
     * @param consumerOptions  consumer options
     * @return a new {@link EventConsumer} of the specified types
     */
    default <T, K> EventConsumer<T, K> newConsumer(String topicName,
                                                   String subscription,
                                                   Class<T> valueClass,
                                                   Class<K> keyClass,
                                                   EventConsumerOptions consumerOptions) {
        // Null namespace here follows the same rule as the namespace-less producer overloads.
        return newConsumer(null, topicName, subscription, valueClass, keyClass, consumerOptions);
    }

    /**
     * Creates a new consumer for a single (non-wildcard) topic without specifying a namespace, with default options.
     *
     * @param topicName     the topic name
     * @param subscription  the subscription
     * @param valueClass    the value class
     * @param keyClass      the key class, or {@link Void} if no key is needed
     * @return a new {@link EventConsumer} of the specified types
     */
    default <T, K> EventConsumer<T, K> newConsumer(String topicName,
                                                   String subscription,
                                                   Class<T> valueClass,
                                                   Class<K> keyClass) {
        // This is the shortest form: no namespace, null options, a single topic, and topic
        // creation on.
        return newConsumer(topicName, subscription, valueClass, keyClass, null);
    }

}
