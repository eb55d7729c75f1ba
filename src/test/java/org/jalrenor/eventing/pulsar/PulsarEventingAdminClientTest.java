/*
 * Tests PulsarEventingAdminClient against the broker that the PulsarBroker extension provides. It
 * creates plain and partitioned topics, looks them up by exact name and by regex, and deletes
 * them. One client is opened from the broker's admin URL before all tests and closed after them,
 * so both tests share it and use distinct topic names.
 */
package org.jalrenor.eventing.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.jalrenor.eventing.admin.TopicInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(PulsarBroker.class)
class PulsarEventingAdminClientTest {

    private static PulsarEventingAdminClient admin;

    @BeforeAll
    static void connect() throws Exception {
        admin = new PulsarEventingAdminClient(PulsarBroker.ADMIN_URL);
    }

    @AfterAll
    static void close() {
        admin.close();
    }

    @Test
    void createsPlainAndPartitionedTopicsInANewNamespace() {
        TopicInfo plain = admin.createTopic("public/admin-new", "plain");
        TopicInfo partitioned = admin.createTopic("public/admin-new", "parted", 3);
        // A plain topic reports 0 partitions, and the partitioned one reports the 3 it was created
        // with.
        assertEquals(0, plain.getNumPartitions());
        assertEquals(3, partitioned.getNumPartitions());
        assertEquals("public/admin-new", plain.getNamespace());
        // Creating an existing topic with a null partition count is expected to return the same
        // info as before, not fail.
        assertEquals(partitioned, admin.createTopic("public/admin-new", "parted", null));
        assertEquals(plain, admin.findTopic("public/admin-new", "plain"));
        assertNull(admin.findTopic("public/admin-new", "missing"));
        // A missing topic and a missing namespace both give null rather than an exception.
        assertNull(admin.findTopic("public/no-such-namespace", "plain"));
    }

    @Test
    void findsAndDeletesByWildcard() {
        // A null namespace resolves to public/default, as the expected infos below show.
        admin.createTopic(null, "wild-a");
        admin.createTopic(null, "wild-b", 2);
        admin.createTopic(null, "other-wild-c");
        // "wild-.*" must match the whole name: other-wild-c contains "wild-c" but is left out, so
        // two topics are found and two deleted.
        Set<TopicInfo> found = admin.findTopicsByWildcard(null, "wild-.*");
        assertEquals(Set.of(new PulsarEventingAdminClient.PulsarTopicInfo("public/default", "wild-a", 0),
                new PulsarEventingAdminClient.PulsarTopicInfo("public/default", "wild-b", 2)), found);
        assertEquals(2, admin.deleteTopicsByWildcard(null, "wild-.*"));
        assertTrue(admin.findTopicsByWildcard(null, "wild-.*").isEmpty());
        assertTrue(admin.deleteTopic(null, "other-wild-c"));
        // Deleting reports true the first time and false once the topic is gone.
        assertFalse(admin.deleteTopic(null, "other-wild-c"));
    }

}
