/*
 * Exercises the template flow under Robolectric with native graphics. It covers paging and
 * refreshing the template list, picking a template through its web page, cropping a gallery or
 * camera picture to a given aspect, uploading it, the loading screen, the uploader's handler
 * messages and the share dialog. A test server supplies list pages, uploads and files, and
 * background work is awaited with Idle.until before asserting. Static state such as
 * FennotroRequest.mTemplet_json and UploadFile.uploadUrl persists between tests, so tests set or
 * restore it where they depend on it.
 */
package com.fennotro.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.fennotro.Accounts;
import com.fennotro.Idle;
import com.fennotro.MOneKeyShare;
import com.fennotro.R;
import com.fennotro.Screens;
import com.fennotro.module.FennotroRequest;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvorix.crypto.MD5Code;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateTest {
    /**
     * The launched Qt activity. Its strings and package manager are used by the share test.
     */
    private QtActivity qt;

    @Before
    public void start() throws Exception {
        // Each test starts from a fresh launch.
        qt = Screens.launch();
    }

    /**
     * Counts the rows in the fragment's adapter, the value the paging waits poll.
     */
    private static int rows(ModelListFragment list) {
        return list.getListAdapter().getCount();
    }

    @Test
    public void templateListPagesRefreshesAndReturnsTheChosenTemplate() throws Exception {
        // The first page holds 10 templates with more remaining. Clicking the last row loads the
        // next page, giving 12 rows and no more data.
        ModelListActivity host = Robolectric.buildActivity(ModelListActivity.class).setup().get();
        ModelListFragment list = (ModelListFragment) host.getSupportFragmentManager().getFragments().get(0);
        Idle.until(() -> rows(list) == 10);
        assertEquals(10, rows(list));
        assertTrue(FennotroRequest.TempletListPageManager.hasMoreData());
        ListAdapter shown = list.getListView().getAdapter();
        // The last row's view is clicked to load the next page.
        shown.getView(shown.getCount() - 1, null, list.getListView()).performClick();
        Idle.until(() -> rows(list) == 12);
        assertEquals(12, rows(list));
        assertFalse(FennotroRequest.TempletListPageManager.hasMoreData());

        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // and called directly, as a pull gesture would. A refresh drops back to the first page of
        // 10.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getView().findViewById(R.id.pull_to_refresh))).onRefresh();
        Idle.until(() -> rows(list) == 10);
        assertEquals(10, rows(list));

        // Clicking row 1 stores that template in mTemplet_json and starts WebModelActivity for a
        // result with the template's page url.
        list.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult page = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("http://file1.service.example/material/view/302.html", page.intent.getStringExtra("url"));
        assertEquals("302", FennotroRequest.mTemplet_json.getString("templet_id"));
        assertEquals("认识数字", FennotroRequest.mTemplet_json.getString("templet_title"));
        WebModelActivity web = Robolectric.buildActivity(WebModelActivity.class, page.intent).setup().get();
        assertEquals(page.intent.getStringExtra("url"), shadowOf(((android.webkit.WebView) web.findViewById(R.id.web_model))).getLastLoadedUrl());
        web.findViewById(R.id.web_model_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // The web screen's OK result is handed back to the list screen. The list screen then
        // finishes with the chosen template as JSON in the templet extra.
        shadowOf(host).receiveResult(page.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("302", new JSONObject(shadowOf(host).getResultIntent().getStringExtra("templet")).getString("templet_id"));
    }

    @Test
    public void failedLoadWithNoTemplatesShowsTheEmptyState() throws Exception {
        ModelListActivity host = Robolectric.buildActivity(ModelListActivity.class).setup().get();
        ModelListFragment list = (ModelListFragment) host.getSupportFragmentManager().getFragments().get(0);
        ((ModelListAdapter) list.getListAdapter()).clear();
        list.onErrorResponse(new VolleyError("offline"));
        assertEquals(View.VISIBLE, list.getView().findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, list.getListView().getVisibility());
    }

    /** Picks the picture from the gallery and lets the crop screen crop it. */
    private static void pickAndCrop(CropModelActivity crop, File picture) {
        // The gallery item starts a GET_CONTENT pick. Returning the picture's file uri starts the
        // crop screen, whose result is then passed back to the crop model screen.
        shadowOf(crop).clickMenuItem(R.id.face_gallery_item);
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropping = shadowOf(crop).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        shadowOf(crop).receiveResult(cropping, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static File picture(int width, int height) throws Exception {
        // Writes a blank ARGB PNG of the given size to the cache as gallery.png, overwriting any
        // earlier one.
        File file = new File(Fennotro.instance().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void cropToTheAspectThenUploadHandsTheUrlToTheTemplatePage() throws Exception {
        // Logs in and resets mTemplet_json to an empty object, since the upload later writes the
        // url into it.
        Accounts.login("demo@mail.example", "demo1234");
        FennotroRequest.mTemplet_json = new JSONObject();
        WebModelActivity web = Robolectric.buildActivity(WebModelActivity.class,
                new Intent().putExtra("url", "http://file1.service.example/material/view/301.html")).setup().get();
        // x=4 and y=3 ask for a 4:3 crop. From the 600x300 picture the largest 4:3 area is
        // 400x300, which is what the asserts expect.
        CropModelActivity crop = Robolectric.buildActivity(CropModelActivity.class, new Intent()
                .putExtra("filename", "face.png").putExtra("x", 4).putExtra("y", 3)).setup().get();
        pickAndCrop(crop, picture(600, 300));
        File cropped = new File(crop.uploadfilepath);
        Bitmap result = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(400, result.getWidth());
        assertEquals(300, result.getHeight());

        // Confirming uploads the cropped file and stores the returned url under the filename and
        // under templet_face_url. It then passes the url to the page through a setData javascript
        // call.
        crop.findViewById(R.id.crop_confirm).performClick();
        Idle.until(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String url = FennotroRequest.mTemplet_json.getString("face.png");
        assertTrue(url, url.startsWith("http://qa.upload-host.example/online/files/"));
        assertEquals(url, FennotroRequest.mTemplet_json.getString("templet_face_url"));
        String handed = shadowOf((android.webkit.WebView) web.findViewById(R.id.web_model)).getLastLoadedUrl();
        // The "\/" escapes in the passed url are turned back into "/" before comparing.
        assertEquals("javascript:setData(\"face.png\",\"" + url + "\")", handed.replace("\\/", "/"));
        // The file downloaded from the url must have the same MD5 as the cropped file.
        try (InputStream uploaded = new URL(url).openStream()) {
            assertEquals(MD5Code.MD5(Files.readAllBytes(cropped.toPath())), MD5Code.MD5(readAll(uploaded)));
        }
    }

    @Test
    public void cropWithoutUploadReturnsThePathAndNothingCroppedCancels() throws Exception {
        // upload=false returns the cropped file's path instead of uploading, and x=y=1 asks for a
        // square crop.
        Intent intent = new Intent().putExtra("filename", "cover.jpg").putExtra("x", 1).putExtra("y", 1).putExtra("upload", false);
        CropModelActivity nothing = Robolectric.buildActivity(CropModelActivity.class, intent).setup().get();
        // Confirming before anything is cropped finishes the screen with RESULT_CANCELED.
        nothing.findViewById(R.id.crop_confirm).performClick();
        assertTrue(nothing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(nothing).getResultCode());

        CropModelActivity crop = Robolectric.buildActivity(CropModelActivity.class, intent).setup().get();
        shadowOf(crop).clickMenuItem(R.id.face_camera_item);
        Intent camera = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled camera result must start no crop screen.
        shadowOf(crop).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull("no photo taken, nothing to crop", shadowOf(crop).getNextStartedActivityForResult());
        // A 300x500 picture cropped 1:1 gives 300x300, the largest square that fits.
        pickAndCrop(crop, picture(300, 500));
        crop.findViewById(R.id.crop_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String path = shadowOf(crop).getResultIntent().getStringExtra("path");
        Bitmap result = BitmapFactory.decodeFile(path);
        assertEquals(300, result.getWidth());
        assertEquals(300, result.getHeight());
    }

    @Test
    public void templateLoadingFillsTheProgressThenCloses() throws Exception {
        // Given an id and content, the loading screen finishes by itself, and its progress bar
        // must be full when it does.
        MpkTemplateLoadingActivity loading = Robolectric.buildActivity(MpkTemplateLoadingActivity.class,
                new Intent().putExtra("id", "301").putExtra("content", "{}")).setup().get();
        Idle.until(loading::isFinishing);
        ProgressBar progress = (ProgressBar) loading.findViewById(R.id.progressbar);
        assertEquals(progress.getMax(), progress.getProgress());
    }

    /**
     * Collects the stream in 4096-byte chunks until read returns no more bytes.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Status 0 carries the server's md5 of the file; a failed upload sends status 2. */
    @Test
    public void uploadReportsProgressThenTheMd5OrTheFailure() throws Exception {
        File file = new File(Fennotro.instance().getCacheDir(), "lesson.bin");
        // 5000 bytes set to i*7 cut to a byte, so the MD5 check covers varied content.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        Files.write(file.toPath(), data);
        List<Integer> progress = new ArrayList<Integer>();
        List<Object[]> status = new ArrayList<Object[]>();
        // Both handlers post to the main looper. Progress keeps msg.what, while status keeps what
        // together with obj.
        Handler progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                progress.add(msg.what);
            }
        };
        Handler statusHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                status.add(new Object[] {msg.what, msg.obj});
            }
        };
        new UploadFile(file.getPath(), progressHandler, statusHandler).start();
        // The first status must be what 0 with the server's MD5 as obj, compared without case. The
        // last progress value must be 100.
        Idle.until(() -> !status.isEmpty());
        assertEquals(0, status.get(0)[0]);
        assertEquals(MD5Code.MD5(data).toLowerCase(), ((String) status.get(0)[1]).toLowerCase());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        // The static upload url is pointed at a missing resource to force status 2. It is restored
        // in finally so later uploads use the real url.
        String url = UploadFile.uploadUrl;
        UploadFile.uploadUrl = "http://qa.upload-host.example/online/missing.json";
        try {
            status.clear();
            new UploadFile(file.getPath(), progressHandler, statusHandler).start();
            Idle.until(() -> !status.isEmpty());
            assertEquals(2, status.get(0)[0]);
        } finally {
            UploadFile.uploadUrl = url;
        }
    }

    @Test
    public void shareShowsTheChoicesAndWechatNeedsItsApp() throws Exception {
        // show() must open a dialog titled with the share title, whose message is the text and url
        // joined by a newline.
        MOneKeyShare share = new MOneKeyShare();
        share.setTitle("春天的故事");
        share.setText("一节微课");
        share.setUrl("http://file1.service.example/material/view/301.html");
        share.show();
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("春天的故事", shadowOf(dialog).getTitle());
        assertEquals("一节微课\nhttp://file1.service.example/material/view/301.html", shadowOf(dialog).getMessage());

        // Without the package installed, sharing shows the wechat_not_installed toast.
        share.shareWebpageToWechatFriends("春天的故事", "一节微课", "http://m.example/301", ByteBuffer.wrap(new byte[] {1, 2, 3}));
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(qt.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast());
        // After the package is installed, sharing is called from a separate thread. The
        // share_failed toast must still appear, so the toast must reach the main looper from that
        // thread.
        android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(qt.getPackageManager()).installPackage(wechat);
        ShadowToast.reset();
        // As the Qt side calls it, from its own thread.
        Thread qtThread = new Thread(() -> share.shareWebpageToWechatFriends("春天的故事", "一节微课", "http://m.example/301",
                ByteBuffer.wrap(new byte[] {1, 2, 3})));
        qtThread.start();
        qtThread.join();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(qt.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
    }
}
