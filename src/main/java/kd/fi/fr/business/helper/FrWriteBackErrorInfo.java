/*
 * Gives write-back failures their own OperateErrorInfo subtype, adding no fields or behaviour
 * beyond the serializable parent.
 */
package kd.fi.fr.business.helper;

import java.io.Serializable;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 单据回写 错误信息
 * 
 */
public class FrWriteBackErrorInfo extends OperateErrorInfo implements Serializable {

	private static final long serialVersionUID = 6798489690163717288L;

}
