package telnolor.pubsub.cluster;

/**
 * The clustered strategy for a partitioned cluster; the repository takes the total node count and the FINEST
 * statistics from the database under it.
 */
public class PartitionedStrategy extends ClusteredNodeStrategy {
}
