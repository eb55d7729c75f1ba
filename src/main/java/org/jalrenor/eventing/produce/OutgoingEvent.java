/*
 * Marker type for events given to producers; adds nothing to Event.
 */
package org.jalrenor.eventing.produce;

import org.jalrenor.eventing.Event;

public interface OutgoingEvent<T, K> extends Event<T, K> {

}
