package org.jalrenor.eventing.admin;

import java.util.Collection;
import java.util.Set;

/**
 * Client for managing topics and their events.
 */
public interface EventingAdminClient {

    /**
     * Finds the specified topic.
     *
     * @param namespace Namespace of the topic.
     * @param topicName Topic name to find.
     * @return The topic info, or null if not found.
     */
    TopicInfo findTopic(String namespace, String topicName);

    /**
     * Finds multiple topics in a namespace based on a wildcard pattern.
     *
     * @param namespace Namespace of the topic.
     * @param wildcard  The wildcard pattern to find topics by.
     * @return The topic info, or an empty set if not found.
     */
    Set<TopicInfo> findTopicsByWildcard(String namespace, String wildcard);

    /**
     * Creates a new topic in the specified namespace.
     *
     * @param namespace     Namespace of the topic.
     * @param topicName     The name of the new topic to create.
     * @param numPartitions The number of partitions for the new topic.
     * @return The created or existing topic info.
     */
    TopicInfo createTopic(String namespace, String topicName, Integer numPartitions);

    /**
     * Creates a new topic in the specified namespace.
     *
     * @param namespace Namespace of the topic.
     * @param topicName The name of the new topic to create.
     * @return The created or existing topic info.
     */
    default TopicInfo createTopic(String namespace, String topicName) {
        // A null partition count leaves the partitioning decision to the implementation.
        return createTopic(namespace, topicName, null);
    }

    /**
     * Deletes the specified topic.
     *
     * @param namespace Namespace of the topic.
     * @param topicName The topic name.
     * @return True if deleted, or false if not found.
     */
    boolean deleteTopic(String namespace, String topicName);

    /**
     * Deletes multiple topics in a namespace.
     *
     * @param namespace  Namespace of the topics.
     * @param topicNames The names of the topics to delete.
     * @return The number of topics deleted from the list.
     */
    default int deleteTopics(String namespace, Collection<String> topicNames) {
        // This counts only topics that deleteTopic reports as deleted, so names not found are
        // skipped, not treated as errors. For example, three names with one missing gives 2.
        int deletedCount = 0;
        // Deletion runs one topic at a time with no rollback, so an exception midway leaves the
        // earlier topics already deleted.
        for (String topicName : topicNames) {
            if (deleteTopic(namespace, topicName)) {
                deletedCount++;
            }
        }
        return deletedCount;
    }

    /**
     * Deletes multiple topics in a namespace based on a wildcard pattern.
     *
     * @param namespace Namespace of the topics.
     * @param wildcard  The wildcard pattern to find topics by.
     * @return The number of deleted topics.
     */
    default int deleteTopicsByWildcard(String namespace, String wildcard) {
        // Topics are matched and deleted in two separate steps, so a topic created between those
        // steps is not deleted.
        Set<TopicInfo> matchingTopics = findTopicsByWildcard(namespace, wildcard);
        // An empty match set gives an empty list, so this returns 0 without calling deleteTopic.
        return deleteTopics(namespace, matchingTopics.stream().map(TopicInfo::getTopicName).toList());
    }

    /**
     * Deletes all events in the specified topic.
     * Note: This operation is irreversible.
     *
     * @param namespace Namespace of the topic.
     * @param topicName The topic name.
     * @return Whether the operation was successful
     */
    boolean deleteAllEvents(String namespace, String topicName);

}
