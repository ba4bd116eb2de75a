// Stand-in for the pubsub node configuration: values by name, handed out as copies.
package telnolor.pubsub;

import java.util.HashMap;

public abstract class AbstractNodeConfig implements Cloneable {

	private HashMap<String, Object> values = new HashMap<>();

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	public String getCollection() {
		return String.valueOf(values.getOrDefault("pubsub#collection", ""));
	}

	public boolean isPersistItem() {
		return Boolean.parseBoolean(String.valueOf(values.getOrDefault("pubsub#persist_items", true)));
	}

	public AbstractNodeConfig copy() {
		try {
			AbstractNodeConfig copy = (AbstractNodeConfig) clone();
			copy.values = new HashMap<>(values);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
