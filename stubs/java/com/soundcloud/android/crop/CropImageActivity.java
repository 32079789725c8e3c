// Stand-in for android-crop's crop screen: crops the source to the largest centred area of the
// aspect x:y (the whole picture when either is 0), writes it to the output and returns it; a
// source that cannot be read returns Crop.RESULT_ERROR with the error.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (InputStream source = "file".equals(in.getData().getScheme()) ? new FileInputStream(in.getData().getPath())
                : getContentResolver().openInputStream(in.getData())) {
            // The picture is decoded at full size and as stored. The library reads the EXIF
            // rotation and samples large images down, but here a rotated photo is cropped
            // unturned.
            Bitmap picture = BitmapFactory.decodeStream(source);
            if (picture == null)
                throw new IOException("not a picture: " + in.getData());
            int x = in.getIntExtra("aspect_x", 0), y = in.getIntExtra("aspect_y", 0);
            int w = picture.getWidth(), h = picture.getHeight();
            if (x > 0 && y > 0) {
                if ((long) w * y > (long) h * x)
                    w = h * x / y;
                else
                    h = w * y / x;
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h);
            String ext = in.getStringExtra("ext");
            Bitmap.CompressFormat format = "png".equalsIgnoreCase(ext) ? Bitmap.CompressFormat.PNG
                    : "webp".equalsIgnoreCase(ext) ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
            try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : getContentResolver().openOutputStream(output)) {
                cropped.compress(format, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(Crop.RESULT_ERROR, new Intent().putExtra("error", e));
        }
        finish();
    }
}
