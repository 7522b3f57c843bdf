// Stand-in for HMS's AccountAuthService: the intent that opens HMS Core's sign-in screen.
package com.huawei.hms.support.account.service;

import android.content.Intent;

public class AccountAuthService {
    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.SIGN_IN")
                .setPackage("com.huawei.hwid");
    }
}
