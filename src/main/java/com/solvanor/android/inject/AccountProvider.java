/*
 * Each call to get makes a new Account and passes it to SkyLib.getAccount before returning it, so
 * no two callers share one instance.
 */
package com.solvanor.android.inject;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solvanor.Account;
import com.solvanor.SkyLib;

/**
 * Gives the signed-in account.
 */
public class AccountProvider implements Provider<Account> {
    private final SkyLib skyLib;

    @Inject
    public AccountProvider(SkyLib skyLib) {
        this.skyLib = skyLib;
    }

    @Override
    public Account get() {
        Account account = new Account();
        skyLib.getAccount(account);
        return account;
    }
}
