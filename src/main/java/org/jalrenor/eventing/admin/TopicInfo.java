package org.jalrenor.eventing.admin;

/**
 * Information about a topic.
 */
public interface TopicInfo {

    /**
     * The namespace of the topic.
     *
     * @return The namespace.
     */
    String getNamespace();

    /**
     * The name of the topic.
     *
     * @return the topic name.
     */
    String getTopicName();

    /**
     * The number of partitions of the topic.
     * <p>
     * For a topic that is <b>not partitioned</b>, this value will be <b>0</b>,
     * and its name will **not** contain the prefix indicating partitions, using the format:
     * <code>
     * persistent://&lt;tenant&gt;/&lt;namespace&gt;/&lt;topic-name&gt;
     * </code>
     * <p>
     * For a topic that <b>is partitioned</b>, its name will contain the prefix with the partition for each number,
     * using the format:
     * <code>
     * persistent://&lt;tenant&gt;/&lt;namespace&gt;/&lt;topic-name&gt;-partition-&lt;partitionNum&gt;
     * </code>
     *
     * @return The number of partitions.
     */
    int getNumPartitions();

}
