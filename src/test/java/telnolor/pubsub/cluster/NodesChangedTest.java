/*
 * Checks how changes made through one node reach the repositories and notifications of the others.
 * The tests cover publish and retract notifications, the collection tree and node configuration,
 * affiliations, subscriptions, account removal, and node counts and statistics under both
 * strategies. NodesChangedCommand is also run directly with a queue of change elements. Every
 * subscriber must be notified exactly once, by the node that holds its session or that its bare
 * JID's hash picks.
 */
package telnolor.pubsub.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.junit.Test;

import telnolor.pubsub.Affiliation;
import telnolor.pubsub.LeafNodeConfig;
import telnolor.pubsub.cluster.commands.NodesChangedCommand;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

public class NodesChangedTest extends ClusterTestBase {

	private static final BareJID SERVICE = BareJID.bareJIDInstanceNS("pubsub.example.com");

	private static final BareJID BOB = BareJID.bareJIDInstanceNS("bob@example.com");

	private static final String NEWS_ITEMS = "<query xmlns='http://jabber.org/protocol/disco#items' node='news'/>";

	/**
	 * Each of the five subscribers is notified exactly once, listed in the order notified() sorts
	 * to.
	 */
	private static final String EVERY_SUBSCRIBER =
			"[node1 alice@example.com, node2 bob@example.com, node2 dave@other.org, node3 carol@other.org, node3 frank@example.com]";

	/** Sessions of alice, bob and frank on node1, 2 and 3; carol and dave of other.org hash to node3 and node2. */
	private void subscribeAll() throws Exception {
		// The three sessions open first; alice then makes all five subscriptions through node1.
		feed("1 <presence from='" + ALICE + "'/>", "2 <presence from='bob@example.com/b'/>", "3 <presence from='frank@example.com/f'/>",
				pubsub(1, ALICE, "<create node='news'/>"));
		for (String jid : new String[] { "alice@example.com", "bob@example.com", "frank@example.com", "carol@other.org", "dave@other.org" }) {
			feed(pubsub(1, ALICE, "<subscribe node='news' jid='" + jid + "'/>"));
		}
	}

	/** Who sent a notification to whom, sorted. */
	private static String notified(String out) {
		return Arrays.stream(out.split("\n")).filter(line -> line.contains("> <message")).map(line -> line.split(" ")[0] + " " + line.split("\"")[3])
				.sorted().collect(Collectors.toList()).toString();
	}

	private CachedPubSubRepositoryClustered<?> repository(int node) {
		return bean(node, "pubsubRepository");
	}

	private void execute(int node, Element... packets) throws Exception {
		// Runs the command on that node directly, past the cluster controller, with null sender,
		// visited set and data, and the elements queued in the given order.
		this.<NodesChangedCommand>bean(node, "nodesChangedCmd").executeCommand(null, null, null, new ArrayDeque<>(Arrays.asList(packets)));
	}

	@Test
	public void publishNotifiesEachSubscriberOnceFromTheNodeThatHandlesIt() throws Exception {
		start(ClusteredNodeStrategy.class);
		subscribeAll();
		assertEquals(EVERY_SUBSCRIBER, notified(feed(pubsub(1, ALICE, "<publish node='news'><item id='i1'/></publish>"))));
		// After the publish, node2's cache must hold news.
		assertNotNull(repository(2).getNodeFromCache(SERVICE, "news"));
	}

	@Test
	public void retractNotifiesEachSubscriberOnce() throws Exception {
		start(ClusteredNodeStrategy.class);
		subscribeAll();
		feed(pubsub(1, ALICE, "<publish node='news'><item id='i1'/></publish>"));
		// The retract enters at node3, from frank, and must reach the same five subscribers.
		String out = feed(pubsub(3, "frank@example.com/f", "<retract node='news'><item id='i1'/></retract>"));
		assertEquals(EVERY_SUBSCRIBER, notified(out));
		// Counts the retract events, one per subscriber: five, as split yields one piece more than
		// the occurrences.
		assertEquals(5, out.split("<event xmlns=\"http://jabber.org/protocol/pubsub#event\"><items node=\"news\"><retract id=\"i1\"/>").length - 1);
	}

	@Test
	public void nodeTreeAndConfigurationFollowOnTheOtherNodes() throws Exception {
		start(ClusteredNodeStrategy.class);
		// Node2 looks up both nodes first, so the changes made at node1 afterwards have to reach
		// node2's repository.
		feed(pubsub(1, ALICE, "<create node='news'/>"), pubsub(1, ALICE, "<create node='topics'/>"), query(2, NEWS_ITEMS),
				query(2, NEWS_ITEMS.replace("news", "topics")));
		feed(pubsub(1, ALICE, "<configure node='news'><x><field var='pubsub#collection'><value>topics</value></field></x></configure>"));
		CachedPubSubRepositoryClustered<?> repository = repository(2);
		// Once news moves under topics, node2 has only topics at the root, news among topics'
		// children, news itself out of its cache, and still two nodes counted.
		assertEquals("[topics]", repository.getRootCollectionSet(SERVICE).toString());
		assertEquals("[news]", repository.getNodeFromCache(SERVICE, "topics").getChildNodes().toString());
		assertNull(repository.getNodeFromCache(SERVICE, "news"));
		assertEquals(2, repository.getNodesCount(SERVICE));
		feed(pubsub(1, ALICE, "<delete node='news'/>"));
		assertEquals("[]", repository.getNodeFromCache(SERVICE, "topics").getChildNodes().toString());
		// Deleting topics from node3 must leave both node2 and node1 with no nodes for the
		// service.
		feed(pubsub(3, ALICE, "<delete node='topics'/>"));
		assertEquals("[]", repository.getRootCollectionSet(SERVICE).toString());
		assertEquals(0, repository.getNodesCount(SERVICE));
		assertEquals(0, repository(1).getNodesCount(SERVICE));
	}

	@Test
	public void affiliationReachesTheOtherNodesCachedNode() throws Exception {
		start(ClusteredNodeStrategy.class);
		feed(pubsub(1, ALICE, "<create node='news'/>"), query(2, NEWS_ITEMS));
		feed(pubsub(1, ALICE, "<affiliations node='news'><affiliation jid='bob@example.com' affiliation='publisher'/></affiliations>"));
		// The publisher affiliation set at node1 must appear in the news node that node2 has
		// cached.
		assertEquals(Affiliation.publisher, repository(2).getNodeFromCache(SERVICE, "news").getNodeAffiliations().getAffiliation(BOB).getAffiliation());
	}

	@Test
	public void subscriptionReachesTheNodeThatNotifiesTheSubscriber() throws Exception {
		start(ClusteredNodeStrategy.class);
		feed("2 <presence from='bob@example.com/b'/>", pubsub(1, ALICE, "<create node='news'/>"), query(2, NEWS_ITEMS));
		// Subscribing bob sends no notification message.
		assertFalse(feed(pubsub(1, ALICE, "<subscribe node='news' jid='bob@example.com'/>")).contains("<message"));
		assertNotNull(repository(2).getNodeFromCache(SERVICE, "news").getNodeSubscriptions().getSubscriptionId(BOB));
		assertEquals("[node2 bob@example.com]", notified(feed(pubsub(1, ALICE, "<publish node='news'><item id='i1'/></publish>"))));
		// a changed state replaces bob's subscription
		execute(2, new Element(NodesChangedCommand.NODE_SUBSCRIPTION_CHANGED, new String[] { "service-jid", "node", "jid", "sub" },
				new String[] { "pubsub.example.com", "news", "bob@example.com", "pending" }));
		// With bob's subscription replaced by a pending one, the next publish notifies nobody.
		assertEquals("[]", notified(feed(pubsub(1, ALICE, "<publish node='news'><item id='i2'/></publish>"))));
	}

	@Test
	public void accountRemovalMakesTheOtherNodesForgetTheUser() throws Exception {
		start(ClusteredNodeStrategy.class);
		feed(pubsub(1, ALICE, "<create node='news'/>"), pubsub(1, ALICE, "<subscribe node='news' jid='bob@example.com'/>"),
				query(3, NEWS_ITEMS));
		// Bob removes his account through node2; node3, which had looked up news, must then drop
		// it from its cache and show no subscription id for bob.
		feed("2 <iq type='set' id='u' from='bob@example.com/b' to='pubsub.example.com'><query xmlns='jabber:iq:register'><remove/></query></iq>");
		assertNull(repository(3).getNodeFromCache(SERVICE, "news"));
		assertNull(repository(3).getNodeSubscriptions(SERVICE, "news").getSubscriptionId(BOB));
	}

	@Test
	public void partitionedStrategyTakesTheTotalAndFinestStatisticsFromTheDatabase() throws Exception {
		for (Class<?> strategy : new Class<?>[] { ClusteredNodeStrategy.class, PartitionedStrategy.class }) {
			// Each strategy gets a new server.
			start(strategy);
			feed(pubsub(1, ALICE, "<create node='news'/>"));
			CachedPubSubRepositoryClustered<?> repository = repository(2);
			// Creates a node of another service in node2's DAO, past the repository.
			repository.getPubSubDAO().createNode(BareJID.bareJIDInstanceNS("other.example.com"), "x", BOB, new LeafNodeConfig());
			// Only PartitionedStrategy counts the DAO node in the total: 2 against 1. Counts for
			// the service and the FINE statistics stay at 1 under both strategies, while node2's
			// line in end() carries the total.
			long total = strategy == PartitionedStrategy.class ? 2 : 1;
			assertEquals(total, repository.getNodesCount(null));
			assertEquals(1, repository.getNodesCount(SERVICE));
			StatisticsList fine = new StatisticsList(Level.FINE);
			repository.getStatistics("pubsub", fine);
			assertEquals("pubsub/Nodes count=1", fine.toString());
			assertTrue(end().contains("node2 statistics: pubsub/Nodes count=" + total));
		}
	}

	@Test
	public void unknownActionIsSkippedAndTheRestOfTheQueueApplied() throws Exception {
		start(ClusteredNodeStrategy.class);
		String[] names = { "service-jid", "node" };
		String[] values = { "pubsub.example.com", "news" };
		// The unknown element comes first in the queue, and the root node added after it must
		// still be applied on node2.
		execute(2, new Element("no-such-action", names, values), new Element(NodesChangedCommand.ROOT_NODE_ADDED, names, values));
		assertEquals("[news]", repository(2).getRootCollectionSet(SERVICE).toString());
		assertEquals(1, repository(2).getNodesCount(SERVICE));
	}
}
