/*
 * Helpers for receipt bills in the cas_recbill entity and for linked bills in fr_glreim_recbill,
 * whose recbillno field holds a comma-separated list of receipt bill numbers. The write-back path
 * starts at writeBackRecBillNOs, which takes a distributed lock per linked bill, loads the bill,
 * rewrites recbillno by appending, removing or replacing numbers through the comma join and split
 * helpers, stamps modifytime and saves. The remaining methods build field lists and QFilter arrays
 * and run queries, including a raw SQL count of approved linked bills and a two-step paged load.
 */
package kd.fi.fr.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

public class GLRecBillHelper {
    private static final Log log = LogFactory.getLog(GLRecBillHelper.class);

    // 逗号
    public static final char SPLIT_COMMA = ',';

    /**
     * Entity key used when loading receipt bills by number.
     */
    public static final String FR_CAS_REC_BILL = "cas_recbill";

    public static final String BOS_LIST_FORM_ID = "bos_list";

    // 收款单据 - 单据编号
    public static final String FR_CASRECBILL_F_BILLNO = "billno";
    // 收款单据 - 单据状态
    public static final String FR_CASRECBILL_F_BILLSTATUS = "billstatus";
    // 收款明细分录
    public static final String FR_CASRECBILL_E_RECEIVE_DETAIL = "entry";
    // 关联单据类型
    public static final String FR_CASRECBILL_EF_COREBILL_TYPE = "e_corebilltype";
    // 关联单据编号
    public static final String FR_CASRECBILL_EF_COREBILL_NO = "e_corebillno";
    // 关联单据ID
    public static final String FR_CASRECBILL_EF_COREBILL_ID = "e_corebillid";

    // 锁失效时间
    private static final Long DLOCK_EXPIRED_TIME = (long)30 * 1000;

    /**
     * 回写关联收款单据编号类型：append 追加，remove 移除，init 初始化
     */
    public static final String WRITE_BACK_REC_BILLNO_APPEND = "append";
    /**
     * The three mode strings are matched with equals in doWriteBackRecBillNOBusiness; any other
     * value leaves recbillno unchanged.
     */
    public static final String WRITE_BACK_REC_BILLNO_REMOVE = "remove";
    public static final String WRITE_BACK_REC_BILLNO_INIT = "init";

    // 分页默认大小
    public static final int DEFAULT_PAGE_SIZE = 200;

    /**
     * 查询收款单据
     * 
     * @param billNOs 单据编号
     * @return 收款单据
     */
    public static DynamicObject[] queryRecBillByNOs(List<String> billNOs) {
        // Only the id field is requested for each receipt bill whose billno is in the given list.
        return BusinessDataServiceHelper.load(FR_CAS_REC_BILL, assembleRecBillQueryFields(),
            new QFilter[] {assembleRecBillQFilter(billNOs)});
    }

    private static String assembleRecBillQueryFields() {
        return String.join(",", "id");
    }

    public static QFilter assembleRecBillQFilter(List<String> billNOs) {
        QFilter qFilter = new QFilter(FR_CASRECBILL_F_BILLNO, QCP.in, billNOs);
        return qFilter;
    }

    /**
     * 根据收款单编号关联的单据ID修改收款单编号
     * 
     * @param recBillNOs 收款单编号
     * @param glBillId 关联单据ID
     * @param writeBackType 回写类型：append 追加，remove 移除，init 初始化
     */
    public static void writeBackRecBillNOs(Long glBillId, Set<String> recBillNOs, String writeBackType) {
        // One key per linked bill, e.g. glBillId 1001 gives
        // "kd.fi.fr.GLRecBill.writeBackRecBillNO.1001", so write-backs for different bills do not
        // contend.
        String lockKey = genWriteBackRecBillNOLockKey(glBillId);
        DLock dLock = null;
        try {
            dLock = DLock.create(lockKey, "writeBackRecBillNOs lock, glBillId:" + glBillId);
            // Passes DLOCK_EXPIRED_TIME, 30,000 ms; if the lock is not obtained the call fails
            // instead of writing.
            boolean hasLock = dLock.tryLock(DLOCK_EXPIRED_TIME);
            if (!hasLock) {
                // Thrown inside the try, so the catch below logs it with the current lock info
                // before it propagates.
                throw new KDBizException("writeBackRecBillNOs get lock failed, glBillId:" + glBillId);
            }
            // The whole load, modify and save runs while the lock is held, so concurrent
            // write-backs for the same glBillId are serialized on recbillno.
            doWriteBackRecBillNOBusiness(glBillId, recBillNOs, writeBackType);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("GLRecBillHelper writeBackRecBillNOs occur exception, e:"
                    + ExceptionUtils.getFullStackTrace(e) + "------lock info:" + DLock.getLockInfo(lockKey));
            }
            // Rethrows the original exception after logging, so the caller sees the same failure.
            throw e;
        } finally {
            // Unlock failures are only logged, so they never replace an exception already
            // propagating from the try block.
            try {
                if (dLock != null) {
                    dLock.unlock();
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("GLRecBillHelper writeBackRecBillNOs unlock occur exception, e:"
                        + ExceptionUtils.getFullStackTrace(e) + "------lock info:" + DLock.getLockInfo(lockKey));
                }
            }
        }
    }

    private static void doWriteBackRecBillNOBusiness(Long glBillId, Set<String> recBillNOs, String writeBackType) {
        // Loads the linked bill by primary key with only id, billno, recbillno, billstatus and
        // modifytime.
        DynamicObject glreimRecBill =
            BusinessDataServiceHelper.loadSingle(glBillId, "fr_glreim_recbill", assembleGlreimRecBillQueryFields());

        // An unknown writeBackType skips all three branches but still reaches the modifytime stamp
        // and save below.
        if (WRITE_BACK_REC_BILLNO_APPEND.equals(writeBackType)) {
            // 新增
            writeBackAppendRecBillNOs(glreimRecBill, recBillNOs);
        } else if (WRITE_BACK_REC_BILLNO_REMOVE.equals(writeBackType)) {
            // 移除
            writeBackRemoveRecBillNOs(glreimRecBill, recBillNOs);
        } else if (WRITE_BACK_REC_BILLNO_INIT.equals(writeBackType)) {
            // 初始化
            writeBackInitRecBillNOs(glreimRecBill, recBillNOs);
        }
        // 修订时间
        glreimRecBill.set("modifytime", TimeServiceHelper.now());

        SaveServiceHelper.update(glreimRecBill);
    }

    /**
     * 向关联单据的收款单编号中追加不存在的编号
     * 
     * @param glreimRecBill 关联单据实体
     * @param recBillNOs 待追加的收款单编号
     */
    private static void writeBackAppendRecBillNOs(DynamicObject glreimRecBill, Set<String> recBillNOs) {
        // Keeps existing numbers in place and appends missing ones: "R1,R2" plus {R2, R3} becomes
        // "R1,R2,R3".
        String recBillNO = glreimRecBill.getString("recbillno");
        // 原编号为空，直接拼接
        if (StringUtils.isBlank(recBillNO)) {
            recBillNO = assembleStringByComma(recBillNOs);
        } else {
            StringBuilder recBillNOBuilder = new StringBuilder(recBillNO);
            // Parsed once and not updated in the loop; recBillNOs is a Set, so no number is
            // appended twice in one call.
            List<String> existedBillNOs = splitStringByComma(recBillNO);
            for (String billNO : recBillNOs) {
                boolean isExisted = existedBillNOs.contains(billNO);
                if (!isExisted) {
                    recBillNOBuilder.append(SPLIT_COMMA).append(billNO);
                }
            }
            recBillNO = recBillNOBuilder.toString();
        }
        glreimRecBill.set("recbillno", recBillNO);
    }

    private static void writeBackRemoveRecBillNOs(DynamicObject glreimRecBill, Set<String> recBillNOs) {
        String recBillNO = glreimRecBill.getString("recbillno");
        // A blank recbillno is left as it is, which also keeps the immutable empty list from
        // splitStringByComma out of the removal loop.
        if (StringUtils.isBlank(recBillNO)) {
            // 收款单编号为空，无需移除
            return;
        }

        // Returns a mutable ArrayList here, which the remove calls below rely on.
        List<String> existedBillNOs = splitStringByComma(recBillNO);
        for (String billNO : recBillNOs) {
            boolean isExisted = existedBillNOs.contains(billNO);
            if (isExisted) {
                // List.remove(Object) drops the first matching element only.
                existedBillNOs.remove(billNO);
            }
        }
        // Rejoins what is left: "R1,R2,R3" minus {R2, R4} gives "R1,R3", and removing every number
        // gives an empty string.
        recBillNO = assembleStringByComma(existedBillNOs);
        glreimRecBill.set("recbillno", recBillNO);
    }

    private static void writeBackInitRecBillNOs(DynamicObject glreimRecBill, Set<String> recBillNOs) {
        // Replaces the whole list with the given numbers; a null or empty set stores an empty
        // string.
        String recBillNO = assembleStringByComma(recBillNOs);
        glreimRecBill.set("recbillno", recBillNO);
    }

    public static String assembleStringByComma(Collection<String> strCollection) {
        // Null or empty input yields "" rather than null.
        if (CollectionUtils.isEmpty(strCollection)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String str : strCollection) {
            sb.append(str).append(SPLIT_COMMA);
        }
        // Each item was followed by a comma, so the last character is cut off: [A, B] builds
        // "A,B," and returns "A,B".
        return sb.substring(0, sb.length() - 1);
    }

    public static List<String> splitStringByComma(String srcStr) {
        if (StringUtils.isBlank(srcStr)) {
            // Blank input gets an immutable empty list; the append and remove paths check for
            // blank themselves before splitting.
            return Collections.emptyList();
        }
        // String.split drops trailing empty strings, so "A,B," gives [A, B], while "A,,B" keeps an
        // empty middle item.
        String[] strArrays = srcStr.split(String.valueOf(SPLIT_COMMA));
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
        // remove.
        return new ArrayList<>(Arrays.asList(strArrays));
    }

    private static String genWriteBackRecBillNOLockKey(Long glBillId) {
        StringBuilder key = new StringBuilder("kd.fi.fr.GLRecBill");
        key.append(".writeBackRecBillNO.").append(glBillId);
        return key.toString();
    }

    /**
     * 查询审核通过的关联收款单据
     * 
     * @return 审核通过单据的数量
     */
    public static long queryAuditedGLRecBillTotalCount() {
        // Counts rows directly in the table with the approved status bound as the single
        // parameter.
        String sql = "SELECT count(1) FROM t_fr_glrrecbill WHERE fbillstatus = ?";
        Object[] params = {BillStatusEnum.PASS_STATUS.getType()};
        // Runs on the "fi" route; the handler returns the first column of the first row, or 0 when
        // no row comes back.
        return (Long) DB.query(DBRoute.of("fi"), sql, params, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
    }

    public static String assembleGlreimRecBillQueryFields() {
        return String.join(",", "id", "billno", "recbillno", "billstatus", "modifytime");
    }

    /**
     * 组装关联收款单已审核通过单据的过滤条件
     * 
     * @return 过滤条件
     */
    public static QFilter[] assembleGlreimRecBillAuditedQFilters() {
        // Same approved status as the SQL count, expressed as a QFilter on billstatus.
        QFilter qFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.PASS_STATUS.getType());
        QFilter[] qFilters = {qFilter};
        return qFilters;
    }

    /**
     * 分页查询关联收款单据
     * 
     * @param pageNo 分页编号
     * @param selectProperties 查询字段
     * @param qFilters 过滤条件
     * @return 关联收款单据
     */
    public static DynamicObject[] queryGlreimRecBillsByPage(int pageNo, String selectProperties, QFilter[] qFilters) {
        // Converts the 1-based pageNo to the 0-based page pagingQuery expects, so pageNo 1 reads
        // rows 0 to 199; no sort order is given.
        return pagingQuery("fr_glreim_recbill", selectProperties, qFilters, null, pageNo - 1, DEFAULT_PAGE_SIZE);
    }

    /**
     * 分页拉取数据
     * 
     * @param entityName 实体标识
     * @param selectProperties 查询字段
     * @param qFilter 过滤字段
     * @param orderBy 排序字段
     * @param page 页码（从0开始）
     * @param pageSize 每页数量
     * @return 查询结果
     */
    public static DynamicObject[] pagingQuery(String entityName, String selectProperties, QFilter[] qFilter,
        String orderBy, int page, int pageSize) {
        DataSet ds = null;
        ArrayList<Object> ids = new ArrayList<>();
        try {
            // First step reads only the id column with an offset of page * pageSize and a limit of
            // pageSize, e.g. page 2 with size 200 starts at row 400.
            ds = ORM.create().queryDataSet("GLRecBillHelper.pagingQuery", entityName, "id", qFilter,
                orderBy, page * pageSize, pageSize);
            // Column 0 is the id, the only column selected.
            ds.forEach(row -> ids.add(row.get(0)));
        } finally {
            // Closed in finally so the DataSet is released even if iteration throws.
            if (ds != null) {
                ds.close();
            }
        }
        // Second step loads full objects for exactly those ids with the requested properties,
        // applying orderBy again to the load.
        QFilter[] qFilters = {new QFilter("id", QCP.in, ids)};
        return BusinessDataServiceHelper.load(entityName, selectProperties, qFilters, orderBy);
    }


    /**
     * 组装收款单已收款的查询字段
     * 
     * @return 查询字段
     */
    public static String assembleCASRecBillQueryFields() {
        // Selects header id, billno and billstatus plus the entry collection and its core bill
        // type, number and id, written as entry.e_corebilltype and so on.
        return String.join(",", "id", FR_CASRECBILL_F_BILLNO, FR_CASRECBILL_F_BILLSTATUS,
            FR_CASRECBILL_E_RECEIVE_DETAIL,
            FR_CASRECBILL_E_RECEIVE_DETAIL + "." + FR_CASRECBILL_EF_COREBILL_TYPE,
            FR_CASRECBILL_E_RECEIVE_DETAIL + "." + FR_CASRECBILL_EF_COREBILL_NO,
            FR_CASRECBILL_E_RECEIVE_DETAIL + "." + FR_CASRECBILL_EF_COREBILL_ID);
    }

    /**
     * 组装收款单已收款的过滤条件
     * 
     * @return 过滤条件
     */
    public static QFilter[] assembleCASRecBillReceivedQFilters(String[] coreBillNos) {
        // Matches bills whose billstatus is "D", whose entry core bill type is fr_glreim_recbill
        // and whose entry core bill number is in coreBillNos; the three conditions are ANDed into
        // one QFilter.
        QFilter qFilter = new QFilter(FR_CASRECBILL_F_BILLSTATUS, QCP.equals, "D");
        qFilter.and(
            new QFilter(FR_CASRECBILL_E_RECEIVE_DETAIL + "." + FR_CASRECBILL_EF_COREBILL_TYPE, QCP.equals, "fr_glreim_recbill"));
        qFilter.and(new QFilter(FR_CASRECBILL_E_RECEIVE_DETAIL + "." + FR_CASRECBILL_EF_COREBILL_NO, QCP.in,
            coreBillNos));
        QFilter[] qFilters = {qFilter};
        return qFilters;
    }

    /**
     * 根据主键批量查询关联收款单据
     * 
     * @param pkIds 主键
     * @return 结果
     */
    public static DynamicObject[] queryGlreimRecBillsByIds(List<Long> pkIds) {
        // Uses the same field set as the write-back path when loading linked bills by primary key.
        QFilter[] qFilters = {new QFilter("id", QCP.in, pkIds)};
        return BusinessDataServiceHelper.load("fr_glreim_recbill", assembleGlreimRecBillQueryFields(), qFilters);
    }

}
