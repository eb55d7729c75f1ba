package org.jalrenor.eventing.pulsar;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.common.naming.TopicName;
import org.jalrenor.eventing.admin.EventingAdminClient;
import org.jalrenor.eventing.admin.TopicInfo;

/**
 * Manages Pulsar topics through Pulsar's admin client. A null namespace means Pulsar's public/default.
 */
public class PulsarEventingAdminClient implements EventingAdminClient, AutoCloseable {

    static final String DEFAULT_NAMESPACE = "public/default";

    /**
     * The record components are named after the getters of {@link TopicInfo}, so they implement it.
     */
    record PulsarTopicInfo(String getNamespace, String getTopicName, int getNumPartitions) implements TopicInfo {
    }

    /**
     * A checked PulsarAdminException cannot leave a Supplier lambda; this interface lets call()
     * wrap it.
     */
    private interface AdminCall<R> {
        R call() throws PulsarAdminException;
    }

    private final PulsarAdmin admin;

    public PulsarEventingAdminClient(String adminUrl) throws PulsarClientException {
        this.admin = PulsarAdmin.builder().serviceHttpUrl(adminUrl).build();
    }

    static String namespaceOrDefault(String namespace) {
        return namespace == null ? DEFAULT_NAMESPACE : namespace;
    }

    static String fullTopicName(String namespace, String topicName) {
        return "persistent://" + namespaceOrDefault(namespace) + "/" + topicName;
    }

    @Override
    public TopicInfo findTopic(String namespace, String topicName) {
        // The name is quoted so characters such as "." match only themselves.
        return findTopicsByWildcard(namespace, Pattern.quote(topicName)).stream().findFirst().orElse(null);
    }

    /**
     * The wildcard is a regular expression matched against the whole topic name, as Pulsar's topics pattern is;
     * the partitions of a partitioned topic are not listed on their own.
     */
    @Override
    public Set<TopicInfo> findTopicsByWildcard(String namespace, String wildcard) {
        String ns = namespaceOrDefault(namespace);
        // An invalid expression throws PatternSyntaxException.
        Pattern pattern = Pattern.compile(wildcard);
        Set<TopicInfo> topics = new HashSet<>();
        try {
            for (String partitioned : admin.topics().getPartitionedTopicList(ns)) {
                // getLocalName drops the scheme and namespace, so the pattern is matched against
                // the bare name.
                String name = TopicName.get(partitioned).getLocalName();
                if (pattern.matcher(name).matches()) {
                    // Each matching partitioned topic costs one more admin call for its partition
                    // count.
                    topics.add(new PulsarTopicInfo(ns, name, admin.topics().getPartitionedTopicMetadata(partitioned).partitions));
                }
            }
            for (String topic : admin.topics().getList(ns)) {
                TopicName topicName = TopicName.get(topic);
                // getList also returns the "-partition-N" topics; they are skipped here, and so
                // are non-persistent topics.
                if (!topicName.isPartitioned() && topicName.isPersistent() && pattern.matcher(topicName.getLocalName()).matches()) {
                    topics.add(new PulsarTopicInfo(ns, topicName.getLocalName(), 0));
                }
            }
        } catch (PulsarAdminException.NotFoundException e) {
            // The namespace is missing, so it holds no topics.
        } catch (PulsarAdminException e) {
            throw new IllegalStateException(e);
        }
        return topics;
    }

    /**
     * A null or 0 partition count makes a topic that is not partitioned; a missing namespace is created first.
     */
    @Override
    public TopicInfo createTopic(String namespace, String topicName, Integer numPartitions) {
        // An existing topic is returned as it is, even when its partition count differs from the
        // one asked for.
        TopicInfo existing = findTopic(namespace, topicName);
        if (existing != null) {
            return existing;
        }
        String ns = namespaceOrDefault(namespace);
        String fullName = fullTopicName(ns, topicName);
        // A negative count also makes a topic that is not partitioned, because only counts above 0
        // partition.
        int partitions = numPartitions == null ? 0 : numPartitions;
        call(() -> {
            try {
                // Creating the namespace is tried on every create.
                admin.namespaces().createNamespace(ns);
            } catch (PulsarAdminException.ConflictException e) {
                // The namespace exists already.
            }
            if (partitions > 0) {
                admin.topics().createPartitionedTopic(fullName, partitions);
            } else {
                admin.topics().createNonPartitionedTopic(fullName);
            }
            return null;
        });
        // The partition count is reported as requested, with 0 for null.
        return new PulsarTopicInfo(ns, topicName, partitions);
    }

    /**
     * A partitioned topic is deleted with its partitions.
     */
    @Override
    public boolean deleteTopic(String namespace, String topicName) {
        TopicInfo topic = findTopic(namespace, topicName);
        if (topic == null) {
            return false;
        }
        String fullName = fullTopicName(namespace, topicName);
        call(() -> {
            if (topic.getNumPartitions() > 0) {
                // The force flag is set on both deletes.
                admin.topics().deletePartitionedTopic(fullName, true);
            } else {
                admin.topics().delete(fullName, true);
            }
            return null;
        });
        return true;
    }

    /**
     * Pulsar's truncate keeps the ledger that is open, so the topic is unloaded first to close it.
     */
    @Override
    public boolean deleteAllEvents(String namespace, String topicName) {
        if (findTopic(namespace, topicName) == null) {
            return false;
        }
        String fullName = fullTopicName(namespace, topicName);
        call(() -> {
            admin.topics().unload(fullName);
            admin.topics().truncate(fullName);
            return null;
        });
        return true;
    }

    private static <R> R call(AdminCall<R> call) {
        try {
            return call.call();
        } catch (PulsarAdminException e) {
            // Admin failures leave as unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        admin.close();
    }

}
