/*
 * Robolectric tests for the photo grid and viewer, the video list and player, and the Qt-facing
 * audio, video and metadata helpers on Fennotro. Each test first seeds the fake media store
 * through setup and the photo helper, writing real files under external storage and rows through
 * DeviceMedia.add. It then drives the screens or the static Fennotro calls and checks the
 * resulting views, intents, player states and recorded native callbacks. Asynchronous steps are
 * drained by idling the main looper, either at once or for a given span of fake time.
 */
package com.fennotro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.fennotro.R;
import com.fennotro.image.MImageBrowserActivity;
import com.fennotro.image.MImageListActivity;
import com.fennotro.image.MImageView;
import com.fennotro.login.ShadowFennotro;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * NATIVE graphics means Bitmap.compress writes a real PNG, which the grid can decode into a
 * drawable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFennotro.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private DeviceMedia media;
    private QtActivity qt;
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void start() {
        // The provider is installed before any activity starts, so the screens' media queries
        // already reach the empty tables.
        media = DeviceMedia.install();
        qt = Robolectric.buildActivity(QtActivity.class).setup().get();
        // Cleared after QtActivity starts, so later contains checks see only native calls made by
        // the test itself.
        ShadowFennotro.sNativeCalls.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static void idle() {
        // Runs every task due on the main looper without moving the fake clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A photo file under <external>/folder/ and its media store row. */
    private long photo(String folder, String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        // Folders such as photo_kids may not exist yet in the test's external storage.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the row id, which serves as the image id in thumbnail lookups.
        return media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath());
    }

    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent ev = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        // The event is handled synchronously by dispatchTouchEvent, so it can go back to the pool
        // right away.
        ev.recycle();
    }

    @Test
    public void photoGridShowsThePhotosOfPhotoKidsOrItsPromptAndOpensTheViewer() throws Exception {
        // This first grid is opened while the store has no photos, to check the empty prompt and
        // the receiver cleanup on destroy.
        ActivityController<MImageListActivity> closing = Robolectric.buildActivity(MImageListActivity.class).setup();
        MImageListActivity none = closing.get();
        TextView prompt = (TextView) none.findViewById(R.id.empty_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(none.getString(R.string.image_empty_prompt), prompt.getText().toString());
        closing.destroy();
        // Reaching into LocalBroadcastManager's private receiver map shows that destroying the
        // grid unregistered its local receiver.
        Field receiver = MImageListActivity.class.getDeclaredField("mLocalReceiver");
        receiver.setAccessible(true);
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        assertFalse("a closed grid listens no more", ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(none)))
                .containsKey(receiver.get(none)));

        photo("photo_kids", "a.png", 400, 300);
        photo("photo_kids", "b.png", 300, 400);
        // The DCIM photo must not be counted; only the two photo_kids photos reach the adapter.
        photo("DCIM", "c.png", 100, 100);
        MImageListActivity grid = Robolectric.buildActivity(MImageListActivity.class).setup().get();
        GridView cells = (GridView) grid.findViewById(R.id.image_gridview);
        assertEquals(2, cells.getAdapter().getCount());
        // Asking for a view with no convertView must yield an ImageView that already holds a
        // decoded drawable.
        assertNotNull(((android.widget.ImageView) cells.getAdapter().getView(0, null, cells)).getDrawable());
        // Clicking position 1 must start the browser with CurrentItem 1, the same index.
        cells.performItemClick(null, 1, 1);
        Intent viewer = shadowOf(grid).getNextStartedActivity();
        assertEquals(MImageBrowserActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("CurrentItem", -1));
    }

    @Test
    public void viewerZoomsOnDoubleTapPansShowsItsMenuAndDeletesAPhoto() throws Exception {
        photo("photo_kids", "a.png", 400, 300);
        photo("photo_kids", "b.png", 300, 400);
        MImageListActivity grid = Robolectric.buildActivity(MImageListActivity.class).setup().get();
        MImageBrowserActivity viewer = Robolectric.buildActivity(MImageBrowserActivity.class,
                new Intent().putExtra("CurrentItem", 1)).setup().get();
        // The grid is built first, presumably so the browser has its cursor of photos to page
        // through, and the browser then opens on the second one.
        MImageView image = (MImageView) viewer.findViewById(1);
        View pager = (View) image.getParent();
        assertEquals(1f, image.getScale(), 0.001f);

        // Two taps of 40 ms each start 120 ms apart, inside the platform's double-tap timeout.
        // They are sent to the parent, which handles the gestures, and the double tap raises the
        // scale from 1 to 1.25.
        long t = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 100, 100, t, t);
        touch(pager, MotionEvent.ACTION_UP, 100, 100, t, t + 40);
        touch(pager, MotionEvent.ACTION_DOWN, 100, 100, t + 120, t + 120);
        touch(pager, MotionEvent.ACTION_UP, 100, 100, t + 120, t + 160);
        assertEquals(1.25f, image.getScale(), 0.001f);
        float[] before = new float[9], after = new float[9];
        image.getImageViewMatrix().getValues(before);
        // Index 2 of the matrix values is the x translation, so panning by -30 must lower it by
        // exactly 30.
        image.panBy(-30, 0);
        image.getImageViewMatrix().getValues(after);
        assertEquals(before[2] - 30, after[2], 0.001f);

        // The popup menu is a private field of the pager class, read by reflection. It shows only
        // once the looper has run.
        Field menuField = pager.getClass().getDeclaredField("mPopupMenu");
        menuField.setAccessible(true);
        PopupWindow menu = (PopupWindow) menuField.get(pager);
        idle();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.trash).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(viewer.getString(R.string.delete_confirm), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed delete reach the shared cursor and the grid opened earlier, so
        // both drop from 2 to 1.
        idle();
        assertEquals(1, MImageListActivity.sImageCursor.getCount());
        assertEquals(1, ((GridView) grid.findViewById(R.id.image_gridview)).getAdapter().getCount());
    }

    @Test
    public void videoGridListsVideoKidsAndPlaysTheChosenOneFullScreen() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "video_kids/lesson1.mp4");
        file.getParentFile().mkdirs();
        // Four bytes are enough, since the test only needs the file to exist for its row.
        java.nio.file.Files.write(file.toPath(), new byte[] {0, 0, 0, 24});
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath(), "title", "lesson1");
        MVideoListActivity list = Robolectric.buildActivity(MVideoListActivity.class).setup().get();
        GridView grid = (GridView) list.findViewById(R.id.videoGrid);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(MVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player intent carries a file uri built from the row's _data path.
        assertEquals(Uri.fromFile(file), play.getData());
        MVideoPlayerActivity player = Robolectric.buildActivity(MVideoPlayerActivity.class, play).setup().get();
        // The player's VideoView is the first child of the content frame.
        VideoView video = (VideoView) ((FrameLayout) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Uri.fromFile(file).toString(), shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoViewState.PLAYING, shadowOf(video).getCurrentVideoState());
    }

    private static class ShadowVideoViewState {
        /**
         * Maps the playing state to ShadowVideoView's START constant, which the shadow reports
         * once playback has started.
         */
        static final int PLAYING = org.robolectric.shadows.ShadowVideoView.START;
    }

    /** State 1 playing, 2 paused, 0 stopped; the end is told to Qt. */
    @Test
    public void qtSidePlayersKeepTheirStateAndReportTheirEnd() throws Exception {
        String song = "content://media/external/audio/media/7";
        // Registers a 60 s duration for this content uri, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(qt, Uri.parse(song)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Fennotro.playAudio(song);
        assertEquals(1, Fennotro.getAudioState());
        assertEquals(60000, Fennotro.getAudioDuration());
        // The seek completes on the main looper, so the position reads 30000 only after idling.
        Fennotro.audioSeekTo(30000);
        idle();
        assertEquals(30000, Fennotro.getAudioCurrentPosition());
        Fennotro.pauseAudio();
        assertEquals(2, Fennotro.getAudioState());
        Fennotro.startAudio();
        assertEquals(1, Fennotro.getAudioState());
        // From 30 s into a 60 s track, 31 s of fake time passes the end. The player returns to
        // state 0 and the end is reported to the native side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, Fennotro.getAudioState());
        assertTrue(ShadowFennotro.sNativeCalls.contains("mediaCompleted"));

        String clip = "/sdcard/video_kids/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // The video prepares asynchronously: the state reads 1 at once, but the duration is known
        // only after idling.
        Fennotro.playVideo(clip, 10, 20, 320, 180, 0, true);
        assertEquals(1, Fennotro.getVideoState());
        idle();
        assertEquals(8000, Fennotro.getVideoDuration());
        Fennotro.pauseVideo();
        assertEquals(2, Fennotro.getVideoState());
        // Hiding and moving the surface while paused must not disturb the later stop, which
        // returns the state to 0.
        Fennotro.hideVideo();
        Fennotro.setVideoGeometry(0, 0, 160, 90);
        idle();
        Fennotro.stopVideo();
        idle();
        assertEquals(0, Fennotro.getVideoState());

        String effect = "/sdcard/sounds/ding.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(effect), new ShadowMediaPlayer.MediaInfo(500, 0));
        EMediaPlayer ding = new EMediaPlayer();
        int id = ding.play(effect);
        // The number given to the constructor is echoed in this player's native callbacks, as
        // "audioPlayerPrepared 42" and "audioPlayerCompletion 42".
        MAudioPlayer voice = new MAudioPlayer(42);
        // Re-registers the same uri with a 1 s duration, so the voice ends quickly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(qt, Uri.parse(song)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(voice.setDataSource(song));
        voice.prepareAsync();
        idle();
        voice.start();
        // Two seconds covers both the 500 ms effect and the 1 s voice, so both completions and the
        // prepare callback are recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowFennotro.sNativeCalls.contains("emediaPlayerCompleted " + id));
        assertTrue(ShadowFennotro.sNativeCalls.contains("audioPlayerPrepared 42"));
        assertTrue(ShadowFennotro.sNativeCalls.contains("audioPlayerCompletion 42"));

        // Nothing plays from a file that cannot be read, nor from start after stop.
        EMediaPlayer missing = new EMediaPlayer();
        // No media info is registered for any of these missing paths.
        missing.play("/sdcard/sounds/missing.mp3");
        assertEquals(EMediaPlayer.State.STOPPED, missing.mState);
        ding.stop();
        ding.start();
        assertEquals(EMediaPlayer.State.STOPPED, ding.mState);
        Fennotro.playAudio("/sdcard/music/missing.mp3");
        assertEquals(0, Fennotro.getAudioState());
    }

    @Test
    public void thumbnailsArtAndDurationsForTheQtSide() throws Exception {
        long imageId = photo("photo_kids", "a.png", 40, 30);
        media.add(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id", String.valueOf(imageId), "_data", "/sdcard/.thumbnails/a.jpg");
        // Ids are looked up one by one, and an id with no thumbnail row, such as -1, yields an
        // empty string in its slot.
        String[] thumbnails = Fennotro.getImageThumbnailList(new int[] {(int) imageId, -1});
        assertEquals("/sdcard/.thumbnails/a.jpg", thumbnails[0]);
        assertEquals("", thumbnails[1]);

        long album = media.add(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album_art", "/sdcard/albums/spring.jpg");
        // The song row points to the album row through album_id, and that album's album_art path
        // is what getAlbumArtwork returns.
        long song = media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/music/song.mp3", "album_id", String.valueOf(album));
        assertEquals("/sdcard/albums/spring.jpg", Fennotro.getAlbumArtwork(song, -1));
        // An id with no audio row yields null.
        assertEquals(null, Fennotro.getAlbumArtwork(song + 100, -1));

        ShadowMediaMetadataRetriever.addMetadata("/sdcard/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "183000");
        // getMediaDuration is private, so it is called by reflection. It returns the retriever's
        // duration string as a long, and 0 for a file with no metadata.
        java.lang.reflect.Method duration = Fennotro.class.getDeclaredMethod("getMediaDuration", String.class);
        duration.setAccessible(true);
        assertEquals(183000L, duration.invoke(null, "/sdcard/music/song.mp3"));
        assertEquals(0L, duration.invoke(null, "/sdcard/music/missing.mp3"));
    }
}
