/*
 * Downloads an APK from a fixed URL in the background behind a progress dialog. It checks that the
 * file belongs to this same package and is signed with the same certificates as the installed app,
 * then opens the system installer on it. downloadFile returns the saved path, or an empty string
 * on an I/O error or a signer mismatch, and onPostExecute starts the installer only for a
 * non-empty result. The target directory is chosen by Android version in downloadFile and stored
 * in appDirectory, which onPostExecute reads again to rebuild the file. The same version split
 * therefore governs both where the file is saved and how its URI is shared.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class ProgressBack extends AsyncTask<String, String, String> {
    Context ctx;
    ProgressDialog PD;
    /**
     * Set by downloadFile on the worker thread and read by onPostExecute afterwards; it is null
     * until a download has started.
     */
    String appDirectory;

    ProgressBack (Context context) {
        ctx=context;
    }

    @Override
    protected void onPreExecute() {
        PD=ProgressDialog.show(ctx, null, "Please Wait ...", true);
        PD.setCancelable(true);
    }

    @Override
    protected String doInBackground(String... params) {

                // запускаем
                return downloadFile("http://downloads.example/wp-content/uploads/files/app-debug.apk", "app-debug.apk");
    }

    /**
     * The dialog is dismissed on both the success path and the empty-result path.
     */
    protected void onPostExecute(final String path) {
      if(!path.equals("")) {
          String appTitle = "app-debug";
          String appExtension = ".apk";
          String appPackageName = "ru.mivera.taxi_pegas.taxipegas";

          // The file is rebuilt from appDirectory and a fixed name rather than from path; both
          // name the same file because downloadFile is only called with "app-debug.apk".
          File toInstall = new File(appDirectory, appTitle + appExtension);

          toInstall.setReadable(true, false);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              Uri apkUri = FileProvider.getUriForFile(ctx, appPackageName + ".fileprovider", toInstall);
              Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
              intent.setData(apkUri);
              intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              ctx.startActivity(intent);
          } else {
              Uri apkUri = Uri.fromFile(toInstall);
              Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
              intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              ctx.startActivity(intent);
          }
      }
        PD.dismiss();
    }

    protected String downloadFile(final String fileURL, String fileName) {


            // Matches the version check in onPostExecute: the installer can only reach the private
            // files directory through the FileProvider branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appDirectory = ctx.getFilesDir() + File.separator + "APK";
            } else {
                appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            }

            File rootFile = new File(appDirectory);
            rootFile.mkdirs();

            try {
            URL url = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false); // a GET: with output the platform would send it as a POST

            File apkStorage = new File(rootFile, fileName);

            // Removes an earlier download so the file holds only this response.
            if (apkStorage.exists()) {
                apkStorage.delete();
            }

            apkStorage.setReadable(true, false);
            c.connect();

            // both streams and the connection are closed on every path
            try (FileOutputStream fos = new FileOutputStream(apkStorage); InputStream is = c.getInputStream()) {
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // Copies in 1 KB chunks until read reports no more data.
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
            } finally {
                c.disconnect();
            }

            // A mismatched or unreadable package is deleted and reported as a failure, so the
            // installer is not launched on it.
            if (!hasSameSigner(apkStorage)) {
                apkStorage.delete();
                Log.d("Error....", "Downloaded package does not match installed application");
                return "";
            }

            return appDirectory + File.separator + fileName;

        } catch (IOException e) {
            Log.d("Error....",e.toString());
            return "";
        }
    }

    /**
     * True only when the archive parses, has at least one signature, names this app's package, and
     * its signature set equals the installed one. Sets ignore order, so own {A, B} and archive {B,
     * A} match, while archive {A} against own {A, B} does not.
     */
    private boolean hasSameSigner(File apk) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !ctx.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (ownInfo.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
