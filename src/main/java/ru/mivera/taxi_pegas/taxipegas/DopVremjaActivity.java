/*
 * Asks the server for a sum for the extra hours and minutes entered against an order key, then
 * passes that sum to CloseZakActiv. The OK button sends one request with the hours, the minutes
 * and a fresh random secretkey. It then starts a Timer that polls once a second with the same key
 * and secretkey. SendPostSumDopVr handles each poll reply: it keeps waiting, gives up after too
 * many empty replies, or opens the closing screen with the sum, hours, minutes and key and
 * finishes. The click handler, the reply handler and onDestroy all share the timer field, and each
 * cancels it before replacing or dropping it.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class DopVremjaActivity extends AppCompatActivity {

    MyBaseFunc myBaseFunc;
    /**
     * A new random value is made on each OK press; the OK request and every later poll send it, so
     * polls always carry the value from the latest press.
     */
    String secretkey="";
    Context context;
    MyBaseFunc BF;
    ProgressDialog PD;
    EditText EdHour, EdMin;
    Timer timer;
    SumDopVrTimerTask  mTimerTask;
    /**
     * Counts the empty poll replies since the last OK press; once it passes 20 the polling stops.
     */
    int SchetchikSumSDopVrem;
    final String _pass1 = "111";
    String _pass = "";

    @Override
    protected void onStart()
    {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        active = false;
    }
    /**
     * True only between onStart and onStop. It is static so other screens can check whether this
     * one is visible, the same way this screen reads CloseZakActiv.active.
     */
    static Boolean active = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a screen closed before the answer stops asking for it
        if (timer!=null) {timer.cancel(); timer=null;}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dop_vremja);
        final Intent intentotMyOrders = getIntent();

        _pass = MyService.md5(getString(R.string.PassVod) + _pass1);
        final String fKeyMainTable = intentotMyOrders.getStringExtra("KeyMainTable");
        TextView tvKeyr=(TextView) findViewById(R.id.tvKeyRMainTable);
        // The key is kept in this TextView, and both the poll and the reply handler read it back
        // from the view, not from the intent.
        tvKeyr.setText(fKeyMainTable);
        context=this;
        BF = new MyBaseFunc(context, 0);


        Button button_OK = (Button) findViewById(R.id.button_OK);
        button_OK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                EdHour = (EditText) findViewById(R.id.edTHour);
                EdMin = (EditText) findViewById(R.id.edTMin);

                PD = ProgressDialog.show(context, null, "Please Wait ...", true);
                PD.setCancelable(true);
                secretkey = String.valueOf(new SecureRandom().nextDouble());


                BF.getkod("2", "6", "0", "0", fKeyMainTable, "0", "0", "0", "0", "0", "0", "0", "0", "");
                new SendPostGen().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=111&kod1=15:" + MainActivity.poz + ":" + MainActivity.poz_pass + ":0:0:0:" + fKeyMainTable + ":0:0:" + EdHour.getText().toString() + ":" + EdMin.getText().toString() + ":0:0:" + secretkey + "&smb=Отправить");
                Toast.makeText(DopVremjaActivity.this, "Запрос на сумму отправлен!", Toast.LENGTH_SHORT).show();

                SchetchikSumSDopVrem = 0;
                if (timer!=null) {timer.cancel();} // a second OK replaces the first poll
                timer = new Timer();
                mTimerTask = new SumDopVrTimerTask();
                // The first poll runs one second after OK and then one runs every second, until a
                // reply with a sum or the twenty-first empty reply cancels the timer.
                timer.schedule(mTimerTask, 1000, 1000);

            }
        });


        Button button_cancel = (Button) findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(DopVremjaActivity.this, "Заказ НЕ закрыт!", Toast.LENGTH_SHORT).show();

                finish();
            }
        });




    }

    public class SendPostSumDopVr extends SendPostGen {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null result is counted through BF.CountSchet and then treated as empty text, so it
            // goes down the empty-reply path.
            if (result==null) {BF.CountSchet(); result = "";}
            String tmp = result;
            // a failed request, or a reply with no table, counts as an empty reply
            if (tmp.indexOf("[start table]")<=0) tmp = "-[start table][end table]";
            if (tmp.indexOf("[start table]")>0) {
                // 13 is the length of "[start table]". For the placeholder, the marker is at index
                // 1 because of the leading "-", so the cut runs from 1 + 13 = 14 to the start of
                // "[end table]", which is also 14, and gives an empty string.
                tmp = tmp.substring(tmp.indexOf("[start table]") + 13, tmp.indexOf("[end table]"));
                if (tmp.equals("")) {
                    SchetchikSumSDopVrem++;
                    // Once the count passes 20, on the twenty-first empty reply, polling stops and
                    // the user is asked to try again. The progress dialog is closed only here or
                    // when a sum arrives.
                    if (SchetchikSumSDopVrem>20){
                        if (timer!=null) {timer.cancel(); timer=null;}
                        Toast.makeText(DopVremjaActivity.this, "Запрос на сумму не удался, попробуйте еще раз.", Toast.LENGTH_SHORT).show();
                        PD.dismiss();
                    }
                    return;
                }
                String[] rows = tmp.split("\\[rw\\]");
                // Only the last "[rw]" row is read, and its eighth "[cl]" column (index 7) is
                // taken as the sum, so that row must have at least eight columns.
                String[] cols = rows[rows.length-1].split("\\[cl\\]");
                final String Sum=cols[7];
                // The timer is stopped before leaving so that no further poll starts after the
                // result has been used.
                if (timer!=null) {timer.cancel(); timer=null;}
                PD.dismiss();
                Intent intentCloseZak = new Intent(DopVremjaActivity.this, CloseZakActiv.class);
                intentCloseZak.putExtra("SummaMin", Sum);
                String KeyMainTable = ((TextView)findViewById(R.id.tvKeyRMainTable)).getText().toString();
                intentCloseZak.putExtra("KeyMainTable", KeyMainTable);
                String Hour = EdHour.getText().toString();
                intentCloseZak.putExtra("Hour", Hour);
                String Min = EdMin.getText().toString();
                intentCloseZak.putExtra("Min", Min);

                // The closing screen is opened only if it is not already visible; this screen
                // finishes either way.
                if (!CloseZakActiv.active) {startActivity(intentCloseZak);}
                finish();
            }
        }

    }

    /**
     * Each timer tick starts its own thread, which builds the poll from the key shown in the view
     * and the current secretkey.
     */
    class SumDopVrTimerTask extends TimerTask {
        @Override
        public void run() {
            new Thread(new Runnable() {
                public void run() {
                    String _pass = MyService.md5(getString(R.string.PassVod) + "111");
                    TextView tvKeyr = (TextView) findViewById(R.id.tvKeyRMainTable);
                    BF.getkod("1", "6", "0", "0", tvKeyr.getText().toString(), "0","0","0","0","0","0","0","0", "");
                    new SendPostSumDopVr().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=111&kod=15:" + MainActivity.poz + ":" + MainActivity.poz_pass + ":0:0:" + tvKeyr.getText().toString() + ":0:" + secretkey + "&smb=Отправить");
                }
            }).start();
        }
    }


}
