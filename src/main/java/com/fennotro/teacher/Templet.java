/*
 * Carries one template record as twelve public string fields. It can be passed between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * fields in exactly the same order, because a Parcel holds values by position, not by name.
 * CREATOR is what the platform calls to rebuild instances and arrays.
 */
package com.fennotro.teacher;

import android.os.Parcel;
import android.os.Parcelable;

public class Templet implements Parcelable {
    public String id;
    public String title;
    public String cat_id;
    public String img_path;
    public String add_time;
    public String excerpt;
    public String user_id;
    public String price;
    public String broadcast_url;
    public String cat_name;
    public String cat_explain;
    public String source_path;
    
    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written in a fixed order; adding, removing or reordering a field here needs
        // the same change in the constructor at 334.
        dest.writeString(id);
		dest.writeString(title);
		dest.writeString(cat_id);                    
		dest.writeString(img_path);
		dest.writeString(add_time);
		dest.writeString(excerpt); 
		dest.writeString(user_id);
		dest.writeString(price);
		dest.writeString(broadcast_url);
		dest.writeString(cat_name);
		dest.writeString(cat_explain);
		dest.writeString(source_path);
    }

    /**
     * Android finds this static CREATOR by name when unparcelling a Templet or an array of them.
     */
    public static final Parcelable.Creator<Templet> CREATOR = new Parcelable.Creator<Templet>() {

        @Override
        public Templet createFromParcel(Parcel in) {
            return new Templet(in);
        }

        @Override
        public Templet[] newArray(int size) {
            return new Templet[size];
        }
    };

    /**
     * Reads in the write order; a mismatch would silently put values into the wrong fields.
     */
    private Templet(Parcel in) {
        id = in.readString();
		title = in.readString();
		cat_id = in.readString();                    
		img_path = in.readString();
		add_time = in.readString();
		excerpt = in.readString(); 
		user_id = in.readString();
		price = in.readString();
		broadcast_url = in.readString();
		cat_name = in.readString();
		cat_explain = in.readString();
		source_path = in.readString();
    }

    /**
     * Leaves every field null.
     */
    public Templet() {

    }

    public Templet(String id, String title, String cat_id, String img_path,
    		String add_time, String excerpt, String user_id, String price, String broadcast_url, String cat_name, String cat_explain,String source_path) {
        this.id = id;
        this.title = title;
        this.cat_id = cat_id;
        this.img_path = img_path;
        this.add_time = add_time;
        this.excerpt = excerpt;
        this.user_id = user_id;
        this.price = price;
        this.broadcast_url = broadcast_url;
        this.cat_name = cat_name;
        this.cat_explain = cat_explain;
        this.source_path = source_path;
    }
}
