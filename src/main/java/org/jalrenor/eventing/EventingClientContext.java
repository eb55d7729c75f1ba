/*
 * Identity that clients, producers and consumers share: client id and broker technology.
 */
package org.jalrenor.eventing;

public interface EventingClientContext {

    String getClientId();
    String getBrokerTechnology();

}
