/*
 * Wraps a page of withdrawal records with a status code and text that default to 200 and "ok",
 * plus page counters.
 */
package com.fennotro.module.withdraw;

import java.io.Serializable;
import java.util.ArrayList;

public class AccountWithdraws implements Serializable {

	public int status = 200;
	public String statusText = "ok";
	public int current;
    public int pageCount;
    public int count;

    ArrayList<AccountWithdraw> data = new ArrayList<AccountWithdraw>();

	public ArrayList<AccountWithdraw> getAccountWithdraws() {
		return data;
	}

	/**
	 * Stores the given list reference itself, and the getter returns that same list.
	 */
	public void setAccountWithdraws(ArrayList<AccountWithdraw> accountWithdraw) {
		this.data = accountWithdraw;
	}
}
