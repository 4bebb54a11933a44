/*
 * Drives the driver's main screen. It restores the saved call sign and password into the static
 * poz and poz_pass and shows whether a driver or a guest is signed in. It opens the order,
 * own-order and info screens only while tvReg shows the StrOut text. Each server exchange is a
 * form-encoded POST to the mysiteurl resource whose body carries an MD5 of the PassVod resource
 * plus a fixed suffix and a colon-separated kod command. Replies are read from the text between
 * "[start table]" and "[end table]", with rows split on "[rw]" and columns on "[cl]". onResume
 * sends kod 9 to get the version, tel1base, tel2base, VremVihNaLin and VremZahodSLin, then starts
 * a ten-second kod 12 message poll, and the line buttons check those two times before sending.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.LocalTime;

/**
 * Keeps the call sign, password and kod 9 values in static fields, so they outlive a recreated
 * instance and other classes in the package can read them; instance fields hold views, preferences
 * and the poll timer.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Second helper, built in onCreate with 20 as its second argument; the permission check in
     * onResume and the null-result branch of each reply handler use it, so it must exist before
     * the first reply arrives.
     */
    MyBaseFunc myBaseFunc;
    /**
     * Name of the private preferences file; it holds the login, the handled-message keys and the
     * Orders keys that the clear and exit buttons reset.
     */
    public static final String APP_PREFERENCES = "mysettings"; // файл с данными
    /**
     * onActivityResult and the logout dialog write the literal "Poz0" instead of this constant, so
     * changing the value here alone would split the stored call sign.
     */
    public static final String APP_PREFERENCES_POZ = "Poz0";
    /**
     * Same pairing as above: the literal "Poz0_pass" is written elsewhere in this class, so both
     * must change together.
     */
    public static final String APP_PREFERENCES_POZ_PASS = "Poz0_pass";
    /**
     * Key for the "#"-separated keys of messages already handled; SendPostNewMess skips any key
     * found there, and the clear and exit buttons reset it to empty.
     */
    public static final String APP_PREFERENCES_MessPrin = "MessPrin";
    private SharedPreferences mSettings;
    /**
     * Filled from column 2 of reply rows 1 and 2 by SendPostNewVers; empty until the first kod 9
     * reply arrives.
     */
    public static String tel1base = "", tel2base = "";
    /**
     * Times of day from rows 3 and 4 of the kod 9 reply, parsed with LocalTime when the line
     * buttons are pressed; while empty, only a part-time driver passes either check.
     */
    public static String VremVihNaLin = "", VremZahodSLin = "";
    private TextView tex1; // текст сообщения о выполнении
    private TextView tvUser; // текст зашел ли водитель
    private ImageButton btn2;
    private Button btnSvoi;
    private Button btnCl;
    private Button butExit;
    private TextView tvReg;
    /**
     * Helper built with 0 as its second argument; its getkod is called before the kod 9, 11 and 12
     * requests with "1" as the first argument, and before the session-end request with "2".
     */
    MyBaseFunc baseFunc;
    AlertDialog.Builder alertBuilder;
    Context context;

    Timer timerMA;
    TimerTask mTimerTaskMA;
    /**
     * onResume cancels any previous message-poll timer before creating a new one, so at most one
     * poll runs; onDestroy cancels it.
     */
    Timer timerMess;
    TimerTask mTimerTaskMess;
    Timer timerZahodSam;
    TimerTask mTimerZahodSam;

    /**
     * Call sign of the signed-in driver, empty for a guest; each server button checks or sends it,
     * and onPause writes it back to preferences.
     */
    static String poz = new String(); // номер позывной
    static String poz_pass = new String(); //Пароль водителя

    /**
     * Last number seen in column 2 of the first row of a kod 11 reply, and how many replies in a
     * row repeated it; SendPostNewNumber uses the pair to warn after more than ten repeats.
     */
    private int mynumber_app = 0;
    private int my_count_number_app = 0;
    /**
     * Part-time flag read from an Orders key on each line-button click; when true, the time checks
     * are skipped. It keeps its last value if the key is absent.
     */
    boolean PodrabPoz = false;

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or an empty string if
     * MD5 is unavailable; the hex form must match what the server computes.
     */
    public String md5(String ah) {

            try {
                MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
                digest.update(ah.getBytes());
                byte messageDigest[] = digest.digest();

                StringBuffer hexString = new StringBuffer();
                // Each byte is masked to 0..255 and appended by Integer.toHexString without
                // padding, so -1 adds "ff" and 10 adds only "a"; the result can be shorter than 32
                // characters.
                for (int i=0; i<messageDigest.length; i++)
                    hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                return hexString.toString();
            } catch (NoSuchAlgorithmException nsae){
                nsae.printStackTrace();
            }
            return "";

    }

    /**
     * Handles only request code 1, the LoginForm started from btn2; any result other than
     * RESULT_OK just shows a failure toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:

                    poz = data.getStringExtra("Poz");
                    poz_pass = data.getStringExtra("Poz_pass");
                    // An empty call sign means guest: the label changes, but preferences and tvReg
                    // keep their previous values.
                    if (poz.equals("")){
                        tvUser.setText("Вы зашли как гость");
                    } else {
                        tvUser.setText("Вы зашли как " + poz);

                        // Сохраняем введенные данные в настройках
                        SharedPreferences.Editor editor = mSettings.edit();
                        // Saved at once so that the reload in the next onResume sees the new
                        // driver.
                        editor.putString("Poz0", poz);
                        editor.putString("Poz0_pass", poz_pass);
                        editor.apply();
                        // Setting tvReg to StrOut unlocks the navigation buttons and turns btn2
                        // into a logout button.
                        tvReg.setText(getString(R.string.StrOut));
                    }
                    break;
            }
        } else {
            Toast.makeText(this,"Авторизация не прошла(",Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Wires every button; the navigation buttons test the tvReg text at click time, and the server
     * buttons build their body from the current static poz and poz_pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Загружаем данные из настроек
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        Button btn = (Button) findViewById(R.id.btn);

        // Only after the field assignments below does context point to this activity for the
        // dialogs and toasts.
        baseFunc = new MyBaseFunc(this, 0);
        tvUser = (TextView) findViewById(R.id.tvUser);
        btn2 = (ImageButton) findViewById(R.id.btn2);
        btnSvoi = (Button) findViewById(R.id.btZakSvoi);
        btnCl = (Button) findViewById(R.id.btClNastr);
        butExit = (Button) findViewById(R.id.butExit);
        Button btZak = (Button) findViewById(R.id.btZak);
        tvReg = (TextView) findViewById(R.id.tvReg);
        context = this;

        // Started on every create; startService on a service that is already running only delivers
        // another start request.
        this.startService(new Intent(this, MyService.class));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text doubles as the login state: InfoActivity opens only while it
                // reads StrOut, otherwise a toast asks for login.
                if (tvReg.getText().toString().equals(getString(R.string.StrOut))) {
                    Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                    startActivity(intent); //запуск подчиненной формы
                }
                else{
                    Toast.makeText(context, "Необходимо авторизоваться!", Toast.LENGTH_LONG).show(); // выведем сообщение
                }
            }
        });

        // Clear button: resets the stored order and message state, then reports the session end
        // without closing the app.
        btnCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Сохраняем введенные данные в настройках
                SharedPreferences.Editor editor = mSettings.edit();
                // Empties the order lists, sets ButZak to "true" and NaMeste to "false"; unlike
                // the exit button, this one also empties NaMeste_KMNazh.
                editor.putString(Orders.APP_PREFERENCES_ListZak, "");
                editor.putString(Orders.APP_PREFERENCES_ButZak, "true");
                editor.putString(Orders.APP_PREFERENCES_PrinZak, "");
                editor.putString(Orders.APP_PREFERENCES_OtklZak, "");
                editor.putString(Orders.APP_PREFERENCES_VzjalZak, "");
                editor.putString(Orders.APP_PREFERENCES_NaMeste, "false");
                editor.putString(Orders.APP_PREFERENCES_NaMeste_KMNazh, "");
                editor.putString(APP_PREFERENCES_MessPrin, "");

                editor.apply();

                // false keeps the process alive after the reply.
                DestrAllSessions(false);
            }
        });

        btZak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvReg.getText().toString().equals(getString(R.string.StrOut))) {
                    // Same StrOut gate as the info button, leading to Orders.
                    Intent intent = new Intent(MainActivity.this, Orders.class);
                    startActivity(intent); //запуск подчиненной формы
                }
                else{
                    Toast.makeText(context, "Необходимо авторизоваться!", Toast.LENGTH_LONG).show(); // выведем сообщение
                }
            }
        });

        btnSvoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvReg.getText().toString().equals(getString(R.string.StrOut))) {
                    // Same StrOut gate, leading to MyOrders.
                    Intent intent = new Intent(MainActivity.this, MyOrders.class);
                    startActivity(intent); //запуск подчиненной формы
                }
                else{
                    Toast.makeText(context, "Необходимо авторизоваться!", Toast.LENGTH_LONG).show(); // выведем сообщение
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btn2 toggles: with StrInp shown it opens LoginForm for result code 1, otherwise
                // it asks for confirmation before logging out.
                if (tvReg.getText().equals(getString(R.string.StrInp))) {
                    Intent intent = new Intent(MainActivity.this, LoginForm.class);
                    startActivityForResult(intent, 1); //запуск подчиненной формы
                } else {
                    context = MainActivity.this;
                    String title = "Выход из-под пользователя";
                    String message = "Вы действительно хотите выйти из-под пользователя " + poz + "?";
                    String button1String = "Да";
                    String button2String = "Нет";

                    alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setTitle(title);
                    alertBuilder.setMessage(message);

                    alertBuilder.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            // Logout clears both statics and the stored pair, then shows StrInp
                            // again, which locks the navigation buttons.
                            poz = "";
                            poz_pass = "";
                            // Сохраняем введенные данные в настройках
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("Poz0", poz);
                            editor.putString("Poz0_pass", poz_pass);
                            editor.apply();
                            tvReg.setText(getString(R.string.StrInp));
                            tvUser.setText("Вы зашли как гость");

                            Toast.makeText(context, "Вы теперь гость", Toast.LENGTH_LONG).show(); // выведем сообщение
                        }
                    });

                    alertBuilder.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                        }
                    });

                    alertBuilder.setCancelable(true);

                    alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                        }
                    });

                    alertBuilder.show();
                }
            }
        });

        // Update button: ProgressBack starts only after the user confirms.
        Button butObnov = (Button) findViewById(R.id.butObnov);
        butObnov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "Обновление";
                String message = "Вы действительно хотите обновить приложение?";
                String button1String = "Да";
                String button2String = "Нет";

                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle(title);  // заголовок
                ad.setMessage(message); // сообщение

                ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Started with an empty argument, the same way SendPostNewVers starts it
                        // when the server reports a different version.
                        ProgressBack PB = new ProgressBack(MainActivity.this);
                        PB.execute("");
                    }
                });
                ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                    }
                });
                ad.setCancelable(true);
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                    }
                });
                ad.show();
            }
        });

        // Exit button: resets the same order keys as the clear button except NaMeste_KMNazh, then
        // ends the process.
        butExit.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Сохраняем введенные данные в настройках
                      SharedPreferences.Editor editor = mSettings.edit();
                      editor.putString(Orders.APP_PREFERENCES_ListZak, "");
                      editor.putString(Orders.APP_PREFERENCES_ButZak, "true");
                      editor.putString(Orders.APP_PREFERENCES_PrinZak, "");
                      editor.putString(Orders.APP_PREFERENCES_OtklZak, "");
                      editor.putString(Orders.APP_PREFERENCES_VzjalZak, "");
                      editor.putString(Orders.APP_PREFERENCES_NaMeste, "false");
                      editor.putString(APP_PREFERENCES_MessPrin, "");

                      editor.apply();

                      // true makes the request's onPostExecute kill the process, so the app closes
                      // only once that callback has run.
                      DestrAllSessions(true);
                  }
              });

        myBaseFunc = new MyBaseFunc(context, 20);

        Button butMess = (Button) findViewById(R.id.butMess);
        butMess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens a web page in whichever app handles ACTION_VIEW; if none is installed,
                    // the exception is caught and a toast is shown.
                    Intent myIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse("http://cab-service.example/?page_id=2697"));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "Нет приложения, которое может обработать запрос. Пожалуйста, установите браузер.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        Button butVihSam = (Button)findViewById(R.id.butVihSam);
        butVihSam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Computed on every click from the PassVod resource plus the same suffix that is
                // sent as pass1.
                final String _pass = md5(getString(R.string.PassVod) + "111");

                // Without a call sign, the click does nothing, not even a toast.
                if (!poz.equals("")){

                    LocalTime timeNow = new LocalTime();
                    // before the kod=9 reply the line time is unknown: only a part-timer's request goes
                    LocalTime timeTr = VremVihNaLin.equals("") ? timeNow : new LocalTime(VremVihNaLin);

                    // Загружаем данные из настроек
                    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                    // Проверяем, содержит ли объект SharedPreferences данные
                    if (mSettings.contains(Orders.APP_PREFERENCES_PodrabPoz)) {
                        // Если такой параметр нашелся в файле с настройками.
                        PodrabPoz = mSettings.getBoolean(Orders.APP_PREFERENCES_PodrabPoz, false);
                    }

                    // Going on line is allowed before the VremVihNaLin time or for a part-timer.
                    // With 18:00 stored, a click at 17:30 opens the dialog and one at 18:10 shows
                    // the too-late toast.
                    if (timeTr.isAfter(timeNow) || PodrabPoz) {

                        String title = "Выход на линию";
                        String message = "Вы действительно хотите выйти на линию?";
                        String button1String = "Да";
                        String button2String = "Нет";

                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle(title);  // заголовок
                        ad.setMessage(message); // сообщение
                        ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // kod1 14 carries the call sign and password followed by seven
                                // zero fields; no subclass is used, so the reply gets
                                // SendPostGen's own handling.
                                new SendPostGen().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=111&kod1=14:" + poz + ":" + poz_pass + ":0:0:0:0:0:0:0&smb=Отправить");

                            }
                        });
                        ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                            }
                        });
                        ad.setCancelable(true);
                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                            }
                        });
                        ad.show();
                    } else {
                        Toast.makeText(MainActivity.this, "Запрос не отправлен. Слишком поздно.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        Button butZahodSam = (Button)findViewById(R.id.butZahodSam);
        butZahodSam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String _pass = md5(getString(R.string.PassVod) + "111");

                if (!poz.equals("")) {

                    LocalTime timeNow = new LocalTime();
                    // An empty VremZahodSLin makes timeTr equal to now, so the strict isBefore
                    // test fails and only a part-timer may send.
                    LocalTime timeTr = VremZahodSLin.equals("") ? timeNow : new LocalTime(VremZahodSLin);

                    // Загружаем данные из настроек
                    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                    // Проверяем, содержит ли объект SharedPreferences данные
                    if (mSettings.contains(Orders.APP_PREFERENCES_PodrabPoz)) {
                        // Если такой параметр нашелся в файле с настройками.
                        PodrabPoz = mSettings.getBoolean(Orders.APP_PREFERENCES_PodrabPoz, false);
                    }

                    // Leaving is allowed after the VremZahodSLin time. With 06:00 stored, a click
                    // at 05:40 shows the too-early toast with the current time, and one at 06:10
                    // opens the dialog.
                    if (timeTr.isBefore(timeNow) || PodrabPoz) {

                        String title = "Уход с линии";
                        String message = "Вы действительно хотите уйти с линии?";
                        String button1String = "Да";
                        String button2String = "Нет";

                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle(title);  // заголовок
                        ad.setMessage(message); // сообщение
                        ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // PostAndWaitRespClass receives two bodies: a kod1 16 request, and
                                // a kod 17 request whose sixth field is the literal #KeyR, passed
                                // on unchanged.
                                new PostAndWaitRespClass(MainActivity.this, getString(R.string.mysiteurl),
                                        "pass=" + _pass + "&pass1=111&kod1=16:" + poz + ":" + poz_pass + ":0:0:0:0:0:0:0&smb=Отправить",
                                        "pass=" + _pass + "&pass1=111&kod=17:" + poz + ":" + poz_pass + ":0:0:#KeyR:0:0:0:0&smb=Отправить");
                            }
                        });
                        ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                            }
                        });
                        ad.setCancelable(true);
                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                            }
                        });
                        ad.show();
                    } else {
                        Toast.makeText(MainActivity.this, "Запрос не отправлен. Слишком рано уходить. Всего " + timeNow.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
              });

        Button btDoska = (Button) findViewById(R.id.btDoska);
        btDoska.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same browser launch as the message button, for another page.
                    Intent myIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse("http://cab-service.example/?page_id=2686"));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Runs on every return to the screen: permission check, login reload from preferences, the kod
     * 9 request, then a fresh message poll.
     */
    @Override
    protected void onResume() {
        super.onResume();

        myBaseFunc.checkPermission(this);

        // The labels change only when the key is stored; otherwise the statics keep whatever they
        // already held.
        if (mSettings.contains(APP_PREFERENCES_POZ)) {

            // получаем данные

            poz = mSettings.getString(APP_PREFERENCES_POZ, "");
            poz_pass = mSettings.getString(APP_PREFERENCES_POZ_PASS, "");
            // An empty stored call sign changes only tvUser; tvReg keeps its current text.
            if (poz.equals("")){
                tvUser.setText("Вы зашли как гость");
            } else {
                tvUser.setText("Вы зашли как " + poz);
                tvReg.setText(getString(R.string.StrOut));
            }
        }

        String _pass1 = "111";
        String _pass = md5(this.getString(R.string.PassVod) + _pass1);
        // Sent even for a guest, whose body then has empty call sign and password fields; the
        // reply fills the version label and the four static values.
        baseFunc.getkod("1", "9", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "");
        new SendPostNewVers().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=" + _pass1 + "&kod=9:" + poz + ":" + poz_pass + ":0:0:0:0&smb=Отправить");

        // The timer is not stopped in onPause, so polling goes on while the screen is hidden,
        // until onDestroy or the next onResume replaces it.
        if (timerMess != null){
            timerMess.cancel();
            timerMess = null;
            mTimerTaskMess = null;
        }
        timerMess = new Timer();
        mTimerTaskMess = new MyTimerTaskMess();
        // First poll after 1 second, then every 10 seconds.
        timerMess.schedule(mTimerTaskMess, 1000, 10000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timerMess != null) timerMess.cancel();
    }

    /**
     * Writes the statics back on every pause, so a guest overwrites the stored pair with empty
     * strings.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Сохраняем введенные данные в настройках
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_POZ, poz);
        editor.putString(APP_PREFERENCES_POZ_PASS, poz_pass);
        editor.apply();
    }

    /**
     * Adds an item with id 1 whose intent opens SettingsActivity; because it is not
     * action_settings, onOptionsItemSelected passes it to super, and an item's attached intent is
     * started when that call returns false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add(0, 1, 0, "Preferences");
        mi.setIntent(new Intent(this, SettingsActivity.class));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true consumes the action_settings item, so nothing more happens for it.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** Takes the driver off line; with {@code exit} the process ends once the request is answered or has failed. */
    public void DestrAllSessions(final boolean exit){

        // The hash is sent as pass, but the kod1 0 fields carry only the call sign followed by
        // zeros, not the driver password.
        final String _pass = md5(getString(R.string.PassVod) + "111");

        baseFunc.getkod("2", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "");
        new SendPostGen() {
            @Override
            protected void onPostExecute(String result) {
                // This override does not call super.onPostExecute, so SendPostGen's own reply
                // handling is skipped for the session-end request.
                if (exit) android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=111&kod1=0:" + poz + ":0:0:0:0:0:0:0:0&smb=Отправить");
    }

    /**
     * Runs on the Timer's thread every tick and starts a new thread each time; only a signed-in
     * driver's kod 12 request is sent, and replies go to SendPostNewMess.
     */
    class MyTimerTaskMess extends TimerTask
    {
        @Override
        public void run() {

            new Thread(new Runnable() {
                public void run() {
                    String _pass1 = "111";
                    String _pass = md5(getString(R.string.PassVod) + _pass1);
                    if (!poz.equals("")) {
                        baseFunc.getkod("1", "12", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "");
                        new SendPostNewMess().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=" + _pass1 + "&kod=12:" + poz + ":" + poz_pass + "&smb=Отправить");
                    }
                }
            }).start();

        }
    }

    /**
     * Same shape as the message poll, but it sends kod 11 through SendPostNewNumber and shows a
     * toast when no driver is signed in.
     */
    class MyTimerTaskMA extends TimerTask
    {
        @Override
        public void run() {

            new Thread(new Runnable() {
                public void run() {
                    String _pass1 = "111";
                    String _pass = md5(getString(R.string.PassVod) + _pass1);
                    if (poz.equals("")) { // если не авторизовался
                        Toast.makeText(MainActivity.this, "Необходимо авторизоваться!", Toast.LENGTH_SHORT).show(); // выведем сообщение

                    } else {
                        baseFunc.getkod("1", "11", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "");
                        new SendPostNewNumber().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=" + _pass1 + "&kod=11:" + poz + ":" + poz_pass + "&smb=Отправить");

                    }
                }
            }).start();

        }
    }


    /** Отсылка POST запроса */
    public class SendPost extends AsyncTask<String, String, String> {
        /**
         * Stays null unless the server answers HTTP 200, so any other status reaches onPostExecute
         * as null, the same as a network failure.
         */
        String resultString = null;
        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try
            {
                // params[0] is the URL and params[1] is the already encoded form body.
                URL url = new URL(params[0]);
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", Integer.toString(params[1].getBytes().length));
                OutputStream os = connection.getOutputStream();
                byte[] data = params[1].getBytes("UTF-8");
                os.write(data);
                connection.connect();
                final int responseCode = connection.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    int bytesRead = 0;
                    // Reads the response in 8 KB chunks until read returns -1, then decodes the
                    // whole response as UTF-8.
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    data = baos.toByteArray();
                    resultString = new String(data, "UTF-8");
                }
                return resultString;
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                // Disconnect runs on success and after either caught exception.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                }
            }
        }

        // Когда результат посчитается, можем применить его к элементу View с UI (потоком)
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result, from an IO error or a non-200 status, only triggers
            // myBaseFunc.CountSchet.
            if (result == null) {
                // вызываем функцию их BaseFunc
                myBaseFunc.CountSchet();
                return;
            }

            String str = result;
            // The > 0 test needs the marker after at least one character. The +13 skips the
            // marker: in "x[start table]abc[end table]" it starts at 1, the text begins at 14 and
            // ends before 17, giving "abc".
            if (str.indexOf("[start table]") > 0) {
                String str1 = str.substring(str.indexOf("[start table]") + 13, str.indexOf("[end table]"));
                    tex1.setText("Успех!");
                    // The table text is passed to Orders as the orders extra.
                    Intent intent = new Intent(MainActivity.this, Orders.class);
                    intent.putExtra("orders", str1);
                    startActivity(intent);
            } else {
                tex1.setText("Неудача(((");
            }

        }
    }

    /** Отсылка POST запроса */
    public class SendPostNewMess extends SendPostGen {

        String resultString = null;

        // Когда результат посчитается, можем применить его к элементу View с UI (потоком)
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // super.onPostExecute has already run on the raw result; null then follows the same
            // CountSchet path as SendPost.
            if ( result == null ){
                // вызываем функцию в BaseFunc
                myBaseFunc.CountSchet();
                return;
            }

            String str = result;
            if (str.indexOf("[start table]") > 0) {
                String str1 = str.substring(str.indexOf("[start table]") + 13, str.indexOf("[end table]") );
                if (!str1.equals("")){
                    // Only the first row is used; its column 0 is the message key and column 4 the
                    // message text.
                    String[] num1 = str1.split("\\[rw\\]");

                    num1 = num1[0].split("\\[cl\\]");
                    // No MessageActivity is started while one is marked active, so a message
                    // arriving then waits for a later poll.
                    if (!MessageActivity.active) {

                        String MessPrin = mSettings.getString(APP_PREFERENCES_MessPrin, "");

                        // With MessPrin "#12#34", the search runs on "#12#34#": key 34 is found
                        // and skipped, while key 3 is not found and opens the screen.
                        if (!((MessPrin + "#").indexOf("#" + num1[0] + "#") >= 0)){ // whole keys only

                            Intent intent = new Intent(MainActivity.this, MessageActivity.class);

                            // The text and key travel as the NewMess and NewKeyR extras.
                            intent.putExtra("NewMess", num1[4]);
                            intent.putExtra("NewKeyR", num1[0]);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    /** Отсылка POST запроса */
    public class SendPostNewVers extends SendPostGen {

        String resultString = null;

        // Когда результат посчитается, можем применить его к элементу View с UI (потоком)
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null goes to CountSchet, leaving the version label and the four statics unchanged.
            if ( result == null ){
                // вызываем функцию в BaseFunc
                myBaseFunc.CountSchet();
                return;
            }

            String str = result;
            if (str.indexOf("[start table]") > 0) {
                String str1 = str.substring(str.indexOf("[start table]") + 13, str.indexOf("[end table]"));
                if (!str1.equals("")){
                    // The code expects at least five rows, each with at least three columns;
                    // column 2 of each row holds the value.
                    String[] vertab = str1.split("\\[rw\\]");

                    String version_app = vertab[0];
                    version_app = version_app.split("\\[cl\\]")[2];
                    TextView tvVers = (TextView) findViewById(R.id.tvVersion);
                    tvVers.setText("Текущая " + getString(R.string.version_app) + ". Доступна " + version_app);

                    // Any difference from the version_app resource, higher or lower, starts
                    // ProgressBack at once, without the confirmation the update button asks for.
                    if (!version_app.equals(getString(R.string.version_app))) {
                        ProgressBack PB = new ProgressBack(MainActivity.this);
                        PB.execute("");
                    }

                    String[] tel1 = vertab[1].split("\\[cl\\]");
                    String[] tel2 = vertab[2].split("\\[cl\\]");
                    String[] Vrem1 = vertab[3].split("\\[cl\\]");
                    String[] Vrem2 = vertab[4].split("\\[cl\\]");
                    tel1base = tel1[2];
                    tel2base = tel2[2];
                    // These two values are what the go-on-line and leave-line buttons compare with
                    // the current time.
                    VremVihNaLin = Vrem1[2];
                    VremZahodSLin = Vrem2[2];
                }
            }
        }
    }

    /** Отсылка POST запроса */
    public class SendPostNewNumber extends SendPostGen {

        String resultString = null;

        // Когда результат посчитается, можем применить его к элементу View с UI (потоком)
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null goes to CountSchet and leaves the repeat counter unchanged.
            if ( result == null ){
                // вызываем функцию их BaseFunc
                myBaseFunc.CountSchet();
                return;
            }

            String str = result;
            if (str.indexOf("[start table]") > 0) {
                String str1 = str.substring(str.indexOf("[start table]") + 13, str.indexOf("[end table]"));

                    if (!str1.equals("")){
                        String[] num1 = str1.split("\\[rw\\]");

                        num1 = num1[0].split("\\[cl\\]");
                        // Counts consecutive repeats: from 0, a reply of 5 stores 5 with count 0;
                        // each further 5 adds one, and the eleventh repeat makes the count 11,
                        // shows the server-problem toast and resets it to 0.
                        if (num1[2].equals(String.valueOf(mynumber_app))){
                            my_count_number_app++;
                            if (my_count_number_app > 10){
                                Toast.makeText(context, "Какие-то проблемы на сервере!", Toast.LENGTH_LONG).show(); // выведем сообщение
                                my_count_number_app = 0;
                            }
                        } else {
                            my_count_number_app = 0;
                            // Any new value replaces the stored one and restarts the count.
                            mynumber_app = Integer.valueOf(num1[2]);
                        }
                    }
             }
        }
    }

    /**
     * Shows the reply's table text in a toast; a null result goes to myBaseFunc.CountSchet as in
     * the other handlers.
     */
    public class SendPostGenTest extends SendPostGen {
        // Когда результат посчитается, можем применить его к элементу View с UI (потоком)
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ( result == null ){
                // вызываем функцию их BaseFunc
                myBaseFunc.CountSchet();
                return;
            }

            String str = result;
            if (str.indexOf("[start table]") > 0) {
                String str1 = str.substring(str.indexOf("[start table]") + 13, str.indexOf("[end table]"));
                Toast.makeText(context, str1, Toast.LENGTH_LONG).show(); // выведем сообщение
            }
        }
    }

}
