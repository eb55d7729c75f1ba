package org.jalrenor.eventing.produce;

import org.jalrenor.eventing.EventingClientContext;

/**
 * The producer context interface, exposing basic information about an {@link EventProducer}.
 */
public interface EventProducerContext extends EventingClientContext {

    /**
     * The namespace this producer is sending to.
     *
     * @return the namespace
     */
    String getNamespace();

    /**
     * The topic this producer is sending to.
     *
     * @return the topic name
     */
    String getTopicName();

    /**
     * The class of the event values.
     *
     * @return the value class
     */
    Class<?> getValueClass();

    /**
     * The class of the event keys.
     *
     * @return the key class
     */
    Class<?> getKeyClass();

}
