/*
 * Posts a first request to the site URL as soon as it is constructed and shows a spinning progress
 * dialog until the exchange ends. When that reply carries a "KeyR=...;" value, the key is stored
 * and a Timer posts a second body once a second, built from the reply template with the key filled
 * in. Each poll reply is searched for a "[start table]" block, and the third column of its first
 * row holds a status. "Выполнено" or "Отклонено" stops the timer, shows an alert and closes the
 * dialog, while more than 20 failed replies stop it with a toast. The two tasks and the timer task
 * share KeyR, SchetchikPAWC, timerPAWC and PD through the outer instance.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class PostAndWaitRespClass {

    Context ctx;
    /**
     * Non-null only while polling runs; the poll handler sets it to null when it finishes and uses
     * that to ignore replies that arrive later.
     */
    Timer timerPAWC;
    MyTimerTaskPAWC timerTaskPAWC;
    ProgressDialog PD;
    /**
     * Counts failed poll replies; it is reset to 0 each time polling starts and compared against
     * 20 in the poll handler.
     */
    int SchetchikPAWC=0;
    /**
     * Body of the first request, sent once from the constructor.
     */
    String PostStrPost;
    /**
     * Template for each poll body; the literal "#KeyR" in it is replaced with the received key on
     * every tick.
     */
    String PostStrResp;
    /**
     * Key parsed from the first reply; it stays empty until that reply arrives, and only then is
     * the timer that reads it created.
     */
    String KeyR="";
    String mysiteurl;
    AlertDialog.Builder ad;

    PostAndWaitRespClass(Context _ctx,String _mysiteurl, String _PostStrPost,String _PostStrResp) {

        mysiteurl =_mysiteurl;
        PostStrPost=_PostStrPost;
        PostStrResp=_PostStrResp;
        ctx=_ctx;

        // The task is started before PD is assigned, but its onPostExecute is delivered on the
        // main thread, so when this constructor runs there, PD is set before any result handler
        // reads it.
        new SendPostGenPAWCPost().execute(mysiteurl,PostStrPost);
        PD=ProgressDialog.show(ctx, null, "Please Wait ...", true);
        // Cancelling only hides the dialog; the request, and any polling timer it starts, keep
        // running.
        PD.setCancelable(true);
    }

    /**
     * Runs the first POST; its reply decides whether polling starts at all.
     */
    public class SendPostGenPAWCPost extends AsyncTask<String, String, String> {
        String resultString=null;

        @Override
        protected String doInBackground(String... params) {


            byte[] respBytes = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // The length uses the default charset while the body is written as UTF-8; on
                // Android the default is UTF-8, so the two byte counts agree.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(params[1].getBytes().length));
                OutputStream os = urlConnection.getOutputStream();
                byte[] postByte = params[1].getBytes("UTF-8");
                os.write(postByte);

                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Any status other than 200 leaves resultString null, so the caller treats it the
                // same as a network failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();

                    byte[] buffer = new byte[8192]; // Такого вот размера буфер
                    // Далее вот так читаем ответ
                    int bytesRead;
                    // Reads to end of stream and collects every chunk, so a reply larger than the
                    // 8 KB buffer still arrives whole.
                    while ((bytesRead = in.read(buffer)) != -1) {

                        baos.write(buffer, 0, bytesRead);

                    }
                    respBytes = baos.toByteArray();
                    resultString = new String(respBytes, "UTF-8");

                }

                return resultString;
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Null means a bad URL, an I/O error or a non-200 status; the flow ends here and no
            // polling starts.
            if (result == null) {
                // если данные не пришли
                //Снимаем dialog
                PD.dismiss();
                Toast.makeText(ctx, "Проверьте соединение с интернетом.", Toast.LENGTH_SHORT).show();
                //выходим
                return;
            }

            String resultString = result;


            // The test is > 0, so "KeyR=" must follow at least one character; a reply that starts
            // with it takes the else branch. Example: "ok KeyR=123;x" finds the marker at 3 and
            // the ";" at 11, and the key is substring(8, 11) = "123".
            if (resultString.indexOf("KeyR=") > 0) {
                // The key ends at the first ";" after it; with none, the key did not come.
                int keyEnd = resultString.indexOf(";", resultString.indexOf("KeyR="));
                String resultString1 = keyEnd < 0 ? "" : resultString.substring(resultString.indexOf("KeyR=")+5, keyEnd);


                if(resultString1.equals("")){
                    // если ключ не пришел
                    //Снимаем dialog
                    PD.dismiss();
                    //выходим
                    Toast.makeText(ctx, "Номер не пришел.", Toast.LENGTH_SHORT).show();
                    return;
                }
                KeyR = resultString1;
                // Restarts the failure count for this polling run.
                SchetchikPAWC = 0;
                // опрашиваем сервер о результате раз в секунду
                timerPAWC = new Timer();
                timerTaskPAWC = new MyTimerTaskPAWC();
                // The first poll comes after one second, then one every second; each tick starts a
                // new request without waiting for the previous reply, so replies can overlap.
                timerPAWC.schedule(timerTaskPAWC, 1000L, 1000L);
            } else {
                PD.dismiss();
                Toast.makeText(ctx, "Номер не пришел.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Same POST and read as the first task; only the reply handling differs, and one instance runs
     * per timer tick.
     */
    public class SendPostGenPAWCResp extends AsyncTask<String, String, String> {
        String resultString=null;

        @Override
        protected String doInBackground(String... params) {


            byte[] respBytes = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", Integer.toString(params[1].getBytes().length));
                OutputStream os = urlConnection.getOutputStream();
                byte[] postByte = params[1].getBytes("UTF-8");
                os.write(postByte);

                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();

                    byte[] buffer = new byte[8192]; // Такого вот размера буфер
                    // Далее вот так читаем ответ
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {

                        baos.write(buffer, 0, bytesRead);

                    }
                    respBytes = baos.toByteArray();
                    resultString = new String(respBytes, "UTF-8");

                }

                return resultString;
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (timerPAWC == null) return; // a reply that comes after the polling ended

            // A failed poll is only counted here; polling continues until the limit is passed.
            if (result == null) {

                // если данные не пришли
                SchetchikPAWC = SchetchikPAWC+1;
                // The counter is never reset by a good reply, so this fires on the 21st failed
                // reply of the run, whether or not the failures were consecutive.
                if(SchetchikPAWC>20){
                    if(timerPAWC != null){
                        timerPAWC.cancel();
                        timerPAWC = null;
                    }
                    //Снимаем dialog
                    PD.dismiss();
                    Toast.makeText(ctx, "Запрос не удался!", Toast.LENGTH_SHORT).show();
                    //выходим
                    return ;
                }
                // ждем следующего опроса
                return;
            }

            String resultString = result;


            // Same > 0 rule as for the key: a reply without the table, or with it at index 0, is
            // ignored and polling goes on.
            if (resultString.indexOf("[start table]") > 0) {
                // Takes the text between the two markers; 13 is the length of "[start table]".
                String resultString1 = resultString.substring(resultString.indexOf("[start table]")+13, resultString.indexOf("[end table]"));


                if(resultString1.equals("")){
                    // если данные не пришли
                    //Снимаем dialog
                    PD.dismiss();
                    //выходим
                    Toast.makeText(ctx, "Пришел пустой ответ!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Rows are split on "[rw]" and columns on "[cl]", and only the first row is read.
                // Example: "a[cl]b[cl]Выполнено[rw]..." gives STRROW[2] = "Выполнено".
                String[] STRTABLE = resultString1.split("\\[rw\\]");                //Данные по первой строке от сервера!
                String[] STRROW = STRTABLE[0].split("\\[cl\\]");
                // Every parsed poll shows its status, final or not.
                Toast.makeText(ctx, "Ответ:"+STRROW[2], Toast.LENGTH_SHORT).show();
                // Any other status keeps the timer running and the dialog open.
                if(STRROW[2].equals("Выполнено") || STRROW[2].equals("Отклонено")){
                    if(timerPAWC != null){
                        timerPAWC.cancel();
                        timerPAWC = null;
                    }
                    if(STRROW[2].equals("Выполнено")) {
                        ad = new AlertDialog.Builder(ctx);
                        ad.setTitle("Ответ сервера");  // заголовок
                        ad.setMessage("Вы ушли с линии! Приятного отдыха!"); // сообщение
                        ad.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {

                            }
                        });
                        ad.setCancelable(true);

                        ad.show();
                    }

                    if(STRROW[2].equals("Отклонено")) {
                        ad = new AlertDialog.Builder(ctx);
                        ad.setTitle("Ответ сервера");  // заголовок
                        ad.setMessage("Вы пока не можете уйти с линии!"); // сообщение
                        ad.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {

                            }
                        });
                        ad.setCancelable(true);

                        ad.show();
                    }



                    // The dialog closes only on a final status or at the failure limit, never on
                    // an intermediate status.
                    PD.dismiss();
                }


            }

        }
    }



    /**
     * Runs on the Timer's own thread once a second; it builds the poll body from the template and
     * the stored key, then starts one poll task.
     */
    class MyTimerTaskPAWC extends TimerTask {


        @Override
        public void run() {

            String PostStrResp2 = PostStrResp.replace("#KeyR",KeyR);
            // Also rewrites any "&kod1=16:" in the template to "&kod1=17:" before sending.
            PostStrResp2 = PostStrResp2.replace("&kod1=16:","&kod1=17:");

            new SendPostGenPAWCResp().execute(mysiteurl,PostStrResp2);


        }
    }

}
