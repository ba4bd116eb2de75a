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

	private static final String DISCO_INFO = "<query xmlns='http://jabber.org/protocol/disco#info' node='caps#1'/>";

	@Test
	public void nodesStartInOneClusterOverOneDatabase() throws Exception {
		start(PartitionedStrategy.class);
		assertTrue(bean(2, "strategy") instanceof PartitionedStrategy);
		PubSubComponentClustered node3 = bean(3, "service");
		assertEquals("[pubsub@node1.example.com, pubsub@node2.example.com, pubsub@node3.example.com]",
				node3.getNodesConnectedWithLocal().toString());
		assertEquals(node3.getNodesConnectedWithLocal(), this.<PubSubComponentClustered>bean(1, "service").getNodesConnectedWithLocal());
		feed(pubsub(1, ALICE, "<create node='news'/>"));
		assertTrue(feed(query(3, "carol@other.org/c", "<query xmlns='http://jabber.org/protocol/disco#items'/>"))
				.contains("<item jid=\"pubsub.example.com\" node=\"news\"/>"));
	}

	@Test
	public void routingRules() throws Exception {
		start(ClusteredNodeStrategy.class);
		assertEquals("[node2, node3]", forwardedTo(feed("1 <presence from='alice@example.com/a' to='pubsub.example.com'/>")));
		assertEquals("[]", forwardedTo(feed("1 <presence from='pubsub@node3.example.com' to='pubsub.example.com'/>")));
		assertEquals("[]", forwardedTo(feed("1 <message from='alice@example.com/a' to='pubsub.example.com'/>")));
		assertEquals("[node2, node3]", forwardedTo(feed("1 <iq type='result' id='c' from='alice@example.com/a' to='x'>" + DISCO_INFO + "</iq>")));
		assertEquals("[]", forwardedTo(feed("1 <iq type='result' id='c' from='pubsub@node2.example.com' to='x'>" + DISCO_INFO + "</iq>")));
		assertEquals("[]", forwardedTo(feed(query(1, ALICE, "<query xmlns='http://jabber.org/protocol/disco#items'/>"))));
		// pubsub.example.com belongs to node2 by its hash
		assertEquals("[node2]", forwardedTo(feed(pubsub(1, ALICE, "<subscriptions/>"))));
		assertEquals("[node2]", forwardedTo(feed(pubsub(3, ALICE, "<subscriptions/>"))));
		assertEquals("[]", forwardedTo(feed(pubsub(2, ALICE, "<subscriptions/>"))));
		assertEquals("[]", forwardedTo(feed(pubsub(1, ALICE, "<create node='news'/>"))));
		assertEquals("[node2, node3]", forwardedTo(feed(pubsub(1, ALICE, "<options node='news'/>"))));
		assertEquals("[node1, node2]", forwardedTo(feed(pubsub(3, ALICE, "<default node='news'/>"))));
	}

	@Test
	public void forwardedSetRequestIsAnsweredAndStoredByTheEntryNodeOnly() throws Exception {
		start(ClusteredNodeStrategy.class);
		feed(pubsub(1, ALICE, "<create node='news'/>"));
		String out = feed(pubsub(1, ALICE, "<publish node='news'><item id='i1'/></publish><options/>"));
		assertEquals(out, 1, out.split("<iq type=\"result\" id=\"r\"").length - 1);
		assertTrue(out.contains("node1 > <iq type=\"result\" id=\"r\""));
		// forwarded by the component to node2 alone: answered nowhere, and the item is not stored
		assertFalse(feed(pubsub(2, COMPONENT, "<publish node='news'><item id='i2'/></publish><options/>")).contains("<iq"));
		assertTrue(feed(pubsub(2, ALICE, "<retract node='news'><item id='i2'/></retract>")).contains("item-not-found"));
		assertTrue(feed(pubsub(2, ALICE, "<retract node='news'><item id='i1'/></retract>")).contains("node2 > <iq type=\"result\""));
	}

	@Test
	public void errorsGoBackExceptForTheComponentsOwnPublish() throws Exception {
		start(ClusteredNodeStrategy.class);
		assertTrue(feed(pubsub(1, ALICE, "<publish node='missing'><item id='x'/></publish>")).contains(
				"node1 > <iq type=\"error\" id=\"r\" from=\"pubsub.example.com\" to=\"alice@example.com/a\"><error type=\"cancel\"><item-not-found"));
		assertEquals("", feed(pubsub(2, COMPONENT, "<publish node='missing'><item id='x'/></publish>")));
		assertTrue(feed(pubsub(2, COMPONENT, "<retract node='missing'><item id='x'/></retract>"))
				.contains("node2 -> node1 <iq type=\"error\" id=\"r\""));
	}

	@Test
	public void onlineLocallyFollowsTheSessionElseTheHash() throws Exception {
		start(ClusteredNodeStrategy.class);
		feed("1 <presence from='alice@example.com/a' to='pubsub.example.com'/>", "1 <message from='carol@other.org/c' to='x'/>");
		// alice's session is on node1; carol is of another domain, and her bare JID's hash picks node3
		assertEquals("node1 online locally: [alice@example.com/a]\nnode1 statistics: pubsub/Nodes count=0\n"
				+ "node2 online locally: []\nnode2 statistics: pubsub/Nodes count=0\n"
				+ "node3 online locally: [carol@other.org/c]\nnode3 statistics: pubsub/Nodes count=0\n", end());
		feed("1 <presence type='unavailable' from='alice@example.com/a' to='pubsub.example.com'/>");
		assertTrue(end().contains("node2 online locally: [alice@example.com/a]"));
	}

	@Test
	public void stoppedNodeLeavesTheClusterAndDropsItsEventHandlers() throws Exception {
		start(ClusteredNodeStrategy.class);
		EventBus eventBus = bean(3, "eventBus");
		ClusteredNodeStrategy strategy = bean(3, "strategy");
		ItemPublishedEvent event = new ItemPublishedEvent(BareJID.bareJIDInstanceNS("pubsub.example.com"), "news", Collections.emptyList());
		eventBus.fire(event);
		assertFalse(strategy.nodesModifications.get().isEmpty());
		strategy.nodesModifications.remove();

		assertEquals("node3 stopped\n", feed("3 stop"));
		eventBus.fire(event);
		assertTrue(strategy.nodesModifications.get().isEmpty());
		assertEquals("[pubsub@node1.example.com, pubsub@node2.example.com]",
				this.<PubSubComponentClustered>bean(1, "service").getNodesConnectedWithLocal().toString());
		// the service hashes to node1 of the two nodes left
		assertEquals("[]", forwardedTo(feed(pubsub(2, ALICE, "<subscriptions/>"), pubsub(1, ALICE, "<subscriptions/>")).replace("node2 ->", "")));
	}
}
