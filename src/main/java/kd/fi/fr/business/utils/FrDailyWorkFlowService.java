/*
 * Decides whether a bill form should carry approval data into its approval record, and switches
 * off automatic filling on that form's approval record control. The two methods do not call each
 * other, so a caller has to combine them.
 */
package kd.fi.fr.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

/**
 * 审批流
 */
public class FrDailyWorkFlowService {
	private static final Log logger = LogFactory.getLog(FrDailyWorkFlowService.class);
	public static final String APPROVAL_RECORD_CONTROL = "approvalrecordap";

	/**
	 * 不带入审批信息
	 */
	public static void noApprovel(IFormView view) {
		ApprovalRecord approvalrecordap = (ApprovalRecord) view.getControl(APPROVAL_RECORD_CONTROL);
		// When the form has no control with this key, the method changes nothing.
		if (approvalrecordap != null) {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("noAutoFillData", "noAutoFillData");
			approvalrecordap.setParameters(parameters);
		}
	}

	/**
	 * 不带入审批信息判断
	 */
	public static boolean isNoApproval(IDataModel model, IFormView view) {
		if (view.getFormShowParameter() instanceof BillShowParameter) {
			BillShowParameter billShow = (BillShowParameter) view.getFormShowParameter();
			BillOperationStatus status = billShow.getBillStatus();
			Object businessKey = billShow.getPkId();
			String billStatus = (String) model.getValue("billstatus");
			// This defaults to true, so a bill without a primary key never passes the first
			// condition below and depends on the other three.
			boolean isInProcess = true;
			if (businessKey != null) {
				isInProcess = WorkflowServiceHelper.inProcess(businessKey.toString());
			}
			// The result is true when the stored status is "A" and no workflow runs for the key,
			// when the form is opened as a new bill, or when either helper check on the view
			// passes.
			return ("A".equals(billStatus) && !isInProcess) || BillOperationStatus.ADDNEW.compareTo(status) == 0
					|| DetermineAppServiceHelper.isSSC(view) || DetermineAppServiceHelper.isSCENE(view);
		}

		// A form not shown as a bill always counts as not carrying approval data.
		return true;
	}
}
