// Stand-in for the configuration of a leaf node, the kind of node that holds items.
package telnolor.pubsub;

public class LeafNodeConfig extends AbstractNodeConfig {
}
