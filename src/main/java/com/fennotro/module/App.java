/*
 * Holds one app record from the store as public fields and lets it pass between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order and types. Booleans travel as 1/0 ints. The screenshot list is flattened from img_arr
 * into a string list and rebuilt on read into both img_strs and img_arr. getVersion_key,
 * getGradecount and setIshasUpdate replace empty values with generated or default ones.
 */
package com.fennotro.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class App implements Parcelable {
	/**
	 * Integer codes 0–6 for the status field, which starts at 0 (normal_free).
	 */
	public static class STATUS {
		  public static int normal_free = 0; 
		  public static int normal_nofree = 1;
		  public static int downloading = 2;
		  public static int installing = 3;
		  public static int installed = 4; 
		  public static int uninstalled = 5;
		  public static int update = 6;
	 }
	public int status = 0;
	public String addTime;
	public String author;
	public String before_path;
	public	String id;
	public	String cat_id;
	public	String cat_name;
	public String copyright;
	public	String dcount;
	public String detail_link;
	public String developers_of_other_app;
	public	String download_path;
	public String rmb_price;
	public String usd_price;
	public String eur_price;
	public	String excerpt;
	public	String face_path;
	public String img;
	public	String  info_path;
	public String integral;
	public boolean is_recommend;
	public boolean ismpk;
	public String lan;
	public String lan_id;
	public String latest_news;
	public String package_name;
	public String pos_id;
	public String preview_mpk_path;
	public String price;
	public String score;
	public String search_key;
	public	String size;
	public String support_email;
	public String support_url;
	public String system_requirement;
	public String run_environment;
	public String system_support;
	public	String title;
	public	String uid;
	public String vcount;
	public	String version;
	/**
	 * Kept private so that reads go through getVersion_key, which substitutes a generated key when
	 * this is empty.
	 */
	private String version_key;
	public boolean vip;
	public boolean whether_through_QQ_antivirus;
	public boolean whether_through_gold_hill_antivirus;
	public  int visitCount;
	public String installChinnal;
	/**
	 * Read through getGradecount, which reports 0 as 1.
	 */
	private int socore_count;
	private String ishasUpdate;
	public int downloadflag;
	/**
	 * Filled only by the Parcel constructor. writeToParcel serializes img_arr instead, so entries
	 * added only here are not written.
	 */
	public ArrayList<String> img_strs = new ArrayList<String>();  
	/**
	 * Wraps one image path string. toString returns that path, and writeToParcel relies on this
	 * when flattening img_arr.
	 */
	public static class Img implements Parcelable{
		String img_i; 
		public Img(){
		}
		public Img(String img){
			this.img_i=img;	
		}
		@Override
		public String toString() {
			return this.img_i;
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(this.img_i);
		}
		private Img(Parcel in ){
			this.img_i=in.readString();	
		}
		public static final Parcelable.Creator<Img> CREATOR = new Parcelable.Creator<Img>() {
			public Img createFromParcel(Parcel in) {
				return new Img(in); 
			}
			public Img[] newArray(int size) {
				return new Img[size];
			}
		};
	}
	/**
	 * Null for an App built with the no-arg constructor until assigned. writeToParcel then writes
	 * an empty list, and reading back gives an empty, non-null img_arr.
	 */
	public ArrayList<Img> img_arr;
	public App(){
		  this.img_strs = new ArrayList<String>(); 
	}
	/**
	 * Reads in exactly the order writeToParcel writes. Adding or moving a field on one side only
	 * shifts every later read. before_path and installChinnal come after downloadflag, matching
	 * the write order rather than the declaration order.
	 */
	private App(Parcel in) {
		  this.img_strs = new ArrayList<String>(); 
		this.status=in.readInt();
		this.addTime=in.readString();
		this.author=in.readString();
		this.id=in.readString();
		this.cat_id=in.readString();
		this.cat_name=in.readString();
		this.copyright=in.readString();
		this.dcount=in.readString();
		this.detail_link=in.readString();
		this.developers_of_other_app=in.readString();
		this.download_path=in.readString();
		this.rmb_price=in.readString();
		this.usd_price=in.readString();
		this.eur_price=in.readString();
		this.excerpt=in.readString();
		this.face_path=in.readString();
		this.img=in.readString();
		this.info_path=in.readString();
		this.integral=in.readString();
		this.is_recommend=in.readInt()==1;
		this.ismpk=in.readInt()==1;
		this.lan=in.readString();
		this.lan_id=in.readString();
		this.latest_news=in.readString();
		this.package_name=in.readString();
		this.pos_id=in.readString();
		this.preview_mpk_path=in.readString();
		this.price=in.readString();
		this.score=in.readString();
		this.search_key=in.readString();
		this.size=in.readString();
		this.support_email=in.readString();
		this.support_url=in.readString();
		this.system_requirement=in.readString();
		this.run_environment=in.readString();
		this.system_support=in.readString();
		this.title=in.readString();
		this.uid=in.readString();
		this.vcount=in.readString();
		this.version=in.readString();
		this.version_key=in.readString();
		this.vip=in.readInt()==1;
		this.whether_through_QQ_antivirus=in.readInt()==1;
		this.whether_through_gold_hill_antivirus=in.readInt()==1;
		this.visitCount=in.readInt();
		this.socore_count=in.readInt();
		this.ishasUpdate=in.readString();
		this.downloadflag = in.readInt();
		this.before_path = in.readString();
		this.installChinnal = in.readString();
		// readStringList fills img_strs, then each string is wrapped as an Img so that img_arr
		// mirrors it.
		in.readStringList(img_strs); 
		img_arr = new ArrayList<Img>(); 
		for(int i=0;i<img_strs.size();i++){
			img_arr.add(new Img(img_strs.get(i))); 
		} 
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.status);
		dest.writeString(this.addTime);
		dest.writeString(this.author);
		dest.writeString(this.id);
		dest.writeString(this.cat_id);
		dest.writeString(this.cat_name);
		dest.writeString(this.copyright);
		dest.writeString(this.dcount);
		dest.writeString(this.detail_link);
		dest.writeString(this.developers_of_other_app);
		dest.writeString(this.download_path);
		dest.writeString(this.rmb_price);
		dest.writeString(this.usd_price);
		dest.writeString(this.eur_price);
		dest.writeString(this.excerpt);
		dest.writeString(this.face_path);
		dest.writeString(this.img);
		dest.writeString(this.info_path);
		dest.writeString(this.integral);
		dest.writeInt(this.is_recommend?1:0);
		dest.writeInt(this.ismpk?1:0);
		dest.writeString(this.lan);
		dest.writeString(this.lan_id);
		dest.writeString(this.latest_news);
		dest.writeString(this.package_name);
		dest.writeString(this.pos_id);
		dest.writeString(this.preview_mpk_path);
		dest.writeString(this.price);
		dest.writeString(this.score);
		dest.writeString(this.search_key);
		dest.writeString(this.size);
		dest.writeString(this.support_email);
		dest.writeString(this.support_url);
		dest.writeString(this.system_requirement);
		dest.writeString(this.run_environment);
		dest.writeString(this.system_support);
		dest.writeString(this.title);
		dest.writeString(this.uid);
		dest.writeString(this.vcount);
		dest.writeString(this.version);
		dest.writeString(this.version_key);
		dest.writeInt(this.vip?1:0);
		dest.writeInt(this.whether_through_QQ_antivirus?1:0);
		dest.writeInt(this.whether_through_gold_hill_antivirus?1:0);
		dest.writeInt(this.visitCount);
		dest.writeInt(this.socore_count);
		dest.writeString(this.ishasUpdate);
		dest.writeInt(this.downloadflag);
		dest.writeString(this.before_path);
		dest.writeString(this.installChinnal);
		// A null img_arr writes an empty list, so the reader always finds a list at this position.
		ArrayList<String> strs = new ArrayList<String>(); 
		if(img_arr!=null){
		for (int index = 0; index < img_arr.size(); index++) {
			strs.add(img_arr.get(index).toString());
		}
		}
		dest.writeStringList(strs); 
	}

	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
		public App createFromParcel(Parcel in) {
			return new App(in);
		}
		public App[] newArray(int size) {
			return new App[size];
		}
	};
	public String getVersion_key(){
		// When the key is null, empty or the text "null", a new key is built on each call: time
		// digits as MMddHHmmss, then a random 1–10 times 123, then "_" and the id. For a random
		// value of 4 and id "88", the key ends in "492_88". The generated key is not stored, so
		// two calls can return different keys.
		if(this.version_key==null||"".equals(this.version_key)||"null".equals(this.version_key)){
			SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
			Date date = new Date();
			String strKey = format.format(date);
			String random_key = new Random().nextInt(10) + 1 + "";
			return strKey + (Integer.parseInt(random_key)) * 123 + "_" + this.id;
		}
		return version_key;
	}
	public void setVersion_key(String version_key){
		this.version_key=version_key;
	}
	public int getGradecount() {
		// A stored count of 0 is reported as 1, so this never returns 0. Negative counts pass
		// through unchanged.
		return socore_count==0?1:socore_count;
	}
	public void setGradecount(int gradecount) {
		this.socore_count = gradecount;
	}
	public String getIshasUpdate() {
		return ishasUpdate;
	}
	public void setIshasUpdate(String ishasUpdate) {
		// Null or empty input is stored as "0", so after any setter call the stored value is never
		// null or empty.
		this.ishasUpdate = ishasUpdate!=null&&!ishasUpdate.equals("")?ishasUpdate:"0";
	}
}
