// Stand-in for android-crop's Crop (com.soundcloud.android.crop): picks an image and crops it.
// start() opens CropImageActivity (below), which crops the largest centred area of the asked
// aspect, without asking the user, and writes it to the output Uri.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop {
    public static final int REQUEST_CROP = 6709;
    public static final int REQUEST_PICK = 9162;
    public static final int RESULT_ERROR = 404;
    private final Intent mIntent;

    public Crop(Uri source) {
        mIntent = new Intent().setData(source);
    }

    public Crop output(Uri output) {
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public Crop withAspect(int x, int y) {
        mIntent.putExtra("aspect_x", x).putExtra("aspect_y", y);
        return this;
    }

    /** The output's format: "png", "webp" or else JPEG. */
    public Crop withExt(String ext) {
        mIntent.putExtra("ext", ext);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(mIntent.setClass(activity, CropImageActivity.class), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra("error");
    }

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK);
    }
}
