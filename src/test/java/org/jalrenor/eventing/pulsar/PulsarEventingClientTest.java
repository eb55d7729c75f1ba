/*
 * Runs end-to-end tests of PulsarEventingClient producers and consumers against the broker from
 * the PulsarBroker extension. They cover send-and-receive round trips, keys, properties and event
 * time, multi-topic and wildcard consumers, partitions, receive size caps, producer and consumer
 * interceptors, acknowledgement timeouts, refusing missing topics, compression and truncation. A
 * single static client is created before all tests and closed after them. Each test therefore uses
 * its own topic names so that events from one test never reach another.
 */
package org.jalrenor.eventing.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.jalrenor.eventing.consume.EventConsumer;
import org.jalrenor.eventing.consume.EventConsumerContext;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.consume.IncomingEventInterceptor;
import org.jalrenor.eventing.consume.InitialPosition;
import org.jalrenor.eventing.produce.DefaultOutgoingEventBuilder;
import org.jalrenor.eventing.produce.EventProducer;
import org.jalrenor.eventing.produce.EventProducerContext;
import org.jalrenor.eventing.produce.EventProducerOptions;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEventBatchInterceptor;
import org.jalrenor.eventing.produce.OutgoingEventInterceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(PulsarBroker.class)
class PulsarEventingClientTest {

    /**
     * Structured value type; its amount also serves as a key extractor in one test.
     */
    record Order(String id, int amount) {
    }

    /**
     * Component names match the getter names, so the record accessors implement
     * EventProducerOptions directly.
     */
    record ProducerOptions(List<OutgoingEventBatchInterceptor> getBatchInterceptors, List<OutgoingEventInterceptor> getInterceptors,
                           long getMinCompressSize) implements EventProducerOptions {
    }

    /**
     * Tests pass null for any option they leave unset, as EARLIEST does for everything but the
     * initial position.
     */
    record ConsumerOptions(InitialPosition getInitialPosition, Integer getMaxBatchSize, Integer getMinBatchSize, Duration getAckTimeout,
                           List<IncomingEventInterceptor> getInterceptors) implements EventConsumerOptions {
    }

    private static final Duration WAIT = Duration.ofSeconds(3);
    /**
     * Starts reading at the earliest event, so a subscription created after events were sent still
     * gets them.
     */
    private static final ConsumerOptions EARLIEST = new ConsumerOptions(InitialPosition.EARLIEST, null, null, null, null);

    private static PulsarEventingClient client;

    @BeforeAll
    static void connect() throws Exception {
        client = new PulsarEventingClient("test-client", PulsarBroker.SERVICE_URL, PulsarBroker.ADMIN_URL);
    }

    @AfterAll
    static void close() {
        client.close();
    }

    private static <T, K> List<T> values(List<IncomingEvent<T, K>> events) {
        return events.stream().map(IncomingEvent::getValue).toList();
    }

    @Test
    void sendsValuesWithoutKeysAndReceivesThem() throws Exception {
        // The consumer is opened before the producer, so its subscription exists when "a" and "b"
        // are sent.
        try (EventConsumer<String, Void> consumer = client.newConsumer("plain", "sub", String.class, Void.class);
             EventProducer<String, Void> producer = client.newProducer("plain", String.class, Void.class, null)) {
            assertEquals("test-client", producer.getClientId());
            // The consumer object also implements EventConsumerContext, which reports the broker
            // technology.
            assertEquals("pulsar", ((EventConsumerContext) consumer).getBrokerTechnology());
            producer.sendBatch(List.of("a", "b"));
            List<IncomingEvent<String, Void>> events = consumer.receive(WAIT);
            assertEquals(List.of("a", "b"), values(events));
            IncomingEvent<String, Void> event = events.get(0);
            assertNull(event.getKey());
            assertNull(event.getEventTime());
            // No event time was set and the topic has no partitions, so both read back as null.
            assertNull(event.getPartition());
            // A bare topic name lands in public/default.
            assertEquals("public/default", event.getNamespace());
            assertEquals("plain", event.getTopicName());
            assertEquals(0, event.getRetryCount());
            assertEquals(event.getClientPollTime(), event.getConsumerReceiveTime());
            // Poll time and consumer receive time are equal here, and the broker publish time must
            // not be later than the poll.
            assertTrue(!event.getBrokerPublishTime().isAfter(event.getClientPollTime()));
            consumer.acknowledgeBatch(events);
        }
    }

    @Test
    void sendsBuiltEventsWithKeysPropertiesAndEventTime() throws Exception {
        // A fixed instant makes the event-time comparison below exact.
        Instant time = Instant.ofEpochMilli(1_700_000_000_000L);
        // Order::amount would give key 5, but the explicit setKey(42) is expected to win.
        try (EventProducer<Order, Integer> producer = client.newProducer("public/orders", "built", Order.class, Integer.class, Order::amount);
             EventConsumer<Order, Integer> consumer = client.newConsumer("public/orders", "built", "sub", Order.class, Integer.class, EARLIEST)) {
            producer.sendEventBatch(List.of(new DefaultOutgoingEventBuilder<Order, Integer>()
                    .setValue(new Order("o-1", 5)).setKey(42).setEventTime(time).addProperty("count", 7)));
            IncomingEvent<Order, Integer> event = consumer.receive(WAIT, 1).get(0);
            assertEquals(new Order("o-1", 5), event.getValue());
            assertEquals(42, event.getKey());
            // The integer property 7 comes back as the string "7".
            assertEquals(Map.of("count", "7"), event.getProperties());
            assertEquals(time, event.getEventTime());
            assertEquals("public/orders", event.getNamespace());
            event.acknowledge();
        }
    }

    @Test
    void consumesSeveralTopicsByNameAndByWildcard() throws Exception {
        // Each key equals its value, so the event from multi-1 carries key "x".
        try (EventProducer<String, String> first = client.newProducer("multi-1", String.class, String.class, value -> value);
             EventProducer<String, String> second = client.newProducer("multi-2", String.class, String.class, value -> value);
             EventConsumer<String, String> named = client.newConsumer(null, Set.of("multi-1", "multi-2"), false, "sub", String.class, String.class, EARLIEST, false);
             EventConsumer<String, String> wildcard = client.newConsumer(null, Set.of("multi-\\d"), true, "wild", String.class, String.class, EARLIEST, false)) {
            first.sendBatch(List.of("x"));
            second.sendBatch(List.of("y"));
            // The two consumers use separate subscriptions, so each gets both events
            // independently.
            for (EventConsumer<String, String> consumer : List.of(named, wildcard)) {
                List<IncomingEvent<String, String>> events = consumer.receive(WAIT, 2);
                assertEquals(Set.of("multi-1", "multi-2"), Set.copyOf(events.stream().map(IncomingEvent::getTopicName).toList()));
                assertEquals("x", events.stream().filter(event -> event.getTopicName().equals("multi-1")).findFirst().orElseThrow().getKey());
            }
        }
    }

    @Test
    void givesTheBaseNameAndPartitionOfAPartitionedTopic() throws Exception {
        // Creates the topic with 2 partitions before the producer opens, so the sends go to a
        // partitioned topic.
        new PulsarEventingAdminClient(PulsarBroker.ADMIN_URL).createTopic(null, "parted", 2);
        try (EventProducer<String, String> producer = client.newProducer("parted", String.class, String.class, value -> value);
             EventConsumer<String, String> consumer = client.newConsumer("parted", "sub", String.class, String.class, EARLIEST)) {
            producer.sendBatch(List.of("a", "b", "c", "d", "e", "f"));
            List<IncomingEvent<String, String>> events = consumer.receive(WAIT, 6);
            assertEquals(6, events.size());
            // Events report the base name "parted" and not a per-partition name.
            assertEquals(Set.of("parted"), Set.copyOf(events.stream().map(IncomingEvent::getTopicName).toList()));
            // With six distinct keys, the test expects events to have come from both partitions 0
            // and 1.
            assertEquals(Set.of(0, 1), Set.copyOf(events.stream().map(IncomingEvent::getPartition).toList()));
        }
    }

    @Test
    void capsWhatReceiveReturns() throws Exception {
        try (EventProducer<Integer, Void> producer = client.newProducer("caps", Integer.class, Void.class, null);
             EventConsumer<Integer, Void> max = client.newConsumer("caps", "max", Integer.class, Void.class,
                     new ConsumerOptions(InitialPosition.EARLIEST, 3, null, null, null));
             EventConsumer<Integer, Void> min = client.newConsumer("caps", "min", Integer.class, Void.class,
                     new ConsumerOptions(InitialPosition.EARLIEST, null, 2, null, null))) {
            producer.sendBatch(List.of(1, 2, 3, 4, 5));
            assertEquals(List.of(1, 2, 3), values(max.receive(WAIT)));
            // An explicit count of 1 caps below the max, so only 4 is returned next.
            assertEquals(List.of(4), values(max.receive(WAIT, 1)));
            long start = System.nanoTime();
            // With a min batch size of 2, the receive returns [1, 2] once two events are available
            // instead of using up the full minute; the 30 second bound checks this.
            assertEquals(List.of(1, 2), values(min.receive(Duration.ofMinutes(1))));
            assertTrue(System.nanoTime() - start < Duration.ofSeconds(30).toNanos());
        }
    }

    @Test
    void producerInterceptorsReplaceBatchesAndEvents() throws Exception {
        List<String> calls = new ArrayList<>();
        // Duplicates the first event, so a batch of 2 is sent as 3.
        OutgoingEventBatchInterceptor appending = new OutgoingEventBatchInterceptor() {
            @Override
            public <T, K> List<OutgoingEvent<T, K>> beforeSendEventBatch(EventProducerContext context, List<OutgoingEvent<T, K>> events) {
                List<OutgoingEvent<T, K>> batch = new ArrayList<>(events);
                batch.add(events.get(0));
                return batch;
            }

            @Override
            public <T, K> void afterSendEventBatch(EventProducerContext context, List<OutgoingEvent<T, K>> events, Duration duration, Exception error) {
                // Records the final batch size, whether a non-negative duration was given, and the
                // error (or null).
                calls.add("batch " + events.size() + " " + (duration.isNegative() ? "negative" : "timed") + " " + error);
            }
        };
        OutgoingEventInterceptor replacing = new OutgoingEventInterceptor() {
            @Override
            @SuppressWarnings("unchecked")
            public <T, K> OutgoingEvent<T, K> beforeSendEvent(EventProducerContext context, OutgoingEvent<T, K> event, int index, int size) {
                calls.add("before " + index + "/" + size);
                // Replaces only index 1 with a fresh event whose value is "replaced"; the after
                // hooks then see that replacement.
                return index == 1 ? new DefaultOutgoingEventBuilder<T, K>().setValue((T) "replaced") : event;
            }

            @Override
            public <T, K> void afterSendEvent(EventProducerContext context, OutgoingEvent<T, K> event, int index, int size, Duration duration, Exception error) {
                calls.add("after " + index + " " + event.getValue());
            }
        };
        // Declines the producer, so its before hook must never run; the AssertionError would fail
        // the test if it did.
        OutgoingEventInterceptor unsupported = new OutgoingEventInterceptor() {
            @Override
            public boolean supportsProducer(EventProducerContext context) {
                return false;
            }

            @Override
            public <T, K> OutgoingEvent<T, K> beforeSendEvent(EventProducerContext context, OutgoingEvent<T, K> event, int index, int size) {
                throw new AssertionError("called for a producer it does not support");
            }
        };
        // The unsupported interceptor is listed first to show that skipping it does not stop the
        // next one from running.
        ProducerOptions options = new ProducerOptions(List.of(appending), List.of(unsupported, replacing), 0);
        try (EventConsumer<String, Void> consumer = client.newConsumer("intercepted", "sub", String.class, Void.class);
             EventProducer<String, Void> producer = client.newProducer(null, "intercepted", String.class, Void.class, null, options, true)) {
            producer.sendBatch(List.of("a", "b"));
            // Every before hook sees size 3 after the batch interceptor has appended. All
            // per-event after hooks run before the batch after hook, which gets a null error on
            // success.
            assertEquals(List.of("before 0/3", "before 1/3", "before 2/3", "after 0 a", "after 1 replaced", "after 2 a", "batch 3 timed null"), calls);
            assertEquals(List.of("a", "replaced", "a"), values(consumer.receive(WAIT)));
            // The resource block closes the producer again afterwards, so a second close must not
            // fail.
            producer.close();
            // Sending after close throws IOException.
            assertThrows(IOException.class, () -> producer.sendBatch(List.of("late")));
            // The batch after hook still runs on the failed send: "late" plus its appended
            // duplicate gives size 2, and the error is the exception.
            assertTrue(calls.get(calls.size() - 1).matches("batch 2 timed .*Exception.*"));
        }
    }

    @Test
    void consumerInterceptorsFilterWhatTheCallerGets() throws Exception {
        IncomingEventInterceptor filtering = new IncomingEventInterceptor() {
            @Override
            public <T, K> List<IncomingEvent<T, K>> beforeReturnReceivedEvents(EventConsumerContext context, List<IncomingEvent<T, K>> events) {
                // Drops every event whose value is "drop" before the caller sees the list.
                return events.stream().filter(event -> !event.getValue().equals("drop")).toList();
            }
        };
        // Would drop everything, but it declines the consumer, so "keep" survives.
        IncomingEventInterceptor unsupported = new IncomingEventInterceptor() {
            @Override
            public boolean supportsConsumer(EventConsumerContext context) {
                return false;
            }

            @Override
            public <T, K> List<IncomingEvent<T, K>> beforeReturnReceivedEvents(EventConsumerContext context, List<IncomingEvent<T, K>> events) {
                return List.of();
            }
        };
        try (EventProducer<String, Void> producer = client.newProducer("filtered", String.class, Void.class, null);
             EventConsumer<String, Void> consumer = client.newConsumer("filtered", "sub", String.class, Void.class,
                     new ConsumerOptions(InitialPosition.EARLIEST, null, null, null, List.of(filtering, unsupported)))) {
            producer.sendBatch(List.of("keep", "drop"));
            assertEquals(List.of("keep"), values(consumer.receive(WAIT)));
        }
    }

    @Test
    void redeliversOnlyWhatIsNotAcknowledgedInTime() throws Exception {
        try (EventProducer<String, Void> producer = client.newProducer("acks", String.class, Void.class, null);
             EventConsumer<String, Void> consumer = client.newConsumer("acks", "sub", String.class, Void.class,
                     new ConsumerOptions(InitialPosition.EARLIEST, null, null, Duration.ofSeconds(1), null))) {
            producer.sendBatch(List.of("acked", "late"));
            List<IncomingEvent<String, Void>> events = consumer.receive(WAIT, 2);
            // Only "acked" is acknowledged. "late" is redelivered after the timeout with a retry
            // count of 1, and the 10 second wait leaves room for that.
            consumer.acknowledge(events.get(0));
            IncomingEvent<String, Void> redelivered = consumer.receive(Duration.ofSeconds(10), 1).get(0);
            assertEquals("late", redelivered.getValue());
            assertEquals(1, redelivered.getRetryCount());
            redelivered.acknowledge();
            // With both events acknowledged, nothing more arrives within WAIT, and receive gives
            // an empty list.
            assertEquals(List.of(), consumer.receive(WAIT));
        }
    }

    @Test
    void refusesAMissingTopicWhenNotToCreateIt() {
        // The false final flag makes both factories throw IllegalArgumentException for a topic
        // that does not exist.
        assertThrows(IllegalArgumentException.class, () -> client.newProducer(null, "missing", String.class, Void.class, null, null, false));
        assertThrows(IllegalArgumentException.class,
                () -> client.newConsumer(null, Set.of("missing"), false, "sub", String.class, Void.class, null, false));
    }

    @Test
    void compressesBatchesFromTheMinimumSizeOn() throws Exception {
        // A 10,000-character run of one letter compresses to very little.
        String value = "x".repeat(10_000);
        for (String topic : List.of("compressed", "uncompressed")) {
            try (EventProducer<String, Void> producer = client.newProducer(null, topic, String.class, Void.class, null,
                    new ProducerOptions(List.of(), List.of(), topic.equals("compressed") ? 0 : 1_000_000), true)) {
                producer.sendBatch(List.of(value));
            }
        }
        try (PulsarAdmin admin = PulsarAdmin.builder().serviceHttpUrl(PulsarBroker.ADMIN_URL).build()) {
            // The broker's bytes-in counter tells the two apart: under 1,000 when compressed, over
            // 10,000 when not.
            assertTrue(admin.topics().getStats("compressed").getBytesInCounter() < 1_000);
            assertTrue(admin.topics().getStats("uncompressed").getBytesInCounter() > 10_000);
        }
    }

    @Test
    void deletesAllEventsForOldAndNewSubscriptions() throws Exception {
        PulsarEventingAdminClient admin = new PulsarEventingAdminClient(PulsarBroker.ADMIN_URL);
        // Opening and closing a consumer leaves the "old" subscription in place before any events
        // are sent.
        client.newConsumer("truncated", "old", String.class, Void.class, EARLIEST).close();
        try (EventProducer<String, Void> producer = client.newProducer("truncated", String.class, Void.class, null)) {
            producer.sendBatch(List.of("a", "b", "c"));
            // Removes "a", "b" and "c"; only "after", sent once the truncation is done, should
            // remain.
            assertTrue(admin.deleteAllEvents(null, "truncated"));
            producer.sendBatch(List.of("after"));
        }
        // Both the older subscription and one created afterwards from the earliest position see
        // only "after".
        for (String subscription : List.of("old", "new")) {
            try (EventConsumer<String, Void> consumer = client.newConsumer("truncated", subscription, String.class, Void.class, EARLIEST)) {
                assertEquals(List.of("after"), values(consumer.receive(WAIT)));
            }
        }
        admin.close();
    }

}
