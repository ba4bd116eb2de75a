// Stand-in for the XMPP server's start: cluster nodes in one JVM over one database, fed from standard input.
package telnolor.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import telnolor.cluster.ClusterController;
import telnolor.eventbus.EventBus;
import telnolor.kernel.core.Kernel;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.cluster.CachedPubSubRepositoryClustered;
import telnolor.pubsub.cluster.ClusteredNodeStrategy;
import telnolor.pubsub.cluster.PubSubComponentClustered;
import telnolor.pubsub.cluster.StrategyIfc;
import telnolor.pubsub.cluster.commands.NodesChangedCommand;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.modules.RetractItemModule;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.stats.StatisticsList;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class XMPPServer {

	private final List<Kernel> kernels = new ArrayList<>();
	private final List<JID> nodes = new ArrayList<>();
	private final Queue<Map.Entry<JID, Runnable>> work = new ArrayDeque<>();
	private final Set<JID> users = new TreeSet<>();
	private final PrintStream out;

	public XMPPServer(int count, String strategyClass, PrintStream out) throws ReflectiveOperationException {
		this.out = out;
		TelnolorRuntime.getTelnolorRuntime().closeAllSessions();
		PubSubDAO dao = new PubSubDAO();
		Map<JID, ClusterController> cluster = new HashMap<>();
		for (int k = 0; k < count; k++) {
			int index = k;
			Kernel kernel = new Kernel();
			PubSubComponentClustered component = new PubSubComponentClustered();
			component.setDefHostName(BareJID.bareJIDInstanceNS("node" + (k + 1) + ".example.com"));
			component.setRouter(packet -> route(index, packet));
			kernel.registerBean("service", component);
			kernel.registerBean("strategy", Class.forName(strategyClass).newInstance());
			kernel.registerBean("pubsubRepository", new CachedPubSubRepositoryClustered<String>());
			kernel.registerBean("nodesChangedCmd", new NodesChangedCommand());
			kernel.registerBean("publishItemModule", new PublishItemModule());
			kernel.registerBean("retractItemModule", new RetractItemModule());
			kernel.registerBean("eventBus", new EventBus());
			kernel.registerBean("config", new PubSubConfig());
			kernel.registerBean("dao", dao);
			kernel.init();
			kernels.add(kernel);
			nodes.add(kernel.<StrategyIfc>getInstance("strategy").getLocalNodeJid());
			cluster.put(nodes.get(k), new ClusterController(cluster, this::schedule, out));
		}
		for (int k = 0; k < count; k++) {
			component(k).setClusterController(cluster.get(nodes.get(k)));
			for (JID node : nodes) {
				if (!node.equals(nodes.get(k))) {
					component(k).nodeConnected(node);
				}
			}
		}
	}

	public Kernel getKernel(int k) {
		return kernels.get(k - 1);
	}

	private PubSubComponentClustered component(int index) {
		return kernels.get(index).getInstance("service");
	}

	private String name(int index) {
		return ClusterController.nodeName(nodes.get(index));
	}

	private void schedule(JID node, Runnable task) {
		work.add(new SimpleEntry<>(node, task));
	}

	private void route(int index, Packet packet) {
		int to = nodes.indexOf(packet.getPacketTo());
		if (to < 0) {
			out.println(name(index) + " > " + packet);
		} else {
			out.println(name(index) + " -> " + name(to) + " " + packet);
			schedule(nodes.get(to), () -> component(to).processPacket(packet));
		}
	}

	public void feed(String line) throws Exception {
		String[] parts = line.trim().split(" ", 2);
		if (parts[0].isEmpty() || parts[0].startsWith("#")) {
			return;
		}
		int index = Integer.parseInt(parts[0]) - 1;
		if (parts[1].equals("stop")) {
			kernels.get(index).unregister("strategy");
			for (int k = 0; k < nodes.size(); k++) {
				component(k).nodeDisconnected(nodes.get(index));
				component(index).nodeDisconnected(nodes.get(k));
			}
			out.println(name(index) + " stopped");
			return;
		}
		Packet packet = new Packet(parse(parts[1]));
		JID from = packet.getStanzaFrom();
		if (component(index).isLocalDomain(from.getDomain())) {
			TelnolorRuntime.getTelnolorRuntime().setSessionNode(from, packet.getType() == StanzaType.unavailable ? null : nodes.get(index));
		}
		if (!component(index).getName().equals(from.getLocalpart())) {
			users.add(from);
		}
		schedule(nodes.get(index), () -> component(index).processPacket(packet));
		while (!work.isEmpty()) {
			Map.Entry<JID, Runnable> task = work.poll();
			TelnolorRuntime.getTelnolorRuntime().setLocalNode(task.getKey());
			task.getValue().run();
		}
	}

	public void printEnd() {
		for (int k = 0; k < nodes.size(); k++) {
			StrategyIfc strategy = kernels.get(k).getInstance("strategy");
			TelnolorRuntime.getTelnolorRuntime().setLocalNode(nodes.get(k));
			if (strategy != null) {
				out.println(name(k) + " online locally: " + users.stream().filter(strategy::isOnlineLocally).collect(Collectors.toList()));
			}
			StatisticsList list = new StatisticsList(Level.FINEST);
			kernels.get(k).<CachedPubSubRepositoryClustered<?>>getInstance("pubsubRepository").getStatistics(component(k).getName(), list);
			out.println(name(k) + " statistics: " + list);
		}
	}

	private static Element parse(String xml) throws Exception {
		return convert(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement());
	}

	private static Element convert(org.w3c.dom.Element dom) {
		Element elem = new Element(dom.getTagName());
		NamedNodeMap attributes = dom.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			elem.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node child = dom.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof org.w3c.dom.Element) {
				elem.addChild(convert((org.w3c.dom.Element) child));
			} else if (!child.getTextContent().trim().isEmpty()) {
				elem.setCData(child.getTextContent());
			}
		}
		return elem;
	}

	public static void main(String[] args) throws Exception {
		int count = 3;
		String strategyClass = ClusteredNodeStrategy.class.getName();
		for (String arg : args) {
			if (arg.matches("\\d+")) {
				count = Integer.parseInt(arg);
			} else {
				strategyClass = arg;
			}
		}
		XMPPServer server = new XMPPServer(count, strategyClass, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			server.feed(line);
		}
		server.printEnd();
	}
}
