// Stand-in for the ERP platform's query filter, evaluated in memory by kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter other) {
		nests.add(new Object[] {"and", other});
		return this;
	}

	public QFilter or(QFilter other) {
		nests.add(new Object[] {"or", other});
		return this;
	}

	/** Evaluates against one flat row; reader maps a property path to its value ("1" and other numbers stand for themselves). */
	public boolean test(Function<String, Object> reader) {
		boolean result = compare(property.matches("-?\\d+") ? new BigDecimal(property) : reader.apply(property));
		for (Object[] nest : nests) {
			boolean other = ((QFilter) nest[1]).test(reader);
			result = "and".equals(nest[0]) ? result && other : result || other;
		}
		return result;
	}

	/** Every property path this filter and its nested ones read. */
	public List<String> properties() {
		List<String> props = new ArrayList<>();
		props.add(property);
		nests.forEach(n -> props.addAll(((QFilter) n[1]).properties()));
		return props;
	}

	private boolean compare(Object actual) {
		switch (cp.toLowerCase()) {
			case "=":
				return same(actual, value);
			case "!=":
			case "<>":
				return !same(actual, value);
			case "in":
				Collection<?> items = value instanceof Collection ? (Collection<?>) value
						: value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
				return items.stream().anyMatch(item -> same(actual, item));
			default:
				throw new IllegalArgumentException("operator not held by the stand-in: " + cp);
		}
	}

	static boolean same(Object a, Object b) {
		if (a == null || b == null) return a == b;
		if (a instanceof Boolean || b instanceof Boolean) return flag(a) == flag(b);
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return String.valueOf(a).equals(String.valueOf(b));
	}

	private static boolean flag(Object o) {
		return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equals(o.toString());
	}
}
