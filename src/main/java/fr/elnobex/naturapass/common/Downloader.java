/*
 * Fetches a url over HTTP into a file on a background thread while a non-cancelable progress
 * dialog covers the screen, then reports success to the listener on the main thread. onPreExecute
 * shows the dialog, doInBackground streams the body to the file, and onPostExecute dismisses the
 * dialog before calling the listener, so the listener runs after the dialog is gone.
 */
package fr.elnobex.naturapass.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import fr.elnobex.naturapass.R;

/**
 * Downloads a url into a file behind a progress dialog, then tells the listener whether it
 * succeeded. On failure the file is deleted, so a later check of its existence finds nothing.
 */
public class Downloader extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final String url;
    private final File file;
    private final Listener listener;
    private ProgressDialog progressDialog;

    public Downloader(Context context, String url, File file, Listener listener) {
        this.context = context;
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        try {
            // The custom layout is set after show(), once the dialog has built its own content. A
            // failure here is only logged: the download still runs, and onPostExecute copes with a
            // null dialog.
            progressDialog = new ProgressDialog(context, R.style.DialogTransparent);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_bar_layout);
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // Only spaces are escaped; any other character in the url goes through as given.
            connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // Any answer other than 200 removes the file, even one left from an earlier download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                file.delete();
                return false;
            }
            InputStream in = connection.getInputStream();
            // Opening the stream truncates an existing file, so the result never mixes old and new
            // bytes.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            Logger.e(getClass().getName(), url, e);
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
        if (listener != null) {
            listener.onDownloadComplete(result);
        }
    }

    public interface Listener {
        void onDownloadComplete(boolean onFinish);
    }
}
