// The start: does the platform's part. It puts the bills of a JSON file into the stand-in store (stubs/),
// runs each listed call through the real plug-in classes and prints what it returned and the bills after it.
package example;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.fr.business.dto.GLPayBillWriteBackDTO;
import kd.fi.fr.business.helper.GLRecBillHelper;
import kd.fi.fr.business.helper.OperationResultHelper;
import kd.fi.fr.business.utils.FrDailyWorkFlowService;
import kd.fi.fr.business.writeback.GLPayBillCheck;
import kd.fi.fr.business.writeback.GLPayBillCheckByAgentPay;
import kd.fi.fr.business.writeback.GLPayBillWriteBack;
import kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayTask;
import kd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave;
import kd.fi.fr.business.writeback.GLPayBillWriteBackTask;
import kd.fi.fr.business.writeback.GLPayBillWriteBackWhenSave;

public class Example {
	/**
	 * Floats parse as BigDecimal and integers as Long, so JSON 100.00 keeps its scale and an id
	 * like 101 arrives as 101L. The (Long) casts in run and in the pay-status checks rely on this,
	 * and the tests parse with this same mapper.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
			.enable(DeserializationFeature.USE_LONG_FOR_INTS);

	/**
	 * Expects args[0] to name a JSON file with "bills" and "calls". All bills are saved before the
	 * first call, and calls run in file order against one shared store, so each call sees what
	 * earlier calls wrote.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, Object> file = MAPPER.readValue(new File(args[0]), Map.class);
		load((List<Map<String, Object>>) file.get("bills"));
		for (Map<String, Object> call : (List<Map<String, Object>>) file.get("calls")) {
			Object result;
			try {
				result = run(call);
			} catch (RuntimeException e) {
				// A failing call does not stop the run: a RuntimeException becomes its simple
				// class name and message, e.g. "IllegalArgumentException: unknown job x", and the
				// next call still runs; checked exceptions leave main.
				result = e.getClass().getSimpleName() + ": " + e.getMessage();
			}
			System.out.println("== " + call.get("job") + " -> " + show(result));
			// After every call, failed ones included, both bill entities are printed in full so
			// that call's effect on pay and receipt bills can be read off.
			for (String entity : List.of("fr_glreim_paybill", "fr_glreim_recbill")) {
				BusinessDataServiceHelper.all(entity).forEach(b -> System.out.println("   " + entity + " " + show(b)));
			}
		}
	}

	/** Saves each bill of the file ({"entity": name, fields..., entry rows as lists}) into the store. */
	public static void load(List<Map<String, Object>> bills) {
		// One save call per bill rather than one batch; the "entity" key picks the entity, and
		// toObject keeps it out of the stored fields.
		for (Map<String, Object> bill : bills) {
			SaveServiceHelper.save(new DynamicObject[] {toObject((String) bill.get("entity"), bill)});
		}
	}

	/** Runs one call the way the platform calls the plug-in that the job names. */
	public static Object run(Map<String, Object> call) {
		// The job name picks the plug-in and method. Jobs for ordinary downstream bills take a
		// list of parameter maps, agent-pay jobs take one map whose "info" holds agent bills, and
		// an unknown name throws IllegalArgumentException.
		Object params = call.get("params");
		switch ((String) call.get("job")) {
			case "writeBack": return new GLPayBillWriteBackTask(maps(params)).writeBack();
			case "writeBackValidate": return new GLPayBillWriteBackTask(maps(params)).writeBackValidate();
			case "writeBackOp": return new GLPayBillWriteBackTask(maps(params)).writeBackOp();
			case "agentPayWriteBack": return new GLPayBillWriteBackByAgentPayTask(map(params)).writeBackPayPlan();
			case "agentPayWriteBackValidate": return new GLPayBillWriteBackByAgentPayTask(map(params)).writeBackValidate();
			case "whenSave": return new GLPayBillWriteBackWhenSave(maps(params)).writeBack();
			case "agentPayWhenSave": return new GLPayBillWriteBackByAgentPayWhenSave(map(params)).writeBack();
			case "invokeWrite":
				// Jackson turns each element into a GLPayBillWriteBackDTO through its bean
				// setters, so keys must match the DTO's property names such as sourceId and
				// payplans.
				List<GLPayBillWriteBackDTO> dtos = new ArrayList<>();
				((List<Object>) params).forEach(d -> dtos.add(MAPPER.convertValue(d, GLPayBillWriteBackDTO.class)));
				return new GLPayBillWriteBack().invokeWrite(dtos);
			case "check": return new GLPayBillCheck(maps(params)).check();
			case "checkNew": return new GLPayBillCheck(maps(params)).checkNew();
			case "agentPayCheck": return new GLPayBillCheckByAgentPay(map(params)).check();
			case "writeBackRecBillNOs":
				Map<String, Object> p = (Map<String, Object>) params;
				// The id cast needs a Long, which the mapper gives; the number list becomes a
				// HashSet, so duplicates collapse and order is lost. The bill is then reloaded, so
				// the returned value is the stored recbillno.
				GLRecBillHelper.writeBackRecBillNOs((Long) p.get("id"), new HashSet<>((List<String>) p.get("nos")), (String) p.get("type"));
				return BusinessDataServiceHelper.loadSingle(p.get("id"), "fr_glreim_recbill").getString("recbillno");
			case "auditedRecBillCount": return GLRecBillHelper.queryAuditedGLRecBillTotalCount();
			case "auditedRecBills":
				// Asks for page 1 of audited receipt bills, using the helper's own field list and
				// audited filter.
				return GLRecBillHelper.queryGlreimRecBillsByPage(1, GLRecBillHelper.assembleGlreimRecBillQueryFields(),
						GLRecBillHelper.assembleGlreimRecBillAuditedQFilters());
			case "recBillsByNOs": return GLRecBillHelper.queryRecBillByNOs((List<String>) params);
			case "failedOpResult": return OperationResultHelper.buildFailedOpResult("fr_glreim_paybill", "example", (String) params);
			case "successOpResult": return OperationResultHelper.buildSuccessOpResult((String) params);
			case "isNoApproval":
				Map<String, Object> form = (Map<String, Object>) params;
				// The show parameter carries the bill's pk and status; the status text must be a
				// BillOperationStatus constant name such as EDIT, or valueOf throws.
				BillShowParameter show = new BillShowParameter();
				show.setPkId(form.get("pkId"));
				show.setBillStatus(BillOperationStatus.valueOf((String) form.get("status")));
				ApprovalRecord record = new ApprovalRecord();
				// The view answers every control key with the same ApprovalRecord, so whatever
				// noApprovel sets on any control lands in record.
				IFormView view = new IFormView() {
					public Object getControl(String key) { return record; }
					public FormShowParameter getFormShowParameter() { return show; }
				};
				// Form fields are read straight from the params map. noApprovel runs only when
				// isNoApproval says so, and the record's parameters are returned either way, empty
				// if it did not run or set nothing.
				boolean noApproval = FrDailyWorkFlowService.isNoApproval(key -> form.get(key), view);
				if (noApproval) {
					FrDailyWorkFlowService.noApprovel(view);
				}
				return record.getParameters();
			default: throw new IllegalArgumentException("unknown job " + call.get("job"));
		}
	}

	/** Parameter maps as the downstream bills pass them: ids Long, amounts BigDecimal, entryseq Integer, info a bill. */
	public static List<Map<String, Object>> maps(Object params) {
		// params must be a list; each element goes through map on its own.
		List<Map<String, Object>> list = new ArrayList<>();
		((List<Object>) params).forEach(m -> list.add(map(m)));
		return list;
	}

	public static Map<String, Object> map(Object params) {
		// Copies into a LinkedHashMap so the caller's map is not changed and key order is kept for
		// printing.
		Map<String, Object> map = new LinkedHashMap<>((Map<String, Object>) params);
		// amount and refundamt become BigDecimal through their text: Long 100 gives 100,
		// BigDecimal 100.00 stays 100.00, and a null amount throws NullPointerException. entryseq
		// becomes int. A nested map becomes a DynamicObject of the entity named by its own
		// "entity" key, and a list becomes an Object[] of such objects, as the agent-pay "info"
		// value is.
		map.replaceAll((k, v) -> k.equals("amount") || k.equals("refundamt") ? new BigDecimal(v.toString())
				: k.equals("entryseq") ? ((Number) v).intValue()
				: v instanceof Map ? toObject((String) ((Map<?, ?>) v).get("entity"), (Map<String, Object>) v)
				: v instanceof List ? ((List<Map<String, Object>>) v).stream().map(b -> toObject((String) b.get("entity"), b)).toArray()
				: v);
		return map;
	}

	/**
	 * Builds an object of the given entity from a JSON-like map: a list value fills the entry
	 * collection named by its key, a map value becomes a referenced object, and any other value
	 * except the "entity" key is set as is.
	 */
	public static DynamicObject toObject(String entity, Map<String, Object> values) {
		DynamicObject obj = new DynamicObject(entity);
		values.forEach((k, v) -> {
			// Entry rows and nested objects take the key as their entity name, not their own
			// "entity" value: "modifier":{"id":7} becomes a modifier object with id 7, and each
			// paymentplan row becomes a paymentplan object.
			if (v instanceof List) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
				((List<Map<String, Object>>) v).forEach(row -> rows.add(toObject(k, row)));
			} else if (v instanceof Map) {
				obj.set(k, toObject(k, (Map<String, Object>) v));
			} else if (!"entity".equals(k)) {
				obj.set(k, v);
			}
		});
		return obj;
	}

	static String show(Object value) {
		return SerializationUtils.toJsonString(plain(value));
	}

	/**
	 * Turns results into plain maps and lists for JSON printing: a DynamicObject becomes a map of
	 * its values, lists and arrays are walked element by element, and anything else is returned
	 * unchanged.
	 */
	static Object plain(Object value) {
		if (value instanceof DynamicObject) {
			Map<String, Object> m = new LinkedHashMap<>();
			((DynamicObject) value).values().forEach((k, v) -> m.put(k, plain(v)));
			return m;
		}
		if (value instanceof List) {
			return ((List<?>) value).stream().map(Example::plain).toList();
		}
		if (value instanceof Object[]) {
			return plain(List.of((Object[]) value));
		}
		return value;
	}
}
