/*
 * Starting read position that a consumer can request through its options.
 */
package org.jalrenor.eventing.consume;

public enum InitialPosition {
    DEFAULT, EARLIEST, LATEST
}
