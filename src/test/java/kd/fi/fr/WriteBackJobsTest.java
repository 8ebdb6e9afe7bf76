/*
 * Runs the write-back, check and receipt-bill jobs through Example.run with JSON calls, then
 * reloads bills from the store and asserts on their fields. The helpers derive every id from one
 * number: payBill builds the pay bill, param builds a downstream row parameter and agentPay builds
 * an agent bill. whileLocked holds a bill's write-back lock so that one job waits while another
 * runs, and the test then asserts that neither update was lost.
 */
package kd.fi.fr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import example.Example;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.business.helper.GLRecBillHelper;

/** Each test puts its own bills (own ids) into the stand-in store and calls the jobs as the example does. */
class WriteBackJobsTest {

	/** A GL pay bill with two plan rows (id*10+1: 100, id*10+2: 200), both locked by a downstream bill. */
	static void payBill(long id, String status, double locked, String receiptstatus) throws Exception {
		// Bill id, billno and plan-row ids all come from id: for 101 the rows are 1011 (plan 100)
		// and 1012 (plan 200). The doubles print through %s, so locked 100 gives lockedamt 100.0
		// and unlockamt 0.0, which the mapper reads as BigDecimal. payeeaccount "6222 01"
		// normalizes to the "622201" that param and agentPay send.
		Example.load(List.of(Example.MAPPER.readValue(String.format("{\"entity\":\"fr_glreim_paybill\",\"id\":%d,\"billno\":\"P%d\","
				+ "\"billstatus\":\"%s\",\"requestbilltype\":\"salary\",\"modifier\":{\"id\":7},\"payeeaccount\":\"6222 01\","
				+ "\"payeebank\":{\"id\":3},\"receiptstatus\":\"%s\",\"paymentplan\":["
				+ "{\"id\":%d,\"payamount\":100.00,\"lockedamt\":%s,\"unlockamt\":%s,\"settledamt\":0.00,\"unsettleamt\":100.00},"
				+ "{\"id\":%d,\"payamount\":200.00,\"lockedamt\":0.00,\"unlockamt\":200.00,\"settledamt\":0.00,\"unsettleamt\":200.00}]}",
				id, id, status, receiptstatus, id * 10 + 1, locked, 100 - locked, id * 10 + 2), Map.class)));
	}

	/**
	 * Unlike Example.main, this does not catch exceptions, so assertThrows can see them.
	 */
	static Object call(String json) throws Exception {
		return Example.run(Example.MAPPER.readValue(json, Map.class));
	}

	static String param(long id, String op, double amount) {
		// Targets the first plan row and builds the downstream ids by putting a digit before the
		// bill id: param(101, "pay", 100) gives sourcepk 101, sourceentrypk 1011, targetpk 5101
		// and targetentrypk 9101, with amount and refundamt both 100.0.
		return String.format("{\"sourcepk\":%d,\"targetpk\":5%d,\"sourceentrypk\":%d,\"targetentrypk\":9%d,\"operate\":\"%s\","
				+ "\"amount\":%s,\"refundamt\":%s,\"sourceentity\":\"fr_glreim_paybill\",\"targetentity\":\"cas_paybill\","
				+ "\"payeebanknum\":\"622201\",\"payeebank\":3}", id, id, id * 10 + 1, id, op, amount, amount);
	}

	static String agentPay(long id, String op, double amount, String bankNum) {
		// Builds one agent bill 6<id> with one entry 8<id> that points at plan row id*10+1. The
		// entry has e_amount set to amount, e_refundamt 0.00 and the given account text;
		// agentPay(104, ...) yields bill 6104 and entry 8104.
		return String.format("{\"operate\":\"%s\",\"info\":[{\"entity\":\"cas_agentpaybill\",\"id\":6%d,\"billno\":\"A%d\","
				+ "\"sourcebilltype\":\"fr_glreim_paybill\",\"entry\":[{\"id\":8%d,\"seq\":1,\"sourcebillid\":%d,\"sourceentryid\":%d,"
				+ "\"e_amount\":%s,\"e_refundamt\":0.00,\"payeeacctbank\":\"%s\",\"payeebank\":{\"id\":3}}]}]}",
				op, id, id, id, id, id * 10 + 1, amount, bankNum);
	}

	/** Runs first in another thread until it waits on the bill's write-back lock, held here while second runs. */
	static void whileLocked(long id, String first, String second) throws Exception {
		// Must equal the key that lockPayBills builds for this bill, so that the job in the other
		// thread blocks on it.
		DLock held = DLock.create("kd.fi.fr.GLPayBill.writeBack.id." + id, "test");
		held.lock();
		Thread other = new Thread(() -> {
			try {
				call(first);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			other.start();
			// Polls every 5 ms until the other thread is parked, so second runs while first is
			// held up, and first resumes only after the unlock.
			while (other.getState() != Thread.State.WAITING) {
				Thread.sleep(5);
			}
			call(second);
		} finally {
			// Released in finally so the waiting job can go on even if second throws; join then
			// makes sure first has finished before the caller asserts.
			held.unlock();
		}
		other.join();
	}

	static DynamicObject plan(long id) {
		// Always the first plan row, which is the 100 row that param and agentPay target.
		return BusinessDataServiceHelper.loadSingle(id, "fr_glreim_paybill").getDynamicObjectCollection("paymentplan").get(0);
	}

	@Test
	void payThenRepeatThenCancelPay() throws Exception {
		// Row 1011 starts fully locked (100 locked, 0 unlocked), so paying 100 moves all of it to
		// settled, leaves unsettleamt 0 and adds one write-back record.
		payBill(101, "C", 100, "0");
		assertEquals("操作：pay，反写执行成功。", call("{\"job\":\"writeBack\",\"params\":[" + param(101, "pay", 100) + "]}"));
		assertEquals(0, new BigDecimal("100").compareTo(plan(101).getBigDecimal("settledamt")));
		assertEquals(0, plan(101).getBigDecimal("unsettleamt").signum());
		assertEquals(1, plan(101).getDynamicObjectCollection("payplanwriteback").size());
		// the same write-back again is skipped
		assertNull(call("{\"job\":\"writeBack\",\"params\":[" + param(101, "pay", 100) + "]}"));
		assertEquals(1, plan(101).getDynamicObjectCollection("payplanwriteback").size());
		// cancelPay undoes the pay: the asserts expect 100 back in lockedamt, settledamt 0, the
		// record kept but tombstoned, and the bill still at status C.
		call("{\"job\":\"writeBack\",\"params\":[" + param(101, "cancelPay", 100) + "]}");
		DynamicObject row = plan(101);
		assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("lockedamt")));
		assertEquals(0, row.getBigDecimal("settledamt").signum());
		assertTrue(row.getDynamicObjectCollection("payplanwriteback").get(0).getBoolean("tombstone"));
		assertEquals("C", BusinessDataServiceHelper.loadSingle(101L, "fr_glreim_paybill").getString("billstatus"));
		// a pay and a chargeback of the same bill at once: neither is lost
		payBill(112, "C", 100, "0");
		// Pay 60 waits on the lock while chargeback 40 runs; if both apply, the row that started
		// with unlockamt 0 ends with settled 60 and unlocked 40.
		whileLocked(112, "{\"job\":\"writeBack\",\"params\":[" + param(112, "pay", 60) + "]}",
				"{\"job\":\"writeBack\",\"params\":[" + param(112, "chargeback", 40) + "]}");
		assertEquals(0, new BigDecimal("60").compareTo(plan(112).getBigDecimal("settledamt")));
		assertEquals(0, new BigDecimal("40").compareTo(plan(112).getBigDecimal("unlockamt")));
	}

	@Test
	void validationsRefuseExcessAndUnmatchedCancel() throws Exception {
		payBill(102, "C", 100, "0");
		// 150 against a plan of 100 must return a message, while exactly 100 returns null.
		assertNotNull(call("{\"job\":\"writeBack\",\"params\":[" + param(102, "payValidate", 150) + "]}"));
		assertNull(call("{\"job\":\"writeBack\",\"params\":[" + param(102, "payValidate", 100) + "]}"));
		// cancel renote with no renote before it would take unlocked amount below zero
		assertNotNull(call("{\"job\":\"writeBack\",\"params\":[" + param(102, "cancelRenoteValidate", 50) + "]}"));
	}

	@Test
	void renoteAndCancelRenote() throws Exception {
		// After pay 100, renote 40 should move 40 from settled into unlocked (leaving 60 and 40)
		// and set the renote flag; cancelRenote 40 restores settled 100 and clears the flag.
		payBill(103, "C", 100, "0");
		call("{\"job\":\"writeBack\",\"params\":[" + param(103, "pay", 100) + "]}");
		call("{\"job\":\"writeBack\",\"params\":[" + param(103, "renote", 40) + "]}");
		assertEquals(0, new BigDecimal("60").compareTo(plan(103).getBigDecimal("settledamt")));
		assertEquals(0, new BigDecimal("40").compareTo(plan(103).getBigDecimal("unlockamt")));
		assertTrue(plan(103).getBoolean("renote"));
		call("{\"job\":\"writeBack\",\"params\":[" + param(103, "cancelRenote", 40) + "]}");
		assertEquals(0, new BigDecimal("100").compareTo(plan(103).getBigDecimal("settledamt")));
		assertTrue(!plan(103).getBoolean("renote"));
	}

	@Test
	void agentPayTaskPays() throws Exception {
		payBill(104, "C", 100, "0");
		// The record that the agent-pay task writes names cas_agentpaybill as its target entity.
		call("{\"job\":\"agentPayWriteBack\",\"params\":" + agentPay(104, "pay", 100, "622201") + "}");
		assertEquals(0, new BigDecimal("100").compareTo(plan(104).getBigDecimal("settledamt")));
		assertEquals("cas_agentpaybill", plan(104).getDynamicObjectCollection("payplanwriteback").get(0).getString("targetentity"));
		// a retried renote, refund or cancel refund of 40 on an entry of 100 moves the 40 once
		for (String op : List.of("renote", "refund", "cancelRefund")) {
			// Only e_refundamt is set to 40, and each call runs twice where the second must change
			// nothing. So 100 - 40 (renote) - 40 (refund) + 40 (cancel refund) leaves settled 60.
			String call = "{\"job\":\"agentPayWriteBack\",\"params\":" + agentPay(104, op, 100, "622201").replace("\"e_refundamt\":0.00", "\"e_refundamt\":40.00") + "}";
			call(call);
			call(call);
		}
		assertEquals(0, new BigDecimal("60").compareTo(plan(104).getBigDecimal("settledamt")));
		// a pay and another agent bill's chargeback of the same bill at once: neither is lost
		payBill(113, "C", 100, "0");
		whileLocked(113, "{\"job\":\"agentPayWriteBack\",\"params\":" + agentPay(113, "pay", 60, "622201") + "}",
				"{\"job\":\"agentPayWriteBack\",\"params\":" + agentPay(113, "chargeback", 40, "622201").replace("6113", "6999").replace("8113", "8999") + "}");
		assertEquals(0, new BigDecimal("60").compareTo(plan(113).getBigDecimal("settledamt")));
		assertEquals(0, new BigDecimal("40").compareTo(plan(113).getBigDecimal("unlockamt")));
	}

	@Test
	void whenSaveLocksAndDeleteReleases() throws Exception {
		payBill(105, "C", 0, "0");
		// Saving 30 on an unlocked row should lock 30 and leave 70 unlocked; deleting the same
		// target with 30 releases it.
		call("{\"job\":\"whenSave\",\"params\":[" + param(105, "save", 30) + "]}");
		assertEquals(0, new BigDecimal("30").compareTo(plan(105).getBigDecimal("lockedamt")));
		assertEquals(0, new BigDecimal("70").compareTo(plan(105).getBigDecimal("unlockamt")));
		call("{\"job\":\"whenSave\",\"params\":[" + param(105, "delete", 30) + "]}");
		assertEquals(0, plan(105).getBigDecimal("lockedamt").signum());
		// two downstream bills saved at once on the same row: both amounts stay locked
		payBill(114, "C", 0, "0");
		// The second save swaps targetpk 5114 and targetentrypk 9114 for 5999 and 9999, so two
		// distinct downstream rows lock 30 + 20 = 50.
		whileLocked(114, "{\"job\":\"whenSave\",\"params\":[" + param(114, "save", 30) + "]}",
				"{\"job\":\"whenSave\",\"params\":[" + param(114, "save", 20).replace("5114", "5999").replace("9114", "9999") + "]}");
		assertEquals(0, new BigDecimal("50").compareTo(plan(114).getBigDecimal("lockedamt")));
	}

	@Test
	void agentPayWhenSaveLocksAndRefusesChangedPayee() throws Exception {
		payBill(106, "C", 0, "0");
		call("{\"job\":\"agentPayWhenSave\",\"params\":" + agentPay(106, "save", 30, "622201") + "}");
		assertEquals(0, new BigDecimal("30").compareTo(plan(106).getBigDecimal("lockedamt")));
		// two agent bills saved at once on the same row: both amounts stay locked
		payBill(115, "C", 0, "0");
		whileLocked(115, "{\"job\":\"agentPayWhenSave\",\"params\":" + agentPay(115, "save", 30, "622201") + "}",
				"{\"job\":\"agentPayWhenSave\",\"params\":" + agentPay(115, "save", 20, "622201").replace("6115", "6999").replace("8115", "8999") + "}");
		assertEquals(0, new BigDecimal("50").compareTo(plan(115).getBigDecimal("lockedamt")));
		// Bill 107 has receiptstatus "2", not the "1" that checkPayeeInfo looks for, and the agent
		// bill carries account 999 against the bill's 622201. The expected text therefore comes
		// from the account check, not from checkPayeeInfo's message.
		payBill(107, "C", 0, "2");
		assertTrue(assertThrows(KDBizException.class, () -> call("{\"job\":\"agentPayWhenSave\",\"params\":" + agentPay(107, "save", 30, "999") + "}"))
				.getMessage().contains("收款账号"));
	}

	@Test
	void invokeWriteSavesUpdatesAndRefuses() throws Exception {
		payBill(108, "C", 0, "0");
		// sourceEntryId 1081 is the 100 row of bill 108; the two %s slots take the amount and the
		// payee account number.
		String dto = "{\"job\":\"invokeWrite\",\"params\":[{\"operate\":\"save\",\"sourceId\":108,\"targetId\":5108,\"targetEntity\":\"cas_paybill\","
				+ "\"payplans\":[{\"sourceEntryId\":1081,\"targetEntryId\":9108,\"amount\":%s,\"payeebanknum\":\"%s\",\"payeebank\":3}]}]}";
		call(String.format(dto, "30.00", "622201"));
		assertEquals(0, new BigDecimal("30").compareTo(plan(108).getBigDecimal("lockedamt")));
		// a new amount for the same target row replaces the old one
		call(String.format(dto, "50.00", "622201"));
		assertEquals(0, new BigDecimal("50").compareTo(plan(108).getBigDecimal("lockedamt")));
		// 150 on the 100 row passes the bill total (300) but not the row: refused, the row keeps 50
		assertTrue(assertThrows(KDBizException.class, () -> call(String.format(dto, "150.00", "622201"))).getMessage().contains("超额"));
		assertEquals(0, new BigDecimal("50").compareTo(plan(108).getBigDecimal("lockedamt")));
		// dto.replace turns every 108 into 109, so sourceId, targetId 5109, sourceEntryId 1091 and
		// targetEntryId 9109 all move to bill 109, whose account 999 must be refused.
		payBill(109, "C", 0, "2");
		assertTrue(assertThrows(KDBizException.class, () -> call(String.format(dto.replace("108", "109"), "30.00", "999")))
				.getMessage().contains("收款账号"));
	}

	@Test
	void checksRefuseUnauditedBillAndExcess() throws Exception {
		// Bill 110 is at status A rather than audited C, so even 30 must get a message; on audited
		// bill 111, 30 passes and 300 on the 100 row does not.
		payBill(110, "A", 0, "0");
		assertNotNull(call("{\"job\":\"check\",\"params\":[" + param(110, "save", 30) + "]}"));
		payBill(111, "C", 0, "0");
		assertNull(call("{\"job\":\"check\",\"params\":[" + param(111, "save", 30) + "]}"));
		assertNotNull(call("{\"job\":\"check\",\"params\":[" + param(111, "save", 300) + "]}"));
		// checkNew and the agent-pay check hold the same 100 row: 300 gets a message and 30 does
		// not.
		assertNotNull(call("{\"job\":\"checkNew\",\"params\":[" + param(111, "cancelRefund", 300) + "]}"));
		assertNotNull(call("{\"job\":\"agentPayCheck\",\"params\":" + agentPay(111, "save", 300, "622201") + "}"));
		assertNull(call("{\"job\":\"agentPayCheck\",\"params\":" + agentPay(111, "save", 30, "622201") + "}"));
	}

	@Test
	void auditedRecBillsLeaveOutUnaudited() throws Exception {
		// One audited (C) and one unaudited (A) receipt bill. Other tests add receipt bills to the
		// same store, so the test checks only membership, not the full list.
		Example.load(List.of(Map.of("entity", "fr_glreim_recbill", "id", 301L, "billno", "R301", "billstatus", "C"),
				Map.of("entity", "fr_glreim_recbill", "id", 302L, "billno", "R302", "billstatus", "A")));
		List<Long> ids = Arrays.stream((DynamicObject[]) call("{\"job\":\"auditedRecBills\"}")).map(b -> b.getLong("id")).toList();
		assertTrue(ids.contains(301L) && !ids.contains(302L));
	}

	@Test
	void recBillNumbersAndAuditedCount() throws Exception {
		// The count is taken before loading, so the assertion holds whatever other tests have
		// added.
		long before = GLRecBillHelper.queryAuditedGLRecBillTotalCount();
		Example.load(List.of(Map.of("entity", "fr_glreim_recbill", "id", 201L, "billno", "R1", "billstatus", "C", "recbillno", "")));
		assertEquals(before + 1, GLRecBillHelper.queryAuditedGLRecBillTotalCount());
		// Set.of has no fixed order, so the split numbers are sorted before comparing; remove then
		// drops S1, and init replaces the whole value with S9.
		GLRecBillHelper.writeBackRecBillNOs(201L, Set.of("S1", "S2"), "append");
		assertEquals(List.of("S1", "S2"), GLRecBillHelper.splitStringByComma(recBillNo(201)).stream().sorted().toList());
		GLRecBillHelper.writeBackRecBillNOs(201L, Set.of("S1"), "remove");
		assertEquals("S2", recBillNo(201));
		GLRecBillHelper.writeBackRecBillNOs(201L, Set.of("S9"), "init");
		assertEquals("S9", recBillNo(201));
	}

	static String recBillNo(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "fr_glreim_recbill").getString("recbillno");
	}

	@Test
	void operationResultsAndApprovalRecord() throws Exception {
		// The failed result's first error carries the text passed as params.
		assertEquals("x", ((kd.bos.entity.operate.result.OperationResult) call("{\"job\":\"failedOpResult\",\"params\":\"x\"}"))
				.getAllErrorInfo().get(0).getMessage());
		// An EDIT form on a bill at status A must yield the noAutoFillData parameter on the
		// record; at status C nothing is set.
		assertEquals(Map.of("noAutoFillData", "noAutoFillData"),
				call("{\"job\":\"isNoApproval\",\"params\":{\"status\":\"EDIT\",\"pkId\":1,\"billstatus\":\"A\"}}"));
		assertEquals(Map.of(), call("{\"job\":\"isNoApproval\",\"params\":{\"status\":\"EDIT\",\"pkId\":1,\"billstatus\":\"C\"}}"));
	}
}
