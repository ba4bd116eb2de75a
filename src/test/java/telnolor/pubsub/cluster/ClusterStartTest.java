/*
 * Starts three nodes with a chosen strategy and checks the printed output. The checks cover which
 * nodes see each other, which stanzas are forwarded where, which node answers or stores a request,
 * when errors go back, where users count as online, and what a stopped node leaves behind. In the
 * output, "a -> b" marks a packet forwarded from node a to node b, and "a > " marks a stanza that
 * node a sends.
 */
package telnolor.pubsub.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import telnolor.eventbus.EventBus;
import telnolor.pubsub.modules.PublishItemModule.ItemPublishedEvent;
import telnolor.xmpp.jid.BareJID;

public class ClusterStartTest extends ClusterTestBase {

	private static final String COMPONENT = "pubsub@node1.example.com";

	private static final String CAPS = "<query xmlns='http://jabber.org/protocol/disco#info' node='caps'/></iq>";

	/**
	 * Gives the service bean's view of the cluster with its own JID added and sorted, so every
	 * node should print the same string.
	 */
	private String nodes(int node) {
		return this.<PubSubComponentClustered>bean(node, "service").getNodesConnectedWithLocal().toString();
	}

	@Test
	public void nodesStartInOneClusterOverOneDatabase() throws Exception {
		start(PartitionedStrategy.class);
		assertTrue(bean(2, "strategy") instanceof PartitionedStrategy);
		// Node3 lists all three component JIDs in sorted order, and node1 must give the identical
		// string.
		assertEquals("[pubsub@node1.example.com, pubsub@node2.example.com, pubsub@node3.example.com]", nodes(3));
		assertEquals(nodes(3), nodes(1));
		feed(pubsub(1, ALICE, "<create node='news'/>"));
		// A node created through node1 must then be listed by a root disco#items query entered at
		// node3.
		assertTrue(feed(query(3, "<query xmlns='http://jabber.org/protocol/disco#items'/>")).contains("<item jid=\"pubsub.example.com\" node=\"news\"/>"));
	}

	@Test
	public void routingRules() throws Exception {
		start(ClusteredNodeStrategy.class);
		// Presence from a user goes to both other nodes; the next lines expect nothing forwarded
		// for presence from another node's component JID, nor for a message.
		assertEquals("[node2, node3]", forwardedTo(feed("1 <presence from='" + ALICE + "'/>")));
		assertEquals("[]", forwardedTo(feed("1 <presence from='pubsub@node3.example.com'/>")));
		assertEquals("[]", forwardedTo(feed("1 <message from='" + ALICE + "'/>")));
		// A caps disco#info result from a user is forwarded to both other nodes, but the same
		// result from the component JID is not forwarded.
		assertEquals("[node2, node3]", forwardedTo(feed("1 <iq type='result' id='c' from='" + ALICE + "'>" + CAPS)));
		assertEquals("[]", forwardedTo(feed("1 <iq type='result' id='c' from='" + COMPONENT + "'>" + CAPS)));
		// A disco#items query is answered at the node where it enters, with nothing forwarded.
		assertEquals("[]", forwardedTo(feed(query(1, "<query xmlns='http://jabber.org/protocol/disco#items'/>"))));
		// pubsub.example.com belongs to node2 by its hash
		assertEquals("[node2]", forwardedTo(feed(pubsub(1, ALICE, "<subscriptions/>"))));
		// Creating a node stays at node1, options entered at node3 go to both other nodes, and the
		// component's own default request goes nowhere.
		assertEquals("[]", forwardedTo(feed(pubsub(1, ALICE, "<create node='news'/>"))));
		assertEquals("[node1, node2]", forwardedTo(feed(pubsub(3, ALICE, "<options node='news'/>"))));
		assertEquals("[]", forwardedTo(feed(pubsub(3, COMPONENT, "<default node='news'/>"))));
	}

	@Test
	public void forwardedSetRequestIsAnsweredAndStoredByTheEntryNodeOnly() throws Exception {
		start(ClusteredNodeStrategy.class);
		feed(pubsub(1, ALICE, "<create node='news'/>"));
		// Both requests sit in one pubsub element, but only one result reply is expected, from
		// node1; splitting on the marker yields one piece more than it has occurrences.
		String out = feed(pubsub(1, ALICE, "<publish node='news'><item id='i1'/></publish><options/>"));
		assertEquals(out, 1, out.split("type=\"result\"").length - 1);
		assertTrue(out.contains("node1 > <iq type=\"result\""));
		// from the component to node2 alone: no reply, and the item is not stored
		assertFalse(feed(pubsub(2, COMPONENT, "<publish node='news'><item id='i2'/></publish><options/>")).contains("<iq"));
		// Retracting i2 must fail because the component's publish on node2 did not store it, while
		// retracting i1 at node2 succeeds with node2 answering.
		assertTrue(feed(pubsub(2, ALICE, "<retract node='news'><item id='i2'/></retract>")).contains("item-not-found"));
		assertTrue(feed(pubsub(2, ALICE, "<retract node='news'><item id='i1'/></retract>")).contains("node2 > <iq type=\"result\""));
	}

	@Test
	public void errorsGoBackExceptForTheComponentsOwnPublish() throws Exception {
		start(ClusteredNodeStrategy.class);
		// A user's failed request gets its error from the entry node, addressed back to the user.
		assertTrue(feed(pubsub(1, ALICE, "<publish node='missing'/>")).contains(
				"node1 > <iq type=\"error\" id=\"r\" from=\"pubsub.example.com\" to=\"alice@example.com/a\"><error type=\"cancel\"><item-not-found"));
		// The component's own failed publish produces no output at all: no reply and nothing
		// forwarded.
		assertEquals("", feed(pubsub(2, COMPONENT, "<publish node='missing'/>")));
		// A failed retract from the component is still answered, and the error goes from node2 to
		// node1.
		assertTrue(feed(pubsub(2, COMPONENT, "<retract node='missing'/>")).contains("node2 -> node1 <iq type=\"error\""));
	}

	@Test
	public void onlineLocallyFollowsTheSessionElseTheHash() throws Exception {
		start(ClusteredNodeStrategy.class);
		feed("1 <presence from='" + ALICE + "'/>", "1 <message from='carol@other.org/c'/>");
		// alice's session is on node1; carol is of another domain, and her bare JID's hash picks node3
		assertEquals("node1 online locally: [alice@example.com/a]\nnode1 statistics: pubsub/Nodes count=0\n"
				+ "node2 online locally: []\nnode2 statistics: pubsub/Nodes count=0\n"
				+ "node3 online locally: [carol@other.org/c]\nnode3 statistics: pubsub/Nodes count=0\n", end());
		// With no session left, alice is expected in node2's list, the node her hash picks.
		feed("1 <presence type='unavailable' from='" + ALICE + "'/>");
		assertTrue(end().contains("node2 online locally: [alice@example.com/a]"));
	}

	@Test
	public void stoppedNodeLeavesTheClusterAndDropsItsEventHandlers() throws Exception {
		start(ClusteredNodeStrategy.class);
		EventBus eventBus = bean(3, "eventBus");
		ClusteredNodeStrategy strategy = bean(3, "strategy");
		ItemPublishedEvent event = new ItemPublishedEvent(BareJID.bareJIDInstanceNS("pubsub.example.com"), "news", Collections.emptyList());
		// Firing on node3's bus while it runs records a change in nodesModifications; remove()
		// then clears it so that the check after stopping starts empty.
		eventBus.fire(event);
		assertFalse(strategy.nodesModifications.get().isEmpty());
		strategy.nodesModifications.remove();
		// Once stopped, the same event leaves nodesModifications empty, and node1 sees only two
		// nodes.
		assertEquals("node3 stopped\n", feed("3 stop"));
		eventBus.fire(event);
		assertTrue(strategy.nodesModifications.get().isEmpty());
		assertEquals("[pubsub@node1.example.com, pubsub@node2.example.com]", nodes(1));
		// the service now hashes to node1 of the two left
		assertEquals("[]", forwardedTo(feed(pubsub(1, ALICE, "<subscriptions/>"))));
	}
}
