/*
 * Lets the user pick a gallery image or take a photo, crops it to the x:y aspect passed in the
 * launching Intent, and then either uploads the cropped file or hands its path back to the caller.
 * Menu items start the pick or capture, onActivityResult routes each returned image into a Crop
 * request, handleCrop records the cropped file in uploadfilepath, and onClick acts on that path.
 * Uploads run through UploadService, and uploadReceiver dismisses the progress dialog. On a
 * successful response it writes the returned URL into the shared FennotroRequest.mTemplet_json
 * before finishing.
 */
package com.fennotro.teacher;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.android.volley.VolleyError;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.module.FennotroRequest;
import com.fennotro.module.crop.InternalStorageContentProvider;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public class CropModelActivity extends Activity implements View.OnClickListener,
		FennotroRequest.RequestFinishListener {

	/**
	 * Static, so the extension chosen in onCreate carries over to later instances of this
	 * activity; it names the camera's temporary output file.
	 */
	public static String TEMP_PHOTO_FILE_NAME = "temp_model_photo.jpg";
	public static final String TEMP_NAME ="temp_model_photo.";
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;

	/**
	 * Path of the last successful crop: empty until one succeeds and reset to empty when cropping
	 * fails. onClick reads it.
	 */
	public String uploadfilepath = "";
	private final String TAG = "Crop";
	private File mFileTemp;
	public ProgressDialog mProgressDialog;
	/**
	 * Crop aspect ratio from the "x" and "y" extras, 0 when an extra is absent.
	 */
	private int x,y;
	private String FileExt = "jpg";
	private String FileName;
	private ImageView resultView;
	/**
	 * The current account uid is appended to this URL in uploadfile.
	 */
	private String serverUrl = "https://qa.upload-host.example/online/uploadfile.json?uid=";
	private final String paramName = "upload";
	/**
	 * From the "upload" extra, default true; when false, onClick returns the cropped path instead
	 * of uploading it.
	 */
	private boolean mNeedUpload = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.crop_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_main);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
				
		FileName = getIntent().getStringExtra("filename");
		x = getIntent().getIntExtra("x", 0);
		y = getIntent().getIntExtra("y", 0);
		mNeedUpload = getIntent().getBooleanExtra("upload", true);
		
		// The extension is everything after the first dot of the filename extra: "face.png" gives
		// "png" and a temp name of "temp_model_photo.png", while "a.b.png" gives "b.png". With no
		// dot, indexOf is -1 and the whole name is used. A missing extra throws and is ignored,
		// keeping "jpg" and the previous temp name.
		try {
			int i = FileName.indexOf(".");
			FileExt = FileName.substring(i + 1);
			TEMP_PHOTO_FILE_NAME = TEMP_NAME + FileExt;
		} catch (Exception e) {
		}

		resultView = (ImageView) findViewById(R.id.result_image);

		// The camera output goes to external storage when it is mounted, otherwise to app-private
		// storage; takePicture makes the same check to choose a matching URI.
		String bstate = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(bstate)) {
			mFileTemp = new File(Environment.getExternalStorageDirectory(),
					TEMP_PHOTO_FILE_NAME);
		} else {
			mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
			
		}
		mProgressDialog = new ProgressDialog(this,android.R.style.Theme_Holo_Dialog);
		mProgressDialog.setMessage(getResources().getString(R.string.face_dialog_upload_tip));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so upload events are only received while
		// the activity is in the foreground.
		uploadReceiver.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		uploadReceiver.unregister(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.face_gallery_item) {
			// Clearing the preview first means a cancelled pick or crop leaves it empty.
			resultView.setImageDrawable(null);
			Crop.pickImage(this);
		} else if (item.getItemId() == R.id.face_camera_item) {
			resultView.setImageDrawable(null);
			takePicture();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// A gallery pick or a photo is cropped only on RESULT_OK. The camera branch reads mFileTemp,
		// where EXTRA_OUTPUT told the camera to write, so the returned Intent is not used.
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			if (result != null) {
				beginCrop(result.getData());
			}
		} else if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK) {
			beginCropOfCameraPhoto();
		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, result);
		}
	}

	private void beginCrop(Uri source) {
		// Every crop writes the same cache file, so each new crop overwrites the previous one;
		// withExt keeps the extension taken from the filename extra.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source).output(outputUri).withAspect(x, y).withExt(FileExt)
				.start(this);
	}

	private void beginCropOfCameraPhoto() {
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		// The camera was told to write to mFileTemp, so that file is the crop source.
		Uri source = Uri.fromFile(mFileTemp);
		new Crop(source).output(outputUri).withAspect(x, y).withExt(FileExt)
				.start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		// A cancelled crop matches neither branch and leaves uploadfilepath as it was.
		if (resultCode == RESULT_OK) {

			resultView.setImageURI(Crop.getOutput(result));
			Uri fileuri = Crop.getOutput(result);
			uploadfilepath = fileuri.getPath();
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
			uploadfilepath = "";
		}
	}

	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(mFileTemp);
			} else {
				// Without external storage the camera writes through the app's content provider
				// instead of a file URI.
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			// The result arrives in onActivityResult under REQUEST_CODE_TAKE_PICTURE; if no camera
			// app exists, the failure is only logged.
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			Log.d("tag", "cannot take picture", e);
		}
	}

	/**
	 * 上传
	 * 
	 */

	public void onClick(View arg0) {
		// With upload on, the activity finishes when the upload completes, or else 60 seconds
		// (60000 ms) after the click, since onError does not finish it.
		if (mNeedUpload) {
			uploadfile(uploadfilepath);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 60000);
		} else {
			// Without upload, the cropped path is returned under "path" with RESULT_OK only if a
			// crop succeeded; otherwise the caller sees the default result.
			if(!TextUtils.isEmpty(uploadfilepath)){
				Intent it = new Intent();
				it.putExtra("path", uploadfilepath);
				setResult(RESULT_OK, it);
			}
			finish();
		}
	}

	/**
	 * onError and onCompleted both dismiss the dialog that uploadfile shows before starting.
	 */
	private AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
		@Override
		public void onProgress(String uploadId, int percent) {
			Log.i(TAG, "The progress of the upload with ID "+uploadId+" is: "+percent);
		}

		@Override
		public void onError(String uploadId, Exception exception) {
			mProgressDialog.dismiss();
			String message = "Error in upload with ID: "+uploadId+". "+exception.getLocalizedMessage();

			Log.e(TAG, message, exception);
		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
			mProgressDialog.dismiss();
			String message = "Upload with ID "+uploadId+" is completed: "+serverResponseCode+", "+serverResponseMessage;
			Log.i(TAG, message);
			if (serverResponseCode == 200) {
				try {
					JSONObject jo = new JSONObject(serverResponseMessage).getJSONObject("data");
					// getString throws when a key is missing, so a response without data.md5 or
					// data.url skips the rest and only finishes.
					jo.getString("md5");
					String url = jo.getString("url");
					String s = null;
					try {
						// getString throws if the key is absent, leaving s null.
						s = FennotroRequest.mTemplet_json
								.getString(FileName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (s != null) {
						FennotroRequest.mTemplet_json.remove(FileName);
					}
					// The URL replaces any earlier one stored under this file name and is also
					// pushed to WebModelActivity.
					FennotroRequest.mTemplet_json.put(FileName,
							url);
					WebModelActivity.getInstance().setData(FileName, url);
					s = null;
					try {
						s = FennotroRequest.mTemplet_json
								.getString("templet_face_url");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Only an upload made while templet_face_url is absent or empty sets it; later
					// uploads keep that value.
					if(TextUtils.isEmpty(s)){
						FennotroRequest.mTemplet_json.put(
								"templet_face_url",
								url);
					}					
					
					// RESULT_OK is set only after a 200 response whose JSON parsed; any other code
					// still finishes with the default result.
					CropModelActivity.this.setResult(RESULT_OK);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}// end if
			finish();
		}
	};

	public void onErrorResponse(VolleyError error) {
	}

	public void onRequestFinished() {
	}

	private boolean DataIsValid(String fileToUploadPath) {
		boolean isValid = true;
		// A missing file shows a toast, and uploadfile then sends nothing.
		if (!(new File(fileToUploadPath)).exists()) {
			String message = getString(R.string.nofile_error);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			isValid = false;
		}
		return isValid;
	}

	private void uploadfile(String fileToUploadPath) {
	    if (DataIsValid(fileToUploadPath)) {
	    	mProgressDialog.show();
	    	
	        // Each upload gets a random UUID as its ID, and the account uid completes the query
	        // string.
	        UploadRequest request = new UploadRequest(this, UUID.randomUUID().toString(), serverUrl+AccountLoginActivity.sUid);
	        // The file is sent in form field "upload", with the filename extra as its name.
	        request.addFileToUpload(fileToUploadPath, paramName,FileName, "application/octet-stream");

	        request.setNotificationConfig(android.R.drawable.ic_menu_upload, getString(R.string.app_name), 
	                                      getString(R.string.uploading), getString(R.string.upload_success), 
	                                      getString(R.string.upload_error), false);

	        try {
	            UploadService.startUpload(request);
	        } catch (Exception exc) {
	            Toast.makeText(this, "Malformed upload request. "+exc.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
	        }
	    }
	}

}
