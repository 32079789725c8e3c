/*
 * Holds one withdrawal bank account as eleven string fields and lets Android pass it between
 * components through a Parcel. writeToParcel and the private Parcel constructor are a matched
 * pair, and CREATOR is how the platform rebuilds an instance.
 */
package com.fennotro.module.withdraw;

import android.os.Parcel;
import android.os.Parcelable;

public class Account implements Parcelable {

	public String account_id;
	public String account_name;

	public String bank_id;
	public String bank_name;
	public String account_bank;

	public String province_id;
	public String city_id;
	
	public String province_name;	
	public String city_name;
    public String account_flag;
	public String money;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields go out in this exact order, and the Parcel constructor reads them back in the
		// same sequence, so adding or moving a field means changing both methods together.
		dest.writeString(account_id);
		dest.writeString(account_name);
		dest.writeString(bank_id);
		dest.writeString(bank_name);
		dest.writeString(account_bank);
		dest.writeString(province_id);
		dest.writeString(city_id);
		dest.writeString(province_name);
		dest.writeString(city_name);
		dest.writeString(account_flag);
		dest.writeString(money);
	}

	public static final Creator<Account> CREATOR = new Creator<Account>() {
		public Account createFromParcel(Parcel in) {
			return new Account(in);
		}

		public Account[] newArray(int size) {
			return new Account[size];
		}
	};

	public Account() {
	}

	private Account(Parcel in) {
		account_id = in.readString();
		account_name = in.readString();
		bank_id = in.readString();
		bank_name = in.readString();
		account_bank = in.readString();
		province_id = in.readString();
		city_id = in.readString();
		province_name = in.readString();
		city_name = in.readString();
		account_flag = in.readString();
		money = in.readString();
	}
}
