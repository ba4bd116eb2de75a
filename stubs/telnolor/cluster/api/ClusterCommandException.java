// Stand-in for the cluster API's failure of a cluster command.
package telnolor.cluster.api;

public class ClusterCommandException extends Exception {
}
