/*
 * Background task that downloads a zip from a URL into app-private storage, showing percent
 * progress in the given dialog. It returns "SUCCESS" or "FAILURE", and onPostExecute uses that to
 * choose between extracting the entries into a directory under the files dir and showing a retry
 * alert. The alert's retry button reopens itself while offline, or starts a fresh task with the
 * same settings when online. Cancelling the alert reports failure to the listener.
 */
package com.sylanix.apps.tamil.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sylanix.apps.tamil.AppConstants;
import com.sylanix.apps.tamil.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFileDownloader extends AsyncTask<String, String, String> {
    private Context mContext;
    private String mZipFileName;
    private ProgressDialog mProgressDialog;
    private String mTargetDir;
    private IZipFileDownloader mEventListener;
    /**
     * Expected size in bytes, supplied by the caller and used only to turn byte counts into
     * percentages.
     */
    private int mLengthOfFile;
    /**
     * Kept so a retry can run a new task against the same address.
     */
    private String mUrl;

    public ZipFileDownloader(Context context, String zipFileName, int lengthOfFile, String targetDir, ProgressDialog progressDialog, IZipFileDownloader eventListener) {
        mContext = context;
        mZipFileName = zipFileName;
        mTargetDir = targetDir;
        mProgressDialog = progressDialog;
        mEventListener = eventListener;
        mLengthOfFile = lengthOfFile;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {
        String result = "FAILURE";
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            mUrl = urls[0];
            URL url = new URL(mUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // For example, a length of 2,000,000 gives 0.00005 per byte, so after 1,000,000 bytes
            // the reported progress is 50.
            double onePercentVal = 100.0 / mLengthOfFile;

            is = new BufferedInputStream(connection.getInputStream());

            // Writes into the app's files dir under mZipFileName, which is the same path
            // extractZipFile reads back.
            fos = mContext.openFileOutput(mZipFileName, Context.MODE_PRIVATE);

            byte data[] = new byte[512 * 1024];
            long total = 0;
            int count;
            while ((count = is.read(data)) != -1) {
                total += count;
                // Progress travels as text and is parsed back to an int in onProgressUpdate on the
                // UI thread.
                publishProgress("" + (int) (total * onePercentVal));
                fos.write(data, 0, count);
            }

            fos.flush();
            result = "SUCCESS";

        } catch (Exception e) {
            // This runs on the background thread, and the result stays "FAILURE", so onPostExecute
            // also shows the retry alert afterwards.
            mEventListener.zipFileFailed();
        } finally {
            try {
                // Any exception from closing is swallowed so that the result computed above is
                // still returned.
                fos.close();
                is.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String status) {
        // Extraction runs on the UI thread. The listener hears of completion only when extraction
        // returns true, since extraction reports its own failures.
        if (status.equals("SUCCESS")) {
            if (extractZipFile())
                mEventListener.zipFileDownloadCompleted();
        } else {
            displayDownloadIntruptionAlert();
        }
    }

    private boolean extractZipFile() {
        FileInputStream fIn = null;
        ZipInputStream zipinputstream = null;
        try {
            fIn = new FileInputStream(mContext.getFilesDir().getAbsolutePath() + "/" + mZipFileName);
            zipinputstream = new ZipInputStream(new BufferedInputStream(fIn));
            ZipEntry zipentry = null;
            byte[] buffer = new byte[2048];

            // mkdirs creates missing parents and does nothing when the directory already exists.
            File parentDir = new File(mContext.getFilesDir() + "/" + mTargetDir);
            parentDir.mkdirs();

            while ((zipentry = zipinputstream.getNextEntry()) != null) {
                // Entries are flattened into the target directory
                File zipEntryFile = new File(parentDir.getAbsolutePath() + "/" + zipentry.getName().replaceAll("/","_"));

                FileOutputStream fos = new FileOutputStream(zipEntryFile);
                BufferedOutputStream bufferOutputStream = new BufferedOutputStream(fos, buffer.length);
                int size = 0;
                try {
                    // read returns -1 at the end of the current entry, not the whole archive;
                    // getNextEntry then moves to the next one.
                    while ((size = zipinputstream.read(buffer, 0, buffer.length)) != -1) {
                        bufferOutputStream.write(buffer, 0, size);
                    }

                    bufferOutputStream.flush();
                } finally {
                    bufferOutputStream.close();
                }
            }

            zipinputstream.close();
            fIn.close();
            return true;

        } catch (IOException e) {
            mEventListener.zipFileFailed();
            return false;
        } finally {
            try {
                if (zipinputstream != null)
                    zipinputstream.close();
                if (fIn != null)
                    fIn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void displayDownloadIntruptionAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        // set title
        alertDialogBuilder.setTitle("பதிவிறக்கம் தோல்வியடைந்தது !");

        // set dialog message
        alertDialogBuilder
                .setMessage("தயவு செய்து உங்கள் நெட்ஒர்க்கை சரி பார்க்கவும்.")
                .setPositiveButton("மீண்டும் முயற்சிக்கவும் ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // close the dialog and show it again while still offline, else
                                // download again
                                dialog.dismiss();
                                if (!AppConstants.isOnline(mContext)) {
                                    displayDownloadIntruptionAlert();
                                } else {
                                    // A new instance is needed because an AsyncTask can be
                                    // executed only once, and it reuses the saved URL and the same
                                    // dialog and listener.
                                    new ZipFileDownloader(mContext, mZipFileName, mLengthOfFile, mTargetDir, mProgressDialog, mEventListener).execute(mUrl);
                                    mProgressDialog.show();
                                }
                            }
                        });

        // Dismissing by back press or a touch outside counts as giving up, so failure is reported.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mEventListener.zipFileFailed();
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

}
