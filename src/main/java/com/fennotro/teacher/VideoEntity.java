/*
 * Holds a video's file path, title, size, duration and ID, with no behaviour.
 */
package com.fennotro.teacher;

public class VideoEntity {
	public String filePath;
	public String title;
	public int size;// 文件大小
	public int duration;// 时长
	public int ID;
}
