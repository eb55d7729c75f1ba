/*
 * Runs against a Pulsar broker and creates topic "fruits" in namespace public/example. It then
 * sends three raw values and two built events through a producer whose interceptor stamps each
 * event with the client id. It receives up to five events, prints them and acknowledges them, and
 * finally deletes the topic. The resources are closed in reverse order of opening, so the producer
 * and consumer close before the topic is deleted, and the client and admin client close after
 * that.
 */
package org.jalrenor.eventing.example;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.jalrenor.eventing.consume.EventConsumer;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.produce.DefaultOutgoingEventBuilder;
import org.jalrenor.eventing.produce.EventProducer;
import org.jalrenor.eventing.produce.EventProducerContext;
import org.jalrenor.eventing.produce.EventProducerOptions;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEventBatchInterceptor;
import org.jalrenor.eventing.produce.OutgoingEventInterceptor;
import org.jalrenor.eventing.pulsar.PulsarEventingAdminClient;
import org.jalrenor.eventing.pulsar.PulsarEventingClient;

/**
 * Sends values and built events to a new topic through an intercepted producer, then receives, prints and
 * acknowledges them and deletes the topic. Arguments: [serviceUrl [adminUrl]], by default the README's local broker.
 */
public class EventingExample {

    public static void main(String[] args) throws Exception {
        String serviceUrl = args.length > 0 ? args[0] : "pulsar://localhost:6650";
        String adminUrl = args.length > 1 ? args[1] : "http://localhost:8080";
        // The interceptor adds a "sentBy" property holding the client id, here "example". It
        // mutates the event's own property map and returns the same event.
        OutgoingEventInterceptor stamping = new OutgoingEventInterceptor() {
            @Override
            public <T, K> OutgoingEvent<T, K> beforeSendEvent(EventProducerContext context, OutgoingEvent<T, K> event, int index, int size) {
                event.getProperties().put("sentBy", context.getClientId());
                return event;
            }
        };
        EventProducerOptions options = new EventProducerOptions() {
            @Override
            public List<OutgoingEventBatchInterceptor> getBatchInterceptors() {
                return List.of();
            }

            @Override
            public List<OutgoingEventInterceptor> getInterceptors() {
                return List.of(stamping);
            }
        };
        try (PulsarEventingAdminClient admin = new PulsarEventingAdminClient(adminUrl);
             PulsarEventingClient client = new PulsarEventingClient("example", serviceUrl, adminUrl)) {
            // The topic is created in advance, so the producer below can pass createTopicIfMissing
            // false and still find it.
            admin.createTopic("public/example", "fruits");
            // The consumer subscribes before anything is sent, so the five messages arrive after
            // the subscription exists and are delivered even from the latest position.
            try (EventConsumer<String, String> consumer = client.newConsumer("public/example", "fruits", "printer", String.class, String.class);
                 EventProducer<String, String> producer = client.newProducer("public/example", "fruits", String.class, String.class,
                         value -> value.substring(0, 1), options, false)) {
                // The key extractor keys each value by its first letter, so these are sent with
                // keys "a", "b" and "c".
                producer.sendBatch(List.of("apple", "banana", "cherry"));
                producer.sendEventBatch(List.of(
                        new DefaultOutgoingEventBuilder<String, String>().setValue("date").setKey("d").addProperty("color", "brown"),
                        new DefaultOutgoingEventBuilder<String, String>().setValue("elderberry").setKey("e").setEventTime(Instant.now())));
                // Five events were sent, so this returns once it holds five or when ten seconds
                // pass, whichever comes first.
                List<IncomingEvent<String, String>> events = consumer.receive(Duration.ofSeconds(10), 5);
                for (IncomingEvent<String, String> event : events) {
                    // Each printed property map includes "sentBy" added by the interceptor; "date"
                    // also carries "color".
                    System.out.printf("topic=%s key=%s value=%s properties=%s retries=%d%n", event.getTopicName(), event.getKey(),
                            event.getValue(), event.getProperties(), event.getRetryCount());
                }
                // Only the events actually received are acknowledged; any that did not arrive
                // within the timeout stay unacknowledged.
                consumer.acknowledgeBatch(events);
            }
            admin.deleteTopic("public/example", "fruits");
        }
    }

}
