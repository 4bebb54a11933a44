/*
 * Fetches three values for the saved account from the server, shows them in tvUserPoz, tvUserBal
 * and tvUserRat, and keeps them between visits. onResume restores the last values from
 * SharedPreferences and then presses the refresh button in code; onPause writes whatever the three
 * fields show back. The refresh handler starts a worker thread that sends a POST through SendPost,
 * using the credentials loaded in onCreate. SendPost's onPostExecute fills the fields and also
 * inserts the values as a row in the local mytable database. The other buttons open FotoActivity,
 * FingerActivity and a rating web page.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class InfoActivity extends AppCompatActivity {

       MyBaseFunc BF;
       DBHelper dbHelper;
       /**
        * Set only in onCreate from the Poz0 and Poz0_pass settings. While poz is empty, a refresh
        * shows an authorization notice and sends nothing.
        */
       String poz=new String(), poz_pass=new String();
       private SharedPreferences mSettings;
       /**
        * Keys under which onPause stores, and onResume restores, the three shown values.
        */
       String APP_PREFERENCES_PozInf="PozInf";
       String APP_PREFERENCES_PozBal="PozBal";
       String APP_PREFERENCES_PozRat="PozRat";


       @Override
    protected void onPause(){
        super.onPause();
        TextView PozInf = (TextView) findViewById(R.id.tvUserPoz);
        TextView PozBal = (TextView) findViewById(R.id.tvUserBal);
        TextView PozRat = (TextView) findViewById(R.id.tvUserRat);
        // apply writes to disk asynchronously, so leaving the screen does not wait on the write.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_PozInf, PozInf.getText().toString());
        editor.putString(APP_PREFERENCES_PozBal, PozBal.getText().toString());
        editor.putString(APP_PREFERENCES_PozRat, PozRat.getText().toString());
        editor.apply();
    }

    @Override
    protected void onResume(){

        super.onResume();

        TextView PozInf = (TextView) findViewById(R.id.tvUserPoz);
        TextView PozBal = (TextView) findViewById(R.id.tvUserBal);
        TextView PozRat = (TextView) findViewById(R.id.tvUserRat);

        // Each field is set only if a value was saved, so on a first visit the layout's own text
        // stays until a reply arrives.
        if(mSettings.contains(APP_PREFERENCES_PozInf)) { PozInf.setText(mSettings.getString(APP_PREFERENCES_PozInf, ""));}
        if(mSettings.contains(APP_PREFERENCES_PozBal)) { PozBal.setText(mSettings.getString(APP_PREFERENCES_PozBal, ""));}
        if(mSettings.contains(APP_PREFERENCES_PozRat)) { PozRat.setText(mSettings.getString(APP_PREFERENCES_PozRat, ""));}

        Button butObnov = (Button) findViewById(R.id.butObnov);
        // Refreshes on every resume, after the cached values are shown. The listener already
        // exists because onCreate always runs before onResume.
        butObnov.callOnClick();
    }

       @Override
       protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           setContentView(R.layout.activity_info);
           Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
           setSupportActionBar(toolbar);
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);
           getSupportActionBar().setDisplayShowHomeEnabled(true);

           Button butObnov = (Button) findViewById(R.id.butObnov);

           BF = new MyBaseFunc(this, 0);

           mSettings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
           // poz_pass is read only when Poz0 exists; otherwise both stay empty strings.
           if (mSettings.contains("Poz0")) { poz = mSettings.getString("Poz0",""); poz_pass=mSettings.getString("Poz0_pass","");}

           butObnov.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                   new Thread(new Runnable() {
                       public void run() {
                           String _pass1 = "111";
                           String _pass = MyService.md5(getString(R.string.PassVod) + _pass1);
                           if (poz.equals("")) {
                               // Toasts have to be shown on the UI thread
                               runOnUiThread(new Runnable() {
                                   public void run() {
                                       Toast.makeText(InfoActivity.this, "Необходимо авторизоваться!", Toast.LENGTH_SHORT).show();
                                   }
                               });
                           } else {

                               BF.getkod("1", "1", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "");
                               // The body carries kod=1:poz:poz_pass:0:0:0, and
                               // SendPost.onPostExecute handles the reply.
                               new SendPost().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=" + _pass1 + "&kod=1:" + poz + ":" + poz_pass + ":0:0:0&smb=Отправить");
                           }
                       }
                   }).start();
               }
           });

           Button butFotoAct = (Button) findViewById(R.id.butFotoAct);
           butFotoAct.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   Intent intent = new Intent(InfoActivity.this, FotoActivity.class);
                   startActivity(intent);
               }
           });

           Button butfing = (Button) findViewById(R.id.butfing);
           butfing.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   Intent intent = new Intent(InfoActivity.this, FingerActivity.class);
                   startActivity(intent);
               }
           });

           Button butRating = (Button) findViewById(R.id.butRating);
           butRating.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View arg0) {
                   try {
                       // If no browser is installed, startActivity throws
                       // ActivityNotFoundException, which is caught so the screen shows a notice
                       // instead of crashing.
                       Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cab-company.example/?page_id=2686"));
                       startActivity(myIntent);
                   } catch (ActivityNotFoundException e) {
                       Toast.makeText(InfoActivity.this, "No application can handle this request."
                               + " Please install a webbrowser",  Toast.LENGTH_LONG).show();
                       e.printStackTrace();
                   }
               }
           });

       }

       @Override
       public boolean onOptionsItemSelected(MenuItem item)
       {
           int id = item.getItemId();
           // The toolbar's up arrow closes this screen, and the call still goes on to the
           // superclass.
           if (id == android.R.id.home)
           {
               finish();
           }
           return super.onOptionsItemSelected(item);
       }


       /**
        * Posts params[1] as the body to the URL in params[0] and returns the reply text. It
        * returns null for a non-200 status, a malformed URL or an I/O error.
        */
       public class SendPost extends AsyncTask<String, String, String> {
           String resultString=null;
           @Override
           protected String doInBackground(String... params) {

               URL url = null;
               HttpURLConnection connection = null;

               BufferedReader reader = null;

               try {
                   url = new URL(params[0]);
                   connection = (HttpURLConnection) url.openConnection();
                   connection.setRequestMethod("POST");

                   connection.setDoOutput(true);
                   connection.setDoInput(true);
                   // The length is counted in the platform's default charset, which on Android is
                   // UTF-8, the same encoding the body is written in.
                   connection.setRequestProperty("Content-Length", Integer.toString(params[1].getBytes().length));

                   OutputStream os = connection.getOutputStream();
                   byte[] data = params[1].getBytes("UTF-8");
                   os.write(data);
                   connection.connect();


                   int responseCode = connection.getResponseCode();
                   ByteArrayOutputStream baos = new ByteArrayOutputStream();

                   // Only a 200 reply is read; any other status leaves resultString null, and null
                   // is what gets returned.
                   if (responseCode == HttpURLConnection.HTTP_OK) {

                       InputStream is = connection.getInputStream();

                       int bytesRead = 0;
                       byte[] buffer = new byte[8192];

                       // Reads in 8 KB chunks until read returns -1, so a reply of any length is
                       // gathered in full before decoding.
                       while ((bytesRead = is.read(buffer)) != -1) {
                           baos.write(buffer, 0, bytesRead);
                       } // while

                       data = baos.toByteArray();
                       resultString = new String(data, "UTF-8");



                   }

                   return resultString;

               } catch (MalformedURLException e) {
                   // IN CASE OF ERROR REPORTED
               } catch (IOException io) {
                   // IN CASE OF IO ERROR
               } finally {                      // DO SOME CLEAN UP
                   if (connection != null) {
                       connection.disconnect();
                   } // if

                   if (reader != null) {
                       try {
                           reader.close();
                       } catch (IOException e) {
                       }
                   } // end if
               } // end finally

               // Reached only after one of the caught exceptions.
               return null;
           }

           @Override
           protected void onPostExecute(String result) {
               super.onPostExecute(result);
               if (result==null) {BF.CountSchet(); return;} // "Проверьте соединение с интернет."
               String tmp = result;
               // A marker at index 0 also fails this test, so such a reply is ignored like one
               // with no table; nothing changes and no notice is shown.
               if (tmp.indexOf("[start table]") > 0) {
                   tmp = tmp.substring(tmp.indexOf("[start table]") + 13, tmp.indexOf("[end table]"));
                   String[] cols = tmp.split("\\[cl\\]");
                   TextView PozInf = (TextView) findViewById(R.id.tvUserPoz);
                   TextView PozBal = (TextView) findViewById(R.id.tvUserBal);
                   TextView PozRat = (TextView) findViewById(R.id.tvUserRat);

                   // Example: "x[start table]a[cl]b[cl]c[cl]d[cl]e[end table]" gives cols a to e,
                   // so tvUserPoz shows d, tvUserBal shows c and tvUserRat shows e. The table
                   // needs at least five columns.
                   PozInf.setText(cols[3]); PozBal.setText(cols[2]); PozRat.setText(cols[4]);

                   // A new helper is opened for each reply and closed after the insert.
                   dbHelper = new DBHelper(InfoActivity.this);
                   ContentValues cv = new ContentValues();
                   SQLiteDatabase db = dbHelper.getWritableDatabase();

                   cv.put("Poz", cols[3]); cv.put("Bal", cols[2]); cv.put("Rat", cols[4]);
                   // Each successful refresh adds a new row, so mytable gains one row per reply
                   // and keeps the earlier ones.
                   db.insert("mytable", null, cv);


                   Toast.makeText(InfoActivity.this,"Все получилось!",Toast.LENGTH_SHORT).show();
                   dbHelper.close();

               }
           }
       }


}
