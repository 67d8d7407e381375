/*
 * Validates login and password-reset input. Fields are checked in order and checking stops at the
 * first failure, which refuse shows as a short toast before returning false.
 */
package com.ixrotix.www.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.ixrotix.www.application.MyApplication;

/**
 * 登录、注册、找回密码的输入检查, 不符合时提示第一个问题
 */
public class InputChecker {

    private static final int MIN_PWD_LENGTH = 6;

    public static boolean checkLogin(String account, String pwd) {
        if (TextUtils.isEmpty(account)) {
            return refuse("账号不能为空");
        }
        return checkPwd(pwd);
    }

    public static boolean checkNewPwd(String mobile, String code, String pwd) {
        // matches needs the whole string to be exactly 11 digits, so a 10-digit number or one
        // containing spaces fails.
        if (mobile == null || !mobile.matches("\\d{11}")) {
            return refuse("请输入11位手机号码");
        }
        if (TextUtils.isEmpty(code)) {
            return refuse("验证码不能为空");
        }
        return checkPwd(pwd);
    }

    private static boolean checkPwd(String pwd) {
        // Counts chars, so 123456 passes and 12345 fails.
        if (pwd == null || pwd.length() < MIN_PWD_LENGTH) {
            return refuse("密码不能少于6位");
        }
        return true;
    }

    /**
     * Returns false so callers can return its result directly.
     */
    private static boolean refuse(String message) {
        Toast.makeText(MyApplication.getContext(), message, Toast.LENGTH_SHORT).show();
        return false;
    }
}
