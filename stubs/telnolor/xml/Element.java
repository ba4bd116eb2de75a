// Stand-in for the server's XML element: interned name, attributes in order, text and children.
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();
	private String cdata;

	public Element(String name) {
		this.name = name.intern();
	}

	public Element(String name, String[] attNames, String[] attValues) {
		this(name);
		for (int i = 0; i < attNames.length; i++) {
			setAttribute(attNames[i], attValues[i]);
		}
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String attName, String value) {
		if (value != null) {
			attributes.put(attName, value);
		}
	}

	public String getAttributeStaticStr(String attName) {
		return attributes.get(attName);
	}

	public String getCData() {
		return cdata;
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	public List<Element> getChildren() {
		return children;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public void addChildren(List<Element> list) {
		children.addAll(list);
	}

	public Element getChild(String childName, String xmlns) {
		for (Element child : children) {
			if (child.name.equals(childName) && (xmlns == null || xmlns.equals(child.getAttributeStaticStr("xmlns")))) {
				return child;
			}
		}
		return null;
	}

	public Element findChildStaticStr(String[] path) {
		Element elem = name.equals(path[0]) ? this : null;
		for (int i = 1; i < path.length && elem != null; i++) {
			elem = elem.getChild(path[i], null);
		}
		return elem;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((attName, value) -> sb.append(' ').append(attName).append("=\"").append(escape(value)).append('"'));
		if (cdata == null && children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>').append(cdata == null ? "" : escape(cdata));
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
