/*
 * Holds a user profile of twenty strings and two flags and moves it through a Parcel.
 * writeToParcel and the private Parcel constructor must list the fields in the same order, and
 * CREATOR is the entry point the platform uses to rebuild one.
 */
package com.fennotro.module.withdraw;

import android.os.Parcel;
import android.os.Parcelable;

public final class UserInfo implements Parcelable {

	public String realname;
	public String userId;

	public String zhName;
	public String email;
	public String country;
	public String province;
	public String region;
	public String u_face;
	public String role;
	public String integral;
	public String money;
    public boolean isdeveloper;
    /**
     * A new UserInfo built with the public constructor counts as logged in. One read from a Parcel
     * takes whatever value was written.
     */
    public boolean islogin = true;

    
    public String sex;
	public String birthday;
	public String subject_id;
	public String county_id;    
	public String province_id;
	public String city_id;
    public String mobile;
    public String grade;
    public String device_name;
	    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(realname);
		dest.writeString(userId);
		dest.writeString(zhName);
		dest.writeString(email);
		dest.writeString(country);
		dest.writeString(province);
		dest.writeString(region);
		dest.writeString(u_face);
		dest.writeString(role);
		dest.writeString(integral);
		dest.writeString(money);
        // Booleans are written as ints, 1 for true and 0 for false, in the slot between money and
        // sex.
        dest.writeInt(isdeveloper ? 1 : 0);
        dest.writeInt(islogin ? 1 : 0);
		dest.writeString(sex);
		dest.writeString(birthday);
		dest.writeString(subject_id);
		dest.writeString(county_id);
		dest.writeString(province_id);
		dest.writeString(city_id);
		dest.writeString(mobile);
		dest.writeString(grade);
		dest.writeString(device_name);
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};



	private UserInfo(Parcel in) {
		realname = in.readString();
		userId = in.readString();
		zhName = in.readString();
		email = in.readString();
		country = in.readString();
		province = in.readString();
		region = in.readString();
		u_face = in.readString();
		role = in.readString();
		integral = in.readString();
		money = in.readString();
        // Only an int equal to 1 becomes true, so any other value, such as 0, reads as false.
        isdeveloper = in.readInt() == 1;
        islogin = in.readInt() == 1;		
		sex = in.readString();
		birthday = in.readString();
		subject_id = in.readString();
		county_id = in.readString();
		province_id = in.readString();
		city_id = in.readString();
		mobile = in.readString();
		grade = in.readString();
		device_name = in.readString();
	}

	/**
	 * Leaves every string null and isdeveloper false, with islogin true from its initializer.
	 */
	public UserInfo() {
    }
}
