/*
 * Tells which app opened a form by comparing the show parameter's app id with fixed codes; a null
 * app id gives false for both.
 */
package kd.fi.fr.business.utils;

import kd.bos.form.IFormView;

/**
 * 判断页面所属应用
 */
public class DetermineAppServiceHelper {

    /**
     * 是否从共享服务中心打开
     */
    public static boolean isSSC(IFormView view) {
        return "ssc".equals(view.getFormShowParameter().getAppId());
    }

    /**
     * 是否从场景应用打开
     */
    public static boolean isSCENE(IFormView view) {
        return "scene".equals(view.getFormShowParameter().getAppId());
    }
}
