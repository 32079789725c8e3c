/*
 * Wraps one Account with a status code and text defaulting to 200 and "ok". data starts as an
 * empty Account rather than null.
 */
package com.fennotro.module.withdraw;

import java.io.Serializable;

public class Accounts implements Serializable {

	public int status = 200;
	public String statusText = "ok";

    Account data = new Account();

	public Account getAccount() {
		return data;
	}

	public void setAccount(Account account) {
		this.data = account;
	}
}
