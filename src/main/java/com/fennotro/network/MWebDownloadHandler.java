/*
 * Turns a web page's download request into a DownloadManager job. It guesses a file name, checks
 * that external storage is mounted, and fills in a missing MIME type from the url's extension. It
 * then copies the user agent and the cookies stored for the url into request headers, and targets
 * the public Downloads folder. Each failure path shows a toast and returns before anything is
 * queued; on success the job is queued and a short pending toast is shown.
 */
package com.fennotro.network;

import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.fennotro.R;

/**
 * Hands a page's download to the system DownloadManager, saving into the public Downloads folder.
 */
public class MWebDownloadHandler {
	private static final String TAG = "MWebDownloadHandler";

	/**
	 * Queues url for download without opening a stream first. userAgent, contentDisposition and
	 * mimetype may be null; the file name and type are then guessed from the url.
	 */
	public static void onDownloadStartNoStream(Activity activity, String url, String userAgent,
			String contentDisposition, String mimetype) {
		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(activity, R.string.download_no_sdcard, Toast.LENGTH_LONG).show();
			return;
		}

		// The extension is taken from the url's last path segment, so a url ending in ".pdf" maps
		// to application/pdf; an unknown extension leaves mimetype null and no type is set below.
		if (TextUtils.isEmpty(mimetype)) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		DownloadManager.Request request;
		try {
			// The Request constructor throws IllegalArgumentException for any uri whose scheme is
			// not http or https, which ends here with the unsupported toast.
			request = new DownloadManager.Request(Uri.parse(url));
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Cannot download " + url, e);
			Toast.makeText(activity, R.string.download_unsupported, Toast.LENGTH_LONG).show();
			return;
		}
		if (mimetype != null) {
			request.setMimeType(mimetype);
		}
		if (userAgent != null) {
			request.addRequestHeader("User-Agent", userAgent);
		}
		// The cookies come from the WebView cookie store, so the download carries the same session
		// cookies the page had for this url.
		String cookies = CookieManager.getInstance().getCookie(url);
		if (cookies != null) {
			request.addRequestHeader("Cookie", cookies);
		}
		request.setTitle(filename);
		request.setDescription(Uri.parse(url).getHost());
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		try {
			// This call throws IllegalStateException when the public Downloads folder cannot be
			// found or created.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		} catch (IllegalStateException e) {
			Log.w(TAG, "No downloads folder", e);
			Toast.makeText(activity, R.string.download_no_sdcard, Toast.LENGTH_LONG).show();
			return;
		}

		DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
		manager.enqueue(request);
		Toast.makeText(activity, R.string.download_pending, Toast.LENGTH_SHORT).show();
	}
}
