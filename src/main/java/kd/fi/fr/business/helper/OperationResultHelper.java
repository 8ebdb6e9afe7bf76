/*
 * Builds OperationResult objects so callers can return an outcome without running an operation. It
 * can produce a failed result carrying one error in its error list, a failed result whose error
 * sits inside a validation result collection, or a successful result with a message.
 */
package kd.fi.fr.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * 操作结果构造
 * 
 */
public class OperationResultHelper {

    /**
     * The error is an FrWriteBackErrorInfo at Error level and is the only entry of the result's
     * error list; no validate result is attached.
     */
    public static OperationResult buildFailedOpResult(String entityKey, String errorCode, String msg) {
        OperationResult opResult = new OperationResult();

        opResult.setSuccess(false);

        OperateErrorInfo errorInfo = new FrWriteBackErrorInfo();
        errorInfo.setEntityKey(entityKey);
        errorInfo.setErrorCode(errorCode);
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(msg);

        opResult.setAllErrorInfo(Collections.singletonList(errorInfo));

        return opResult;
    }

    /**
     * Unlike buildFailedOpResult, uses a plain OperateErrorInfo and reports it through a failed
     * validate result. That result also carries the message and is stored in the collection under
     * an empty key.
     */
    public static OperationResult buildFailedOpResults(String entityKey, String errorCode, String msg) {
        OperationResult opResult = new OperationResult();

        ValidateResultCollection validateResults = new ValidateResultCollection();
        ValidateResult validateResult = new ValidateResult();

        List<OperateErrorInfo> operateErrors = new ArrayList<>(2);

        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setEntityKey(entityKey);
        errorInfo.setErrorCode(errorCode);
        errorInfo.setMessage(msg);
        errorInfo.setLevel(ErrorLevel.Error);
        // 自定义错误信息置为 null
        errorInfo.setErrorCustInfos(null);
        operateErrors.add(errorInfo);

        validateResult.setAllErrorInfo(operateErrors);
        validateResult.setSuccess(false);
        validateResult.setMessage(msg);
        validateResults.addValidateError("", validateResult);

        opResult.setSuccess(false);
        opResult.setValidateResult(validateResults);

        return opResult;
    }

    /**
     * Only success and message are set; no error info or validate result is attached.
     */
    public static OperationResult buildSuccessOpResult(String msg) {
        OperationResult opResult = new OperationResult();

        opResult.setSuccess(true);
        opResult.setMessage(msg);

        return opResult;
    }

}
