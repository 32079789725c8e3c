package com.fennotro.module;

/**
 * One VIP benefit: title, excerpt (HTML) and the image at face_path.
 */
public class VipData {
    public String title;
    public String excerpt;
    public String face_path;
}
