/*
 * Shows one incoming order passed in by Intent extras and lets the driver accept or decline it.
 * While the screen is visible, a Timer fires every 5 seconds, and each tick plays a fanfare on a
 * helper thread. The task stops itself once the order's key appears in the accepted or declined
 * lists kept in SharedPreferences. Accepting appends the key to the accepted list, reports it
 * through BF.getkod and a SendPostGen POST, and opens MyOrders. Declining appends the key to the
 * declined list and opens a dialog whose OK sends the chosen reason. onStart and onStop start and
 * stop the timer, and onDestroy releases the SoundPool.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MyZakazActivity extends AppCompatActivity {

    /**
     * Position id and its password, read from "Poz0" and "Poz0_pass"; both go into the
     * colon-separated kod1 strings sent to the server.
     */
    String poz = new String();
    String poz_pass = new String();
    /**
     * Keys of accepted and declined orders as "#"-prefixed lists, e.g. "#12#34"; they stay empty
     * unless "Poz0" is stored, since they are only loaded inside that check.
     */
    String PrinZak = new String();
    String OtklZak = new String();

    private SharedPreferences mSettings;

    /**
     * Static, so one flag is shared by every instance of this screen; it is true between onStart
     * and onStop.
     */
    static boolean active = false;
    /**
     * One timer at a time: each place that starts or stops it first cancels the old one and clears
     * the reference.
     */
    Timer timer;
    TimerTask mTimerTask;
    int soundIdFanf;
    SoundPool spFanf;

    MyBaseFunc BF;
    /**
     * Key of the order shown, from the "KeyMainTable" extra; it is the id appended to the lists,
     * checked by the timer task and sent to the server.
     */
    String fKeyMainTable;
    Button butPrin;
    Button butOtkl;

    TextView tvNewZakOtk2;
    TextView tvNewZakKud2;
    TextView tvNewZakCena2;
    TextView tvNewZakPr2;
    TextView tvNewZakVr2;
    TextView tvNewZakPojasn2;
    TextView tvNewZakCharGr2;

    @Override
    protected void onStart() {
        super.onStart();
        // устанавливаем флаг, что форма активна
        active = true;

        // Если определено- отменяем стандартное задание
        if (timer != null) {
            timer.cancel();
            timer = null;
            mTimerTask = null;
        }

        // Определяем новое задание и запускаем его с задержкой в 1 секунду и периодом 5 сек
        timer = new Timer();
        mTimerTask = new MyTimerTaskFanf();
        timer.schedule(mTimerTask, 1000, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // сбрасываем флаг, форма не активна
        active = false;
        // the sound stops while the screen is away; onStart starts it again
        if (timer != null) {
            timer.cancel();
            timer = null;
            mTimerTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        spFanf.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_zakaz);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Загружаем звук
        spFanf = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        // Звук в переменную
        soundIdFanf = spFanf.load(this, R.raw.fanfary, 1);

        BF = new MyBaseFunc(this, 0);

        butPrin = (Button) findViewById(R.id.butPrin);
        butOtkl = (Button) findViewById(R.id.butOtkl);

        mSettings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // "Poz0" guards all four reads; without it every field keeps its empty initial value and
        // the order counts as new.
        if (mSettings.contains("Poz0")) {
            poz = mSettings.getString("Poz0", "");
            poz_pass = mSettings.getString("Poz0_pass", "");

            PrinZak = mSettings.getString(Orders.APP_PREFERENCES_PrinZak, "");
            OtklZak = mSettings.getString(Orders.APP_PREFERENCES_OtklZak, "");
        }

        tvNewZakOtk2 = (TextView)findViewById(R.id.tvNewZakOtk2);
        tvNewZakKud2 = (TextView)findViewById(R.id.tvNewZakKud2);
        tvNewZakCena2 = (TextView)findViewById(R.id.tvNewZakCena2);
        tvNewZakPr2 = (TextView)findViewById(R.id.tvNewZakPr2);
        tvNewZakVr2 = (TextView)findViewById(R.id.tvNewZakVr2);
        tvNewZakPojasn2 = (TextView)findViewById(R.id.tvNewZakPojas2);
        tvNewZakCharGr2 = (TextView)findViewById(R.id.tvNewZakCharGr2);

        Intent intent = getIntent();
        String fNewZakOtk = intent.getStringExtra("NewZakOtk");
        String fNewZakKud = intent.getStringExtra("NewZakKuda");
        String fNewZakCena = intent.getStringExtra("NewZakCena");
        String fNewZakPr = intent.getStringExtra("NewZakPr");
        String fNewZakVr = intent.getStringExtra("NewZakVr");
        String fNewZakPojasn = intent.getStringExtra("NewZakPojasn");
        String fNewZakCharGr2 = intent.getStringExtra("NewZakCharGr2");
        fKeyMainTable = intent.getStringExtra("KeyMainTable");

        // Если статус заказа уже "принял" или "отказался", то закрываем окно и ничего не делаем
        if(!PrinZak.equals("")) {
            if ((PrinZak + "#").indexOf("#" + fKeyMainTable + "#") >= 0) { // whole keys only
                finish();
            }
        }
        if(!OtklZak.equals("")) {
            if ((OtklZak + "#").indexOf("#" + fKeyMainTable + "#") >= 0) {
                finish();
            }
        }

        // In onCreate the timer is still null here; the task started now is replaced in onStart.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        mTimerTask = new MyTimerTaskFanf();
        timer.schedule(mTimerTask, 1000, 5000);

        tvNewZakOtk2.setText(fNewZakOtk);
        tvNewZakKud2.setText(fNewZakKud);
        tvNewZakCena2.setText(fNewZakCena);
        tvNewZakPr2.setText(fNewZakPr);
        tvNewZakVr2.setText(fNewZakVr);
        tvNewZakPojasn2.setText(fNewZakPojasn);
        tvNewZakCharGr2.setText(fNewZakCharGr2);


        butPrin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The list is saved before the server calls; apply writes in the background but
                // updates the in-memory preferences at once, so GetStatusZak in a running tick
                // already sees the key. NaMeste is reset to "false" in the same edit.
                PrinZak = PrinZak + "#"  + fKeyMainTable;
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString(Orders.APP_PREFERENCES_PrinZak, PrinZak);
                editor.putString(Orders.APP_PREFERENCES_NaMeste, "false");
                editor.apply();

                // Сообщаем диспетчеру о согласии по заказу
                String _pass1 = "111";
                // The timer is stopped before leaving so the sound does not keep playing. It is
                // already stopped after a decline that went back.
                if (timer != null) timer.cancel();
                timer = null;
                mTimerTask = null;
                // _pass is the MD5 of the PassVod string resource followed by _pass1; the plain
                // _pass1 is sent alongside its hash.
                String _pass = MyService.md5(getString(R.string.PassVod) + _pass1);
                BF.getkod("2", "3", "0", "0", fKeyMainTable, "0", "0", "0", "0", "0", "0", "0", "0", "");
                // kod1 is colon-separated: code 3, position, its password, three zeros, the order
                // key and a trailing 0; e.g. poz "7", poz_pass "ab", key "55" gives
                // "3:7:ab:0:0:0:55:0".
                new SendPostGen().execute(getString(R.string.mysiteurl),
                        "pass=" + _pass +
                                "&pass1=" + _pass1 +
                                "&kod1=3" + ":" +
                                poz + ":" +
                                poz_pass + ":0:0:0:" +
                                fKeyMainTable + ":0" +
                                "&smb=" + "Отправить");


                Toast.makeText(MyZakazActivity.this, "Ваше согласие отправлено диспетчеру", Toast.LENGTH_LONG).show();
                // Finishing after starting MyOrders takes this screen off the back stack, so Back
                // does not return to the order.
                Intent intent1 = new Intent(MyZakazActivity.this, MyOrders.class);
                startActivity(intent1);
                finish();
            }
        });

        butOtkl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (timer != null) timer.cancel();
                timer = null;
                mTimerTask = null;
                // The decline is stored before the reason dialog opens, so pressing "Назад" there
                // still leaves the order declined and the sound stopped.
                OtklZak = OtklZak + "#"  + fKeyMainTable;
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString(Orders.APP_PREFERENCES_OtklZak, OtklZak);
                editor.apply();
                // showDialog calls onCreateDialog for this id only the first time; later calls
                // reuse the same dialog.
                showDialog(Orders.ID_DialOtkPoz);
            }
        });


    }

    @Override
    protected Dialog onCreateDialog(int id) {
        String _pass1 = "111";
        String _pass = MyService.md5(getString(R.string.PassVod) + _pass1);
        // A one-element array, so the anonymous listeners can change the value; 9 is sent when no
        // reason is picked, and since the dialog is reused it keeps the last choice.
        final int[] IDToch = {9};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case Orders.ID_DialOtkPoz:

                // Not cancelable, so only OK or "Назад" close it.
                builder.setTitle("Почему отказываетесь?")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        // getkod and the server string receive the reason
                                        // chosen in the list.
                                        BF.getkod("2", "8", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "" + IDToch[0], "");
                                        // kod1 here is code 13, position, password, three zeros,
                                        // the key, seven zeros and the reason; with the example
                                        // above and reason 9: "13:7:ab:0:0:0:55:0:0:0:0:0:0:0:9".
                                        new SendPostGen().execute(getString(R.string.mysiteurl),
                                                "pass=" + _pass +
                                                        "&pass1=" + _pass1 +
                                                        "&kod1=13" + ":" +
                                                        poz + ":" +
                                                        poz_pass + ":0:0:0:" +
                                                        fKeyMainTable + ":0:0:0:0:0:0:0:" + IDToch[0] +
                                                        "&smb=" + "Отправить");
                                        Toast.makeText(MyZakazActivity.this, "Отправлен запрос на отказ от заказа!", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }).setNeutralButton("Назад", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only closes the dialog; the key stays in OtklZak and nothing is
                                // sent.
                                dialog.cancel();
                            }
                        }).setSingleChoiceItems(Orders.mChooseOtk, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Запоминаем выбранную причину отказа
                                Toast.makeText(getApplicationContext(), "Вы выбрали: " + Orders.mChooseOtk[item], Toast.LENGTH_SHORT).show();
                                // The list index maps to the reason code through the parallel
                                // array mChooseOtkNum.
                                IDToch[0] = Orders.mChooseOtkNum[item];
                            }
                        });
                return builder.create();

            default:
                break;
        }
        // Any other id gets no dialog.
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate; the sound is stopped before leaving, and super still
        // runs and supplies the return value.
        if (item.getItemId() == android.R.id.home) {
            if (timer != null) {
                timer.cancel();
                timer = null;
                mTimerTask = null;
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads both lists fresh from preferences, not from the fields, and returns true if any
     * "#"-separated piece equals Keyr exactly; "#12#34" splits into "", "12" and "34".
     */
    Boolean GetStatusZak(String Keyr) {
        Boolean mybool = false;
        if (mSettings.contains(Orders.APP_PREFERENCES_PrinZak)) {
            String strPrin = mSettings.getString(Orders.APP_PREFERENCES_PrinZak, "");
            String[] strPrinArr = strPrin.split("\\#");
            for (int k = 0; k < strPrinArr.length; k++) {
                if (strPrinArr[k].equals(Keyr)) {
                    mybool = true;
                }
            }
        }
        if (mSettings.contains(Orders.APP_PREFERENCES_OtklZak)) {
            String strOtkl = mSettings.getString(Orders.APP_PREFERENCES_OtklZak, "");
            String[] strOtklArr = strOtkl.split("\\#");
            for (int k = 0; k < strOtklArr.length; k++) {
                if (strOtklArr[k].equals(Keyr)) {
                    mybool = true;
                }
            }
        }

        return mybool;
    }

    /**
     * Runs on the Timer thread every 5 seconds; each run starts a new thread, so the sound and the
     * pause never hold up the timer.
     */
    class MyTimerTaskFanf extends TimerTask {
        @Override
        public void run() {

            // Это для событий планировщика, например при непринятом заказе
            new Thread(new Runnable() {
                public void run() {

                    // Если заказ принят или отменен, то отключаем таймер
                    // only this task is cancelled: the field stays for the UI thread to cancel
                    if (GetStatusZak(fKeyMainTable)) {
                        // cancel stops only later runs of this task; the current run continues
                        // below.
                        MyTimerTaskFanf.this.cancel();
                    }

                    // Играем звук заказа
                    spFanf.play(soundIdFanf, 1, 1, 0, 0, 1);

                    try {
                        // The two-second pause happens on the helper thread only.
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }
            }).start();

        }
    }

}
