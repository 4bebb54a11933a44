/*
 * Lets a driver submit the final sum for one order, then waits for the server's verdict. The order
 * key, the minimum sum and the hour and minute come from the launching intent. Confirming the
 * dialog sends one POST with the sum and starts a one-second timer. Each tick posts a status query
 * carrying the same secretkey, and SendPostSumm reads each reply: an empty table bumps Schetchik,
 * while '-SUZ-', an accepted verdict or a rejected verdict stops the timer and closes the progress
 * dialog. The timer, counter, dialog builder and button are fields shared by the click handler,
 * the timer task and the reply handler.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class CloseZakActiv extends AppCompatActivity {

    /**
     * True between onStart and onStop; being static, it is shared by all instances and holds
     * whatever the last started or stopped instance set.
     */
    static Boolean active = false;

    @Override
    protected void onStart() {
        super.onStart();
        active=true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a screen closed before the answer stops asking for it
        if (timer1 != null) {timer1.cancel(); timer1 = null;}
    }

    private SharedPreferences mSettings;
    /**
     * Login read once in onCreate; both stay empty strings when no 'Poz0' entry is saved, and are
     * then sent empty in every request.
     */
    String poz = new String();
    String poz_pass = new String();

    /**
     * Random value made at each submission and repeated in every poll, so the polls carry the same
     * token as the sum they follow.
     */
    String secretkey = "";
    /**
     * At most one polling timer runs, because each path that starts, ends or abandons polling
     * first cancels and nulls the previous one.
     */
    Timer timer1;
    MyCloseZakTimerTask mTimerTask1;

    /**
     * Count of empty replies since the last submission; it is reset to zero on each confirm, and
     * polling gives up once it passes 20.
     */
    int Schetchik;
    /**
     * Modal progress dialog shown while polling; it is cancelable, and cancelling it does not stop
     * the timer.
     */
    ProgressDialog PD;

    Button butClose;

    /**
     * Builder reused for the confirmation and every result dialog; context is set only in the
     * button click, so the result dialogs rely on a submission having happened first.
     */
    AlertDialog.Builder ad;
    Context context;

    EditText edTSumma;
    TextView tvMinSumm2;
    TextView tvKeyR;
    EditText edTHour;
    EditText edTMin;

    MyBaseFunc BF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_zak);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //обЪявляем кнопку назад
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        BF = new MyBaseFunc(this, 0);
        mSettings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        if (mSettings.contains("Poz0")) {
            // Получаем номер позывного и пароль
            poz = mSettings.getString("Poz0", "");
            poz_pass = mSettings.getString("Poz0_pass", "");
        }

        // Request password is the MD5 of the PassVod string resource with '111' appended; the same
        // '111' is sent again as pass1, and the timer task recomputes this value the same way.
        String _pass = MyService.md5(this.getString(R.string.PassVod)+"111");

        // getStringExtra returns null for a missing extra, and setText(null) then shows an empty
        // field.
        Intent intent = getIntent();
        String fSummMin = intent.getStringExtra("SummaMin");
        String fKeyMainTable = intent.getStringExtra("KeyMainTable");

        tvKeyR = (TextView) findViewById(R.id.tvKeyR);
        tvKeyR.setText(fKeyMainTable);
        tvMinSumm2 = (TextView) findViewById(R.id.tvMinSumm2);
        tvMinSumm2.setText(fSummMin);
        edTSumma = (EditText) findViewById(R.id.edTSumma);
        // The editable sum starts at the minimum, so confirming without edits sends exactly the
        // minimum.
        edTSumma.setText(fSummMin);
        edTHour = (EditText) findViewById(R.id.edTHour);
        String fHour = intent.getStringExtra("Hour");
        edTHour.setText(fHour);
        edTMin = (EditText) findViewById(R.id.edTMin);
        String fMin = intent.getStringExtra("Min");
        edTMin.setText(fMin);

        butClose = (Button) findViewById(R.id.butCloseZakIzm);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context = CloseZakActiv.this;
                String title = "Закрытие заказа";
                String message = "Вы уверены, что хотите отправить эту сумму?";
                String button1String = "Да";
                String button2String = "Нет";

                ad = new AlertDialog.Builder(context);
                ad.setTitle(title);  // заголовок
                ad.setMessage(message); // сообщение
                ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // A fresh submission restarts the empty-reply count, so the new request
                        // gets its full 21 polls.
                        Schetchik = 0;

                        // Cancel any earlier polling before starting, so a repeat submission never
                        // leaves two timers polling at once.
                        if (timer1 != null) {timer1.cancel(); timer1 = null;}
                        if (mTimerTask1 != null) {  mTimerTask1 = null; }

                        timer1 = new Timer();
                        mTimerTask1 = new MyCloseZakTimerTask();
                        // First poll after one second, then one per second until a reply ends it
                        // or 21 empty replies arrive.
                        timer1.schedule(mTimerTask1, 1000, 1000);

                        // nextDouble returns a value in [0, 1), so the key is that number's
                        // decimal string.
                        secretkey = String.valueOf(new SecureRandom().nextDouble());
                        BF.getkod("2",  "7", "0", "0", tvKeyR.getText().toString(), "0", "0", "0", "0",
                                edTSumma.getText().toString(), edTHour.getText().toString(), edTMin.getText().toString(),
                                "0", secretkey);

                        // Fields are colon-joined in a fixed positional order: 7, callsign,
                        // password, three zeros, order key, 0, sum, hour, minute, two zeros,
                        // secretkey. With callsign 12, key 345, sum 500 and 1 h 30 min, kod1 reads
                        // 7:12:<pass>:0:0:0:345:0:500:1:30:0:0:<secretkey>.
                        new SendPostGen().execute( getString(R.string.mysiteurl), "pass="+_pass+"&pass1=111&kod1=7"+":"+poz+":"+poz_pass+":0:0:0:"+tvKeyR.getText().toString()+":0:"+
                                edTSumma.getText().toString()+":"+
                                edTHour.getText().toString()+":"+edTMin.getText().toString()+":0:0:"+secretkey+"&smb=Отправить");

                        Toast.makeText(CloseZakActiv.this, "Запрос на изменение суммы отправлен!",
                                Toast.LENGTH_SHORT).show();
                        // Stays disabled until the reply handler re-enables it on timeout or
                        // rejection, so the sum cannot be sent twice while a verdict is pending.
                        butClose.setEnabled(false);
                        // Indeterminate spinner; the reply handler dismisses it on every path that
                        // stops polling.
                        PD = ProgressDialog.show(CloseZakActiv.this, null, "Please Wait ...", true);
                        PD.setCancelable(true);
                    }
                });
                ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                    }
                });
                // Back or an outside tap counts as 'No' and shows the same cancel toast.
                ad.setCancelable(true);
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                    }
                });
                ad.show();
            }
        });

        // Leaves without sending; a timer already running keeps polling until onDestroy cancels
        // it.
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseZakActiv.this.finish();
            }
        });
    }
    /**
     * The toolbar's up arrow closes the screen like the cancel button; other items fall through to
     * the default handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { //Переключатель
            case android.R.id.home: //Кнопка назад
                finish();
                break;
        } return super.onOptionsItemSelected(item);
    }

    //***********************************
    // Класс для построения и отправки запроса сумму
    class SendPostSumm extends SendPostGen {
        /**
         * Each timer tick creates a new instance; tvSum points at the sum field that is coloured
         * by the verdict.
         */
        TextView tvSum;

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String str = String.valueOf(result); // "null" when the request failed
            // a failed request, or a reply with no table, counts as an empty reply
            if (str.indexOf("[start table]")<=0) str = "-[start table][end table]";
            // Always true at this point, since a reply without the marker past index 0 was
            // replaced above; a marker at index 0 also counts as missing, because the test is <=
            // 0.
            if (str.indexOf("[start table]")>0) {
                // Text between the markers, e.g. 'x[start table]a[cl]b[end table]' gives 'a[cl]b'.
                String str1 = str.substring(str.indexOf("[start table]") + "[start table]".length(), str.indexOf("[end table]"));
                if (str1.equals("")) {
                    // No verdict yet; the 21st empty reply (Schetchik 21) ends polling, roughly 21
                    // seconds after confirming.
                    Schetchik++;
                    if (Schetchik > 20) { // не дождались ответа
                        PD.dismiss();
                        if (timer1 != null) {timer1.cancel(); timer1 = null;}
                        if (mTimerTask1 != null) {  mTimerTask1 = null; }

                        ad = new AlertDialog.Builder(context);
                        ad.setTitle("Сообщение");  // заголовок
                        ad.setMessage("Запрос на сумму не удался, попробуйте еще раз."); // сообщение
                        ad.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // After a timeout, only this dialog's OK or cancel re-enables
                                // sending.
                                butClose.setEnabled(true);
                            }
                        });
                        ad.setCancelable(true);
                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                butClose.setEnabled(true);
                            }
                        });

                        ad.show();
                    }
                    // Fewer than 21 empty replies: wait for the next tick.
                    return;
                }
                if (str1.equals("-SUZ-")) { // заказ уже закрыт
                    if (timer1 != null) {timer1.cancel(); timer1 = null;}
                    if (mTimerTask1 != null) {  mTimerTask1 = null; }
                    PD.dismiss();
                    ad = new AlertDialog.Builder(context);
                    ad.setTitle("Сообщение");  // заголовок
                    ad.setMessage("Сумма уже закрыта!"); // сообщение
                    ad.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    ad.setCancelable(true);
                    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    ad.show();
                    // finish is called right after show, without waiting for OK.
                    finish();
                    return;
                }
                // Only the last row is read, e.g. 'r0[rw]r1' uses r1; its columns split on [cl],
                // index 2 holds the verdict and index 7 the sum stored on the server, so the row
                // needs at least eight columns.
                String[] rows = str1.split("\\[rw\\]");
                String[] cols = rows[rows.length-1].split("\\[cl\\]");

                String Resh; // Решение на отправку суммы
                String SummaDB; // Сумма заказа из базы

                Resh = cols[2];
                SummaDB = cols[7];

                tvSum = (TextView) findViewById(R.id.edTSumma);

                // Any non-empty reply ends polling, even one whose verdict matches neither case
                // below; no dialog then shows and the button stays disabled.
                if (timer1 != null) {timer1.cancel(); timer1 = null;}
                if (mTimerTask1 != null) {  mTimerTask1 = null; }
                PD.dismiss();
                if (Resh.equals("Выполнено")) {
                    ad = new AlertDialog.Builder(context);
                    ad.setTitle("Сообщение");  // заголовок
                    ad.setMessage("Сумма принята! Заказ закрыт на "+SummaDB+" р."); // сообщение
                    ad.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepted: OK or cancel closes the screen.
                            CloseZakActiv.this.finish();
                        }
                    });
                    ad.setCancelable(true);
                    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            CloseZakActiv.this.finish();
                        }
                    });
                    ad.show();
                    tvSum.setBackgroundColor(Color.GREEN);
                }
                if (Resh.equals("Отклонено")) {
                    ad = new AlertDialog.Builder(context);
                    ad.setTitle("Сообщение");  // заголовок
                    ad.setMessage("Сумма не соответствует! Должно быть минимум "+SummaDB+" р."); // сообщение
                    ad.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK re-enables sending; the cancel listener below leaves the
                            // button disabled.
                            butClose = (Button) findViewById(R.id.butCloseZakIzm);
                            butClose.setEnabled(true);
                        }
                    });
                    ad.setCancelable(true);
                    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    ad.show();

                    tvSum.setBackgroundColor(Color.RED);
                }
            }
        }
    }
    //***********************************
    // Класс для таймера
     class MyCloseZakTimerTask extends TimerTask {
        /**
         * Runs on the Timer's background thread once per second, reads the order key from the view
         * on each tick and posts a status query.
         */
        @Override
        public void run() {
            String url  = "";
            String zapr = "";

            String _pass = MyService.md5(CloseZakActiv.this.getString(R.string.PassVod)+"111");
            TextView tvKeyr1 = (TextView) findViewById(R.id.tvKeyR);
            BF.getkod("1", "7", "0", "0", tvKeyr1.getText().toString(), "0", "0", "0", "0", "0", "0", "0",
                    "0", secretkey);
            // Poll query, positional: 7, callsign, password, two zeros, order key, 0, secretkey,
            // e.g. kod=7:12:<pass>:0:0:345:0:<secretkey>; unlike the submission it uses the name
            // kod, not kod1, and carries no sum.
            zapr = "pass="+_pass+"&pass1=111&kod"+"=7"+":"+poz+":"+poz_pass+":0:0:"+tvKeyr1.getText().toString()+":0:"+secretkey+"&smb=Отправить";
            url = CloseZakActiv.this.getString(R.string.mysiteurl);

            // Each tick starts a new request whether or not the last reply has arrived, so replies
            // can overlap and each one is counted.
            new SendPostSumm().execute(url,zapr);
        }
    }

    //***********************************
}
