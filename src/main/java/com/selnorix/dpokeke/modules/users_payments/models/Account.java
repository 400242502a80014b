/*
 * Returns the authenticated user's account value from AuthUser, with zero in place of null.
 */
package com.selnorix.dpokeke.modules.users_payments.models;

import com.selnorix.dpokeke.modules.users.models.AuthUser;

public class Account {
	
	public static Double getValue(){
		Double account = AuthUser.getInstance().getAccount();

		if (account == null) {
			account = 0D;
		}

		return account;
	}
}
