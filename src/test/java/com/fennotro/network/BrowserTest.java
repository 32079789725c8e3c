/*
 * Robolectric tests of the in-app browser: pagers created and driven from the Qt side through
 * static Fennotro calls, the MBrowserActivity screen (address bar, page list, tools, splash ad,
 * Back handling), the app chooser that stores web tools through MBrowserProvider, the visit
 * history table, and WebAddress parsing. Qt-side calls are followed by idle(), since their effects
 * are only seen after the main looper runs. Intents sent back are read from
 * ShadowFennotro.sReceived by index, so start() clears it before each test.
 */
package com.fennotro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.fennotro.R;
import com.fennotro.login.ShadowFennotro;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFennotro.class, ShadowWebIconDatabase.class})
public class BrowserTest {
    // Page every browser screen here is opened with; the splash test expects it to load once the
    // ad is skipped.
    private static final String PAGE = "http://file1.service.example/material/view/301.html";

    @Before
    public void start() {
        ShadowToast.reset();
        ShadowFennotro.sReceived.clear();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, the only way the Qt-side calls take effect in
        // these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loaded(MWebViewPager pager) {
        // Reports the last url loaded into the WebView of the pager's current page, including
        // javascript: urls and the error page.
        return shadowOf((WebView) pager.mWebViewList.get(pager.getCurrentItem())).getLastLoadedUrl();
    }

    @Test
    public void qtSideCreatesMovesHidesCapturesAndDestroysABrowser() throws Exception {
        // The Qt activity must exist first: the new pager is attached to its content view.
        QtActivity qt = Robolectric.buildActivity(QtActivity.class).setup().get();
        // The returned id is the key of the pager in MBrowser.sPagerList and is passed to every
        // later call.
        int id = Fennotro.createBrowser(10, 20, 300, 200, "/");
        idle();
        MWebViewPager pager = MBrowser.sPagerList.get(id);
        assertEquals(qt.findViewById(android.R.id.content), pager.getParent());
        // The same params object is checked after move, so move must change it in place; height is
        // read again from the pager.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pager.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(300, lp.width);
        // A submit before any page is loaded must not throw; nothing is asserted for it.
        Fennotro.exerciseSubmit(id);
        Fennotro.move(id, 30, 40);
        Fennotro.setSize(id, 320, 240);
        idle();
        assertEquals(30, lp.leftMargin);
        assertEquals(240, ((FrameLayout.LayoutParams) pager.getLayoutParams()).height);

        Fennotro.openUrl(id, PAGE, 1);
        idle();
        assertEquals(PAGE, loaded(pager));
        WebView page = pager.mWebViewList.get(0);
        ((MWebViewPager.ExcerciseInterface) shadowOf(page).getJavascriptInterface("exercise")).call("answer", "B", "3");
        Intent result = ShadowFennotro.sReceived.get(0);
        assertEquals(MWebViewPager.ACTION_EXCERCISE_RESULT, result.getAction());
        assertEquals("answer", result.getStringExtra("method"));
        assertEquals("3", result.getStringArrayExtra("args")[1]);
        assertEquals(id, result.getIntExtra("id", -1));
        Fennotro.exerciseSubmit(id);
        idle();
        // A submit with a page loaded runs javascript:submit() in it.
        assertEquals("javascript:submit()", loaded(pager));
        // A load error swaps the page for the bundled error page.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host not found", "http://nowhere.example/");
        idle();
        assertEquals("file:///android_asset/web_error_page/index.html", loaded(pager));

        Fennotro.hideBrowser(id);
        idle();
        assertEquals(View.GONE, pager.getVisibility());
        Fennotro.showBrowser(id);
        Fennotro.setBrowserGeometry(id, 0, 0, 200, 100);
        idle();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(0, lp.topMargin);

        File picture = new File(qt.getCacheDir(), "browser.png");
        // The pager is given a 200 by 100 size so the capture has pixels; the file must be written
        // and the intent must report success.
        pager.layout(0, 0, 200, 100);
        Fennotro.saveBrowserPicture(id, picture.getPath());
        idle();
        Intent capture = ShadowFennotro.sReceived.get(1);
        assertEquals(MWebViewPager.ACTION_CAPTURE_BROWSER, capture.getAction());
        assertEquals(picture.getPath(), capture.getStringExtra("path"));
        assertTrue(capture.getBooleanExtra("success", false));
        assertTrue(picture.length() > 0);

        // A second browser survives destroy(id) and is removed only by destroyAll.
        int second = Fennotro.createBrowser(0, 0, 100, 100, "/");
        Fennotro.destroy(id);
        idle();
        assertNull(MBrowser.sPagerList.get(id));
        assertNull(pager.getParent());
        Fennotro.destroyAll();
        idle();
        assertNull(MBrowser.sPagerList.get(second));
    }

    private static MBrowserActivity browser(Intent intent) {
        // The page url goes in as intent data, and disable_toolbar false keeps the bottom toolbar.
        return Robolectric.buildActivity(MBrowserActivity.class,
                intent.setData(Uri.parse(PAGE)).putExtra("disable_toolbar", false)).setup().get();
    }

    private static MWebViewPager current(MBrowserActivity activity) {
        // The current pager is the first child of the container.
        return (MWebViewPager) ((android.view.ViewGroup) activity.findViewById(R.id.webviewpagger_container)).getChildAt(0);
    }

    @Test
    public void browserScreenOpensAddressesManagesPagesAndClosesPopupsOnBack() {
        MBrowserActivity activity = browser(new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_toolbar).getVisibility());
        assertEquals(PAGE, loaded(current(activity)));

        ((EditText) activity.findViewById(R.id.url_edit)).setText("file1.service.example/material/view/302.html");
        activity.findViewById(R.id.search_or_open).performClick();
        assertEquals("http://file1.service.example/material/view/302.html", loaded(current(activity)));
        ((EditText) activity.findViewById(R.id.url_edit)).setText("http://:80");
        activity.findViewById(R.id.search_or_open).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.page_manage_btn).performClick();
        View pages = activity.findViewById(R.id.web_page_lv);
        assertTrue(pages.isShown());
        // Adding a page hides the page list again and makes the new page current with about:blank.
        activity.findViewById(R.id.new_page_btn).performClick();
        assertFalse(pages.isShown());
        ListView list = (ListView) pages;
        assertEquals(2, list.getAdapter().getCount());
        MWebViewPager second = current(activity);
        assertEquals("about:blank", loaded(second));
        // Picking row 0 goes back to the first page; the delete button of row 1 then leaves one
        // page.
        list.performItemClick(null, 0, 0);
        assertEquals("http://file1.service.example/material/view/302.html", loaded(current(activity)));
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.delete_page_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());

        activity.findViewById(R.id.web_util_btn).performClick();
        GridView tools = (GridView) activity.findViewById(R.id.web_tools_grid);
        assertTrue(tools.isShown());
        // The last tool opens the app chooser for a result.
        tools.performItemClick(null, tools.getAdapter().getCount() - 1, 0);
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MActivityChooseActivity.class.getName(), choose.getComponent().getClassName());
        // A full-screen video under the popup: one Back press (down and up) closes the popup
        // alone; the next one leaves full screen and gives the screen its orientation back.
        int orientation = activity.getRequestedOrientation();
        View video = new View(activity);
        // The video asks for landscape; after the two Back presses the earlier orientation must be
        // back and the activity not finishing.
        current(activity).mWebChromeClient.onShowCustomView(video, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, () -> { });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        for (int press = 0; press < 2; press++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(tools.isShown());
            assertEquals(press == 0, video.getParent() != null);
        }
        assertEquals(orientation, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void splashAdCountsDownOrIsSkippedAndTheSidebarCloses() {
        // ad_url delays the page: no WebView exists until the ad is skipped.
        MBrowserActivity activity = browser(new Intent().putExtra("ad_url", "http://ads.example/spring.png")
                .putExtra("show_sidebar", true));
        View skip = activity.findViewById(R.id.skip_ad_btn);
        assertNotNull(skip);
        assertEquals(0, current(activity).mWebViewList.size());
        skip.performClick();
        assertNull(activity.findViewById(R.id.skip_ad_btn));
        assertEquals(PAGE, loaded(current(activity)));
        // show_sidebar makes the sidebar visible; its return button finishes the activity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sidebar).getVisibility());
        activity.findViewById(R.id.return_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chooserStoresAPickedAppOnceAsAWebTool() {
        // Registers a fake launcher app so the chooser lists it.
        ActivityInfo info = new ActivityInfo();
        info.packageName = "org.example.dict";
        info.name = "org.example.dict.Main";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = info;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity app = Robolectric.buildActivity(QtActivity.class).setup().get();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, launcher);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

        MActivityChooseActivity chooser = Robolectric.buildActivity(MActivityChooseActivity.class).setup().get();
        GridView grid = (GridView) chooser.findViewById(R.id.activity_gridview);
        int pick = 0;
        // Finds where the fake app sits in the chooser's list; running past the end throws
        // IndexOutOfBoundsException.
        while (!chooser.mResolveInfoList.get(pick).activityInfo.packageName.equals("org.example.dict"))
            pick++;
        // The first pick stores the app and finishes with RESULT_OK; picking it again on a new
        // chooser stores nothing more, keeps the chooser open and leaves RESULT_CANCELED.
        grid.performItemClick(null, pick, pick);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        MActivityChooseActivity again = Robolectric.buildActivity(MActivityChooseActivity.class).setup().get();
        ((GridView) again.findViewById(R.id.activity_gridview)).performItemClick(null, pick, pick);
        assertFalse(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        Cursor stored = app.getContentResolver().query(MBrowserProvider.WebTools.CONTENT_URI, null, null, null, null);
        assertEquals(1, stored.getCount());
        stored.close();
        again.findViewById(R.id.cancel_btn).performClick();
        assertTrue(again.isFinishing());

        // With the one stored tool, the tools grid shows two entries.
        MWebUtilPage tools = new MWebUtilPage(app);
        assertEquals(2, ((GridView) tools.findViewById(R.id.web_tools_grid)).getAdapter().getCount());
    }

    private static int visits(ContentResolver cr, String url) {
        Cursor c = cr.query(MBrowserProvider.Histories.CONTENT_URI, new String[] {"visits"}, "url=?", new String[] {url}, null);
        // Gives -1 when no row has that exact url, so tests can assert a row is gone.
        int visits = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return visits;
    }

    /** A url seen again (with or without www. and http://) counts a visit; at 250 rows the oldest 5 go. */
    @Test
    public void historyCountsVisitsAndKeepsAtMost250Rows() {
        ContentResolver cr = Robolectric.buildActivity(QtActivity.class).setup().get().getContentResolver();
        MBrowser.updateVisitedHistory(cr, "http://www.example.org/a", true);
        MBrowser.updateVisitedHistory(cr, "example.org/a", true);
        assertEquals(2, visits(cr, "http://www.example.org/a"));
        MBrowser.updateVisitedHistory(cr, "https://example.org/a", true);
        assertEquals(1, visits(cr, "https://example.org/a"));

        // With the 2 rows above, 248 more make 250; old.example/0, with date 0, is the oldest of
        // them.
        for (int i = 0; i < 248; i++) {
            ContentValues values = new ContentValues();
            values.put("url", "http://old.example/" + i);
            values.put("date", i);
            values.put("visits", 1);
            cr.insert(MBrowserProvider.Histories.CONTENT_URI, values);
        }
        // At 250 rows the next visit drops 5 rows and adds 1: 250 − 5 + 1 = 246, and old.example/0
        // is among those dropped.
        MBrowser.updateVisitedHistory(cr, "http://new.example/", true);
        Cursor all = cr.query(MBrowserProvider.Histories.CONTENT_URI, null, null, null, null);
        assertEquals(246, all.getCount());
        all.close();
        assertEquals(-1, visits(cr, "http://old.example/0"));
        assertEquals(1, visits(cr, "http://new.example/"));
    }

    @Test
    public void webAddressCompletesSchemeAndPathAndRefusesBadInput() {
        // A missing scheme becomes http and a missing path "/"; port 443 makes https with the port
        // left out; the scheme is trimmed and lowercased, and a non-default port is kept.
        assertEquals("http://example.org/", new WebAddress("example.org").toString());
        assertEquals("https://pay.example/x?y=1", new WebAddress("pay.example:443/x?y=1").toString());
        assertEquals("http://example.org:8080/a", new WebAddress(" HTTP://example.org:8080/a ").toString());
        // Empty input, a scheme alone, a missing host and a port too large for an int must each
        // throw ParseException.
        for (String bad : new String[] {"", "http://", "http://:80", "example.org:99999999999"}) {
            try {
                new WebAddress(bad);
                fail(bad);
            } catch (WebAddress.ParseException expected) {
            }
        }
    }
}
