// Stand-in for the pubsub component's configuration bean; the cluster code only takes it by injection.
package telnolor.pubsub;

public class PubSubConfig {
}
