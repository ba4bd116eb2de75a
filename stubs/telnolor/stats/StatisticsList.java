// Stand-in for the server's statistics list: it keeps the values given at or above its level.
package telnolor.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class StatisticsList {

	private final Level level;
	private final List<String> values = new ArrayList<>();

	public StatisticsList(Level level) {
		this.level = level;
	}

	public boolean checkLevel(Level valueLevel) {
		return valueLevel.intValue() >= level.intValue();
	}

	public void add(String compName, String description, long value, Level valueLevel) {
		if (checkLevel(valueLevel)) {
			values.add(compName + "/" + description + "=" + value);
		}
	}

	@Override
	public String toString() {
		return String.join(", ", values);
	}
}
