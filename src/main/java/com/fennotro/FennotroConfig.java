/*
 * Holds the constant values used for WeChat: its package name, an app id and an API key.
 */
package com.fennotro;

public class FennotroConfig {
    public static final String WECHAT_PACKAGENAME = "com.tencent.mm";
    public static final String WECHAT_APPID= "YOUR_WECHAT_APPID";
    public static final String WECHAT_API_KEY = "YOUR_WECHAT_API_KEY";
}
