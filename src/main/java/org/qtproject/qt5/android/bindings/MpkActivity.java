/*
 * Starts a Qt-based activity for a package whose location, data and type arrive as Intent extras.
 * getMainLibrary picks the native library to load. initOnCreate copies the extras into Fennotro's
 * static setters and appends them to APPLICATION_PARAMETERS. It then locks the screen orientation
 * based on which layout files the package contains and adjusts the passed screen size to match. On
 * a fresh start, getDefaultPicture supplies the window background from the same package path.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fennotro.R;

import java.io.File;

import org.qtproject.qt5.android.QtNativeLibrariesDir;

public class MpkActivity extends BaseActivity {
	public int mScreenWidth;
	public int mScreenHeight;
	private int m_mpkType;
	private String m_mpkPath;
	private String m_mpkData;
	private String m_mpkName;
	private boolean mStarted = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Uses the "Data" extra as the native library path when it is non-empty, otherwise
	 * libmpklib.so in the native libraries directory; initOnCreate also reads this extra as
	 * package data.
	 */
	@Override
	protected void getMainLibrary(Bundle loadParams){
		String mainLibrary = null;
		try {
			mainLibrary = getIntent().getStringExtra("Data");
		} catch(Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(mainLibrary)) {
			File mLibPath = new File(QtNativeLibrariesDir.nativeLibrariesDir() +"libmpklib.so");
			mainLibrary = mLibPath.getAbsolutePath();
		}
		loadParams.putString("main.library", mainLibrary);
	}
	

	@Override
	protected void initOnCreate() {
		super.initOnCreate();
		Intent intent = getIntent();
		if(intent == null) return;

		// A missing type falls back to -1 and missing sizes to 0; all values reach Fennotro before
		// the path is reshaped below.
		m_mpkType = intent.getIntExtra("Type", -1);
		m_mpkPath = intent.getStringExtra("MpkPath");
		String mDeviceId = intent.getStringExtra("DeviceId");
		m_mpkData = intent.getStringExtra("Data");
		mScreenWidth = intent.getIntExtra("screen_width", 0);
		mScreenHeight = intent.getIntExtra("screen_height", 0);
		Fennotro.setMpkType(m_mpkType);
		Fennotro.setMpkPath(m_mpkPath);
		Fennotro.setDeviceId(mDeviceId);
		Fennotro.setData(m_mpkData);
		
		// APPLICATION_PARAMETERS gains three tab-separated fields in order: path, data, type. An
		// empty field becomes a single space so the field count stays fixed. The path is appended
		// before its "@^@" suffix is cut off.
		if (TextUtils.isEmpty(m_mpkPath)) {
			APPLICATION_PARAMETERS += "\t ";
		} else {
			APPLICATION_PARAMETERS += "\t"+m_mpkPath;
		}
		
		// Strip the "@^@" suffix from the package path
		if (!TextUtils.isEmpty(m_mpkPath)) {
			int i = m_mpkPath.indexOf("@^@");
			// The condition i > 0 leaves a path that starts with the marker unchanged.
			if (i > 0) {
				m_mpkPath = m_mpkPath.substring(0, i);
			}
		}
		
		// The name is the text after the last slash minus a four-character extension, e.g.
		// "/x/demo.mpk" gives n = 2 and substring(3, 7), which is "demo".
		int n = m_mpkPath == null ? -1 : m_mpkPath.lastIndexOf("/");
		if (n > 0) {
			m_mpkName = m_mpkPath.substring(n+1, m_mpkPath.length()-4);
			
		}
		if (TextUtils.isEmpty(m_mpkData)) {
			APPLICATION_PARAMETERS += "\t ";
		} else {
			APPLICATION_PARAMETERS += "\t"+m_mpkData;
		}
		
		APPLICATION_PARAMETERS += "\t"+m_mpkType;
		Log.i("MpkActivity", "mScreenWidth is:"+mScreenWidth
				+" ,mScreenHeight is:"+mScreenHeight);
		
		// A package without Layout/home.json is locked to landscape. One with home.json but no
		// home_horizontal.json is locked to portrait. With both files present, orientation is left
		// alone.
		File pFile = new File(m_mpkPath+"/Layout/home.json");
		File hFile = new File(m_mpkPath+"/Layout/home_horizontal.json");
		//强制横屏
		if(!pFile.exists()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			// A portrait-shaped passed size is recomputed from the display width: with 1080x1920
			// passed and widthPixels 2000, navigateHeight is 80, height becomes 1000 and width
			// 2000.
			if (mScreenHeight > mScreenWidth) {
				DisplayMetrics metrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int navigateHeight = metrics.widthPixels-mScreenHeight;
				mScreenHeight = mScreenWidth-navigateHeight;  //width和height交换之和为总长
				mScreenWidth = metrics.widthPixels;  //width取总长
			}
		} else {
			if(!hFile.exists()) {
				//强制竖屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				if (mScreenWidth > mScreenHeight) {
					DisplayMetrics metrics = new DisplayMetrics();
					this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int navigateHeight = metrics.widthPixels-mScreenHeight;
					mScreenHeight = mScreenWidth-navigateHeight;  //width和height交换之和为总长
					mScreenWidth = metrics.widthPixels;  //width取总长
				}
			}
		}
        Log.i("MpkActivity", "width is:"+mScreenWidth+" ,height is:"+mScreenHeight);
		// The splash picture is set only on a fresh start, not when the activity was recreated
		// with a retained non-configuration instance.
		if (getLastNonConfigurationInstance() == null) {
			Bitmap b = getDefaultPicture();
			getWindow().setBackgroundDrawable(new BitmapDrawable(b));
		}
	}
	
	/**
	 * Chooses default.png or default_horizontal.png from the package depending on whether the
	 * visible frame is narrower than it is tall. When that file is absent, it falls back to the
	 * bundled vertical or horizontal resource.
	 */
	public Bitmap getDefaultPicture() {
		Bitmap b = null;
		Rect rc = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
		String mDefaultPath;
		if (rc.width() < rc.height()) {
			mDefaultPath = m_mpkPath+"/default.png";
		} else {
			mDefaultPath = m_mpkPath+"/default_horizontal.png";
		}
		File f = new File(mDefaultPath);
		if (f.exists()) {
			b = BitmapFactory.decodeFile(mDefaultPath);
		} else {
			if (rc.width() < rc.height()) {
				b = BitmapFactory.decodeResource(getResources(), R.drawable.mpk_default_ver);
			} else {
				b = BitmapFactory.decodeResource(getResources(), R.drawable.mpk_default_hor);
			}
		}
		return b;
	}


}
