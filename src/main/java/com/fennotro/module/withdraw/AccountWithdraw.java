/*
 * Carries one withdrawal record as thirteen string fields that can be passed through a Parcel.
 * writeToParcel and the private constructor must agree field by field, and CREATOR rebuilds
 * instances for the platform.
 */
package com.fennotro.module.withdraw;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountWithdraw implements Parcelable {

	public String id;
	public String unit;
	public String scale;	
	public String amount;
	
	public String state;
	public String user_id;
	public String account_id;
	public String modified;
	public String lan_id;
	
	public String bank_name;
	public String account_bank;
	public String account_name;
	public String created;
		
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel order (id, unit, lan_id, amount, scale, ...) differs from the declaration
		// order. Only the reading constructor has to follow it, since a Parcel carries no field
		// names.
		dest.writeString(id);
		dest.writeString(unit);
		dest.writeString(lan_id);
		dest.writeString(amount);
		dest.writeString(scale);
		dest.writeString(user_id);
		dest.writeString(state);
		dest.writeString(bank_name);
		dest.writeString(account_id);
		dest.writeString(account_bank);
		dest.writeString(account_name);
		dest.writeString(created);
		dest.writeString(modified);
	}

	public static final Creator<AccountWithdraw> CREATOR = new Creator<AccountWithdraw>() {
		public AccountWithdraw createFromParcel(Parcel in) {
			return new AccountWithdraw(in);
		}

		public AccountWithdraw[] newArray(int size) {
			return new AccountWithdraw[size];
		}
	};

	public AccountWithdraw() {
	}

	/**
	 * Reads in the same order writeToParcel wrote, so swapping two reads would silently put one
	 * string into the wrong field.
	 */
	private AccountWithdraw(Parcel in) {
		id = in.readString();
		unit = in.readString();
		lan_id = in.readString();
		amount = in.readString();
		scale = in.readString();
		user_id = in.readString();
		state = in.readString();
		bank_name = in.readString();
		account_id = in.readString();
		account_bank = in.readString();
		account_name = in.readString();
		created = in.readString();
		modified = in.readString();
	}
}
