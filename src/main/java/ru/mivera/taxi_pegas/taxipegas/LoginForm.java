/*
 * Collects a login and password, posts them with the device identifier as a URL-encoded form in a
 * background task, and reacts to text markers in the reply. The click listener builds the body,
 * SendPost.doInBackground sends it and returns the body of a 200 reply or null, and onPostExecute
 * runs on the UI thread. There it either counts a failure, reports that the identifier was
 * registered, or returns the credentials to the calling activity through setResult and finishes.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class LoginForm extends AppCompatActivity {

    EditText editTLog;
    EditText editTpwd;

    Context context;
    MyBaseFunc myBaseFunc;
    MyBaseFunc BF;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button butOk=(Button) findViewById(R.id.butOK);
        editTLog=(EditText) findViewById(R.id.editTLog);
        editTpwd=(EditText) findViewById(R.id.editTpwd);

        context=this;
        // myBaseFunc counts null replies with a limit of 20, so the connection warning shows on
        // every 21st failure; BF has limit 0 and is used here only for getDeviceIMEI.
        myBaseFunc=new MyBaseFunc(context,20);
        BF=new MyBaseFunc(context,0);
        butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String log = editTLog.getText().toString();
                String pwd = editTpwd.getText().toString();
                SendPost sendPost = new SendPost();
                // Every user value passes through encodeParam, so characters such as & or = in a
                // password cannot split the form fields; the fixed smb field is sent as is.
                sendPost.execute("https://site.example/?page_id=2060","log="+encodeParam(log)+"&pwd="+encodeParam(pwd)+"&imei="+encodeParam(BF.getDeviceIMEI())+"&smb=отправить");
            }
        });
    }

    /**
     * Wraps URLEncoder with UTF-8. String.valueOf turns a null value, such as a missing device
     * identifier, into the text null before encoding. The raw text comes back only if UTF-8 is
     * reported unsupported.
     */
    private static String encodeParam(String value) {
        String str = String.valueOf(value);
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * Each click creates a new instance, so resultString starts as null for every request.
     */
    public class SendPost extends AsyncTask<String, String, String> {
        String resultString=null;

        /**
         * Runs off the UI thread; args[0] is the URL and args[1] the form body. Any status other
         * than 200 leaves resultString null, and URL or IO errors are swallowed and also give
         * null, which onPostExecute counts as a connection failure.
         */
        protected String doInBackground(String... args) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {

                URL url = new URL(args[0]);

                // create the HttpURLConnection
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                urlConnection.setRequestProperty( "Content-Length", Integer.toString(args[1].getBytes().length));
                OutputStream os = urlConnection.getOutputStream();
                byte[] data;
                data = args[1].getBytes("UTF-8");
                // The body has to be written before getResponseCode, which sends the request and
                // waits for the reply.
                os.write( data);

                // read the output from the server
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                byte[] out = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        int bytesRead;
                        // Reads the reply in 8 KB chunks until end of stream, then decodes the
                        // whole byte array as UTF-8.
                        byte[] buffer = new byte[8192];
                        InputStream is = urlConnection.getInputStream();
                        while ((bytesRead = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }
                        out = baos.toByteArray();
                        resultString = new String(out, "UTF-8");
                }


                return resultString;
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                // Disconnect runs on success and on error alike.
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return null;
        }


        /**
         * Runs on the UI thread, so it can clear the edit fields and show toasts.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result==null) {
                myBaseFunc.CountSchet();
                return;
            }

            Intent intent = new Intent();
            String str=result;
            // The registration marker is tested before the auth marker, so a reply containing both
            // is handled as a registration.
            if (str.indexOf("IMEIYes")>0) {
                Toast.makeText(LoginForm.this, "IMEI успешно записан. Пройдите авторизацию.", Toast.LENGTH_SHORT).show();
                editTLog.setText("");
                editTpwd.setText("");
            } else if (str.indexOf("AuthYes")>0) {
                // The caller gets the login and password as they are in the fields now, under the
                // Poz and Poz_pass extras.
                intent.putExtra("Poz", editTLog.getText().toString());
                intent.putExtra("Poz_pass", editTpwd.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(LoginForm.this, "Пароль или логин неверны. Попробуйте еще раз.", Toast.LENGTH_SHORT).show();
                editTLog.setText("");
                editTpwd.setText("");
            }
        }

    }
}
