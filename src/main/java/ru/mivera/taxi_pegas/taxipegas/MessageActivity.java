/*
 * Shows a pushed message with its key, plays a fanfare every five seconds while visible, and on
 * confirmation reports the key to the server and remembers it, so the same message closes itself
 * if shown again. onCreate loads the stored login, password and confirmed keys from the mysettings
 * preferences and reads the text and key from the Intent extras. onStart and onStop start and
 * cancel the fanfare timer, and onDestroy releases the SoundPool made in onCreate.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MessageActivity extends AppCompatActivity {
    private SharedPreferences mSettings;

    /**
     * Login, password and a #-prefixed list of confirmed keys, filled from mysettings in onCreate
     * and left empty when no login is stored.
     */
    String poz=new String();
    String poz_pass=new String();
    String MessPrin=new String();
    /**
     * Static, so it can be read without an instance; true only between onStart and onStop.
     */
    static boolean active = false;
    MyBaseFunc BF;
    Timer timer;
    TimerTask mTimerTask;

    TextView tvKeyMess;
    TextView tvMess;
    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        //---Таймер Fanf ----
        if (timer != null) {
            timer.cancel();
            timer = null;
            mTimerTask = null;
        }
        timer = new Timer();
        mTimerTask = new MyTimerTaskFanf();
        // First fanfare after 1 s, then one every 5 s.
        timer.schedule(mTimerTask, 1000, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        //---Таймер Fanf ----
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

    SoundPool spFanf;
    int soundIdFanf;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        spFanf = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdFanf = spFanf.load(this, R.raw.fanfary, 1);

        BF=new MyBaseFunc(this,0);

        mSettings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // Read only when a login is stored; otherwise MessPrin stays empty and no key counts as
        // confirmed.
        if (mSettings.contains("Poz0")) {
            poz = mSettings.getString("Poz0", "");
            poz_pass = mSettings.getString("Poz0_pass", "");
            MessPrin = mSettings.getString("MessPrin", "");
        }

        Intent intent = getIntent();
        final String fNewMess;
        final String fNewKeyR;
        fNewMess=intent.getStringExtra("NewMess");
        fNewKeyR=intent.getStringExtra("NewKeyR");

        tvMess=(TextView) findViewById(R.id.tvMess);
        tvKeyMess=(TextView) findViewById(R.id.tvKeyMess);
        tvMess.setText(fNewMess);
        tvKeyMess.setText(fNewKeyR);

        // the message was already confirmed earlier (whole keys only)
        if (!MessPrin.equals("") && (MessPrin + "#").indexOf("#" + fNewKeyR + "#")>=0) {
            // Example: with MessPrin #12#5 the searched text is #12#5#; key 5 finds #5# and closes
            // the screen, while key 2 finds no #2# inside 12.
            finish();
        }

        Button butMessOk = (Button) findViewById(R.id.butMessOk);
        butMessOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String _pass1="111";
                // The password sent is MyService.md5 of the PassVod string resource followed by
                // pass1.
                String _pass= MyService.md5(getString(R.string.PassVod)+_pass1);

                BF.getkod("2", "12", "0", "0", fNewKeyR,"0","0","0","0","0","0","0","0","");

                SendPostGen sendPostGen = new SendPostGen();
                // kod1 reads 12:login:password:0:0:0:key:0 and goes to the URL from the mysiteurl
                // resource.
                sendPostGen.execute(getString(R.string.mysiteurl),"pass="+_pass+"&pass1="+_pass1+"&kod1=12:"+poz+":"+poz_pass+":0:0:0:"+fNewKeyR+":0&smb=Отправить");


                // Appending #key keeps the #-separated format that the whole-key check relies on;
                // apply saves in the background.
                MessPrin = MessPrin + "#" + fNewKeyR;
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("MessPrin", MessPrin);
                editor.apply();

                finish();

            }
        });
    }


    class MyTimerTaskFanf extends TimerTask {

        /**
         * Each tick plays on a fresh thread; the two-second sleep holds only that thread and does
         * not change the timer period.
         */
        public void run() {
            new Thread(new Runnable() {
                public void run() {
                    spFanf.play(soundIdFanf, 1, 1, 0, 0, 1);
                    try {
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        }
    }


}
