/*
 * Replaces the platform's web icon database under Robolectric, where no WebView provider exists.
 * getInstance hands back an instance whose overridden icon methods are all empty, so code that
 * opens, requests or releases page icons runs and gets nothing.
 */
package com.fennotro.network;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host has no WebView provider: its icon database keeps no icons, as the device's does. */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    @Implementation
    protected static WebIconDatabase getInstance() {
        // A fresh anonymous instance is built on each call, so no icon state is kept between
        // callers.
        return new WebIconDatabase() {
            public void open(String path) { }
            public void close() { }
            public void removeAllIcons() { }
            public void requestIconForPageUrl(String url, IconListener listener) { }
            public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
            public void retainIconForPageUrl(String url) { }
            public void releaseIconForPageUrl(String url) { }
        };
    }
}
