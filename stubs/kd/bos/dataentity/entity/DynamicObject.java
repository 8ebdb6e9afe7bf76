// Stand-in for the ERP platform's data object: a named property bag kept by kd.bos.servicehelper.BusinessDataServiceHelper.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DynamicObject {
	/** Properties the bills hold as booleans; "1"/"0" and "true"/"false" are turned into Boolean on set. */
	private static final Set<String> BOOLEANS = Set.of("tombstone", "reback", "refund", "renote", "ismultipayee", "isrepay");
	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public static class EntityType {
		private final String name;
		EntityType(String name) { this.name = name; }
		public String getName() { return name; }
	}

	public EntityType getDataEntityType() { return new EntityType(entityName); }

	public Map<String, Object> values() { return values; }

	public Object getPkValue() { return values.get("id"); }

	public Object get(String key) {
		int dot = key.indexOf('.');
		if (dot > 0 && !values.containsKey(key)) {
			Object ref = values.get(key.substring(0, dot));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
		}
		return values.get(key);
	}

	public void set(String key, Object value) {
		if (BOOLEANS.contains(key) && value instanceof String) {
			value = "1".equals(value) || "true".equals(value);
		}
		values.put(key, value);
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? (BOOLEANS.contains(key) ? "false" : null) : String.valueOf(v);
	}

	public long getLong(String key) {
		Object v = get(key);
		if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
		return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
	}

	public int getInt(String key) { return (int) getLong(key); }

	public boolean getBoolean(String key) {
		Object v = get(key);
		return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
	}

	public BigDecimal getBigDecimal(String key) {
		Object v = get(key);
		return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	public DynamicObject getDynamicObject(String key) { return (DynamicObject) get(key); }

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		Object v = values.get(key);
		if (v == null) {
			v = new DynamicObjectCollection(key);
			values.put(key, v);
		}
		return (DynamicObjectCollection) v;
	}

	/** Deep copy, so the store and the callers never share rows. */
	public DynamicObject copy() {
		DynamicObject c = new DynamicObject(entityName);
		values.forEach((k, v) -> c.values.put(k, v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).copy() : v));
		return c;
	}
}
