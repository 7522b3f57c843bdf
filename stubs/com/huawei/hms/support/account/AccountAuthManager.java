// Stand-in for HMS's AccountAuthManager: the sign-in service, and the sign-in screen's reply read
// back as an account (extra "authorizationCode") or an ApiException (extra "statusCode").
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class AccountAuthManager {
    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService();
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        if (data == null) return new Task<>(null, new ApiException(2001, "no sign-in reply"));
        String code = data.getStringExtra("authorizationCode");
        if (code != null) return new Task<>(new AuthAccount(code), null);
        return new Task<>(null, new ApiException(data.getIntExtra("statusCode", 2001), "sign-in failed"));
    }
}
