/*
 * Downloads the file at iGame's download URL into the app's external files directory and then asks
 * the system to install it. A modal progress dialog covers the screen while a background thread
 * streams the body and updates the percentage. The thread then posts back to the UI thread. There
 * it closes the dialog, clears iGame's download flag and either starts the installer or shows a
 * failure toast. The activity finishes on both paths.
 */
package org.lorranor.iGame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String sUrl = iGame.getDownloadUrl();
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage("正在下载更新，请稍候");
		// The dialog cannot be cancelled, so it closes only when the background thread reports its
		// result.
		dialog.setCancelable(false);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
					// Any status other than 200 is thrown here, so it takes the same failure path
					// as a network error.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					int total = conn.getContentLength();
					// The file name is the URL's last path segment, so a URL ending in
					// /game/update.apk is saved as update.apk.
					file = new File(getExternalFilesDir(null), Uri.parse(sUrl).getLastPathSegment());
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int len, done = 0;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						done += len;
						// getContentLength returns -1 when the length is unknown; the bar then
						// stays at 0 instead of dividing by it.
						if (total > 0) {
							// The 100L makes the product a long: at 30,000,000 of 50,000,000
							// bytes, done * 100 would overflow an int, but as a long it gives 60.
							dialog.setProgress((int) (done * 100L / total));
						}
					}
					out.close();
					in.close();
				} catch (Exception e) {
					Log.e("DownloadActivity", "Exception", e);
					// A null file is what tells the UI step that the download failed.
					file = null;
				}
				final File apk = file;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						// The flag is cleared on success and failure alike, so another update can
						// start.
						iGame.setDownload(false);
						if (apk != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							startActivity(intent);
						} else {
							Toast.makeText(DownloadActivity.this, "下载失败，请检查网络", Toast.LENGTH_LONG).show();
						}
						finish();
					}
				});
			}
		}).start();
	}
}
