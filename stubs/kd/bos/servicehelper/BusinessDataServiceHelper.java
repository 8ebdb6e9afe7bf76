// Stand-in for the ERP platform's data service: an in-memory store of bills by entity name and id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();
	private static final AtomicLong IDS = new AtomicLong(900_000_000L);

	public static synchronized DynamicObject loadSingle(Object id, String entity) {
		DynamicObject bill = STORE.getOrDefault(entity, Map.of()).get(Long.valueOf(id.toString()));
		return bill == null ? null : bill.copy();
	}

	/**
	 * The field list is ignored, and the whole bill comes back, unlike the platform, which loads
	 * only the named fields.
	 */
	public static DynamicObject loadSingle(Object id, String entity, String fields) {
		return loadSingle(id, entity);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null);
	}

	/**
	 * The field list is ignored here too, so each matching bill comes back whole rather than with
	 * only the named fields.
	 */
	public static synchronized DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject bill : STORE.getOrDefault(entity, Map.of()).values()) {
			if (!rows(bill, filters, List.of()).isEmpty()) {
				found.add(bill.copy());
			}
		}
		found.sort(order(orderBy, b -> b::get));
		return found.toArray(new DynamicObject[0]);
	}

	/** Stores copies of the bills, giving every new bill and entry row an id. */
	public static synchronized Object[] save(DynamicObject[] bills) {
		for (DynamicObject bill : bills) {
			assignIds(bill);
			STORE.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
					.put(bill.getLong("id"), bill.copy());
		}
		return bills;
	}

	public static synchronized List<DynamicObject> all(String entity) {
		return new ArrayList<>(STORE.getOrDefault(entity, Map.of()).values());
	}

	private static void assignIds(DynamicObject obj) {
		if (obj.get("id") == null) {
			obj.set("id", IDS.incrementAndGet());
		}
		obj.values().values().forEach(v -> {
			if (v instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) v).forEach(BusinessDataServiceHelper::assignIds);
			}
		});
	}

	/**
	 * One flat row per combination of the entry rows that the filters and fields name (header fields,
	 * then "entry.field", "entry.subentry.field"), kept when every filter holds on it.
	 */
	public static synchronized List<Map<String, Object>> rows(DynamicObject bill, QFilter[] filters, List<String> fields) {
		Set<String> paths = new TreeSet<>(fields);
		for (QFilter f : filters) {
			paths.addAll(f.properties());
		}
		List<Map<String, Object>> kept = new ArrayList<>();
		for (Map<String, Object> row : flatten(bill, "", paths)) {
			Function<String, Object> reader = p -> row.containsKey(p) ? row.get(p) : bill.get(p);
			boolean ok = true;
			for (QFilter f : filters) {
				ok = ok && (f == null || f.test(reader));
			}
			if (ok) {
				kept.add(row);
			}
		}
		return kept;
	}

	public static List<Map<String, Object>> query(String entity, String fields, QFilter[] filters, String orderBy) {
		List<String> names = new ArrayList<>();
		for (String f : fields.split(",")) {
			names.add(f.trim());
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (DynamicObject bill : all(entity)) {
			for (Map<String, Object> row : rows(bill, filters, names)) {
				Map<String, Object> out = new LinkedHashMap<>();
				names.forEach(n -> out.put(n, row.containsKey(n) ? row.get(n) : bill.get(n)));
				result.add(out);
			}
		}
		result.sort(order(orderBy, r -> r::get));
		return result;
	}

	private static List<Map<String, Object>> flatten(DynamicObject obj, String prefix, Set<String> paths) {
		List<Map<String, Object>> rows = new ArrayList<>();
		Map<String, Object> head = new LinkedHashMap<>();
		obj.values().forEach((k, v) -> {
			if (!(v instanceof DynamicObjectCollection)) {
				head.put(prefix + k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			}
		});
		rows.add(head);
		for (Map.Entry<String, Object> e : obj.values().entrySet()) {
			String entry = prefix + e.getKey() + ".";
			if (e.getValue() instanceof DynamicObjectCollection && paths.stream().anyMatch(p -> p.startsWith(entry))) {
				List<Map<String, Object>> joined = new ArrayList<>();
				for (Map<String, Object> left : rows) {
					for (DynamicObject child : (DynamicObjectCollection) e.getValue()) {
						for (Map<String, Object> right : flatten(child, entry, paths)) {
							Map<String, Object> row = new LinkedHashMap<>(left);
							row.putAll(right);
							joined.add(row);
						}
					}
				}
				rows = joined;
			}
		}
		return rows;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> Comparator<T> order(String orderBy, Function<T, Function<String, Object>> reader) {
		Comparator<T> cmp = (a, b) -> 0;
		if (orderBy == null || orderBy.isBlank()) {
			return cmp;
		}
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			Comparator<T> one = Comparator.comparing(t -> (Comparable) reader.apply(t).apply(words[0]),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			cmp = cmp.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
		}
		return cmp;
	}
}
