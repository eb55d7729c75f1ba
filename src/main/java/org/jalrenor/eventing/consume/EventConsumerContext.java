/*
 * Describes a consumer to incoming interceptors: namespace, topics, wildcard flag, and value and
 * key classes.
 */
package org.jalrenor.eventing.consume;

import java.util.Set;

import org.jalrenor.eventing.EventingClientContext;

public interface EventConsumerContext extends EventingClientContext {

    String getNamespace();

    Set<String> getTopics();

    boolean isWildcard();

    Class<?> getValueClass();

    Class<?> getKeyClass();

}
