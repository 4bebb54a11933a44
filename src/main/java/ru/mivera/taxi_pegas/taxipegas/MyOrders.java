/*
 * Shows the driver's current order and moves it through arrival, closing and refusal. It does this
 * by posting colon-separated kod or kod1 requests to the site URL and parsing the table-shaped
 * replies. onCreate loads the stored login, requests the order once through SendPostMyOrders, and
 * wires buttons whose enabled state follows an "on site" flag kept in the mysettings preferences.
 * Three java.util.Timer polls each pair a TimerTask with a SendPostGen subclass and a counter, and
 * repeat every second until a usable reply arrives, the counter passes 20 or onStop cancels them.
 * Replies hold rows split by [rw] and columns split by [cl], between [start table] and [end table]
 * markers.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class MyOrders extends AppCompatActivity {
    /**
     * Preferences file "mysettings". It holds the login pair and the on-site flag that onCreate,
     * onResume, the Да choice and SendPostMyOrders read or rewrite.
     */
    SharedPreferences mSettings;
    /**
     * getkod is called on this before each request. Its first argument is "1" where the request
     * uses kod= and "2" where it uses kod1=. onActivityResult rebuilds it.
     */
    MyBaseFunc baseFunc;
    Context context;
    /**
     * Created last in onCreate with 20. Every reply handler calls CountSchet on it when the result
     * is null.
     */
    MyBaseFunc myBaseFunc;
    AlertDialog.Builder alertBuilder;
    /**
     * Login values from the "Poz0" and "Poz0_pass" keys. They form the second and third
     * colon-separated fields of every request, and an empty poz means no stored login.
     */
    String poz = new String();
    String poz_pass = new String();
    String Contacts_Phone;
    /**
     * Empty-reply counter for the sum poll on timer. It is reset to 0 on each butCloseIzm press.
     */
    int Schetchik;
    /**
     * Empty-reply counter for the close poll on timerCloseSum. It is reset when the closing dialog
     * is confirmed.
     */
    int SchetchikCloseSum;
    /**
     * Counter for the order re-read on timerTimeNach. It rises on empty tables and on rows whose
     * column 3 is not yet filled.
     */
    int SchetchikNach;
    TextView tvKeyr;
    String fKeyR;
    /**
     * Each timer is nulled after cancel so other code can test for a live poll. A cancelled
     * java.util.Timer cannot be scheduled again, so every start creates a new one.
     */
    Timer timer;
    MyOrdTimerTask mTimerTask;
    Timer timerCloseSum;
    MySumCloseTimerTask mTimerTaskCloseSum;
    Timer timerTimeNach;
    MyTimeNachTimerTask mTimerTaskNach;
    /**
     * Column 33 of the first order row, stored by SendPostMyOrders. "0" sends the closing step to
     * DopVremjaActivity, and it stays "" until that reply is parsed.
     */
    String CheckTime="";
    /**
     * A decimal string in [0,1) from SecureRandom.nextDouble, renewed on each butCloseIzm press.
     * It is sent with the kod1=6 request and with every kod=6 poll that follows.
     */
    String secretkey="";
    /**
     * Shown by butCloseIzm. SendPostMyOrdersSum dismisses it when a sum arrives or the poll gives
     * up.
     */
    ProgressDialog PD;

    /**
     * URL-encodes one form value as UTF-8. String.valueOf turns null into the text "null", which
     * is then sent as that word. Every Java platform must support UTF-8, so the empty fallback is
     * not expected to run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Builds a readable vehicle description from the type-code letters. Each known letter adds "-"
     * and its label in order of appearance. Unknown letters are skipped, and an empty code gives
     * "". The Cyrillic 'Д'/'Б' and the Latin 'D'/'B' are different characters with different
     * labels.
     */
    public String getNameMash(String tipmash)
    {
         // A null tipmash throws NullPointerException at length().
         String tipmstr="";
         for(int j=0;j<tipmash.length();j++) {
                 // This test lists the same 15 letters as the ifs below, so any other character
                 // adds nothing. For example, "Тq!G" gives "-3тонник-Грузчик".
                 if ('Т' == tipmash.charAt(j) ||
                     'Д' == tipmash.charAt(j) || '5' == tipmash.charAt(j)
                         || 'Ф' == tipmash.charAt(j) || 'И' == tipmash.charAt(j)
                         || 'О' == tipmash.charAt(j) || '3' == tipmash.charAt(j)
                         || 'B' == tipmash.charAt(j) || 'P' == tipmash.charAt(j)
                         || '4' == tipmash.charAt(j) || 'D' == tipmash.charAt(j)
                         || 'V' == tipmash.charAt(j)
                         || 'F' == tipmash.charAt(j)
                         || 'G' == tipmash.charAt(j)
                         || 'Б' == tipmash.charAt(j)
                         ) {
                     if ('Т' == tipmash.charAt(j)) { tipmstr +="-3тонник"; }
                     if ('Д' == tipmash.charAt(j)) { tipmstr +="-Длинномер"; }
                     if ('5' == tipmash.charAt(j)) { tipmstr +="-5тонник"; }
                     if ('Ф' == tipmash.charAt(j)) { tipmstr +="-Фермер"; }
                     if ('И' == tipmash.charAt(j)) { tipmstr +="-Будка"; }
                     if ('О' == tipmash.charAt(j)) { tipmstr +="-Открытая"; }
                     if ('3' == tipmash.charAt(j)) { tipmstr +="-Открытый трехтонник"; }
                     if ('B' == tipmash.charAt(j)) { tipmstr +="-Длинная будка"; }
                     if ('P' == tipmash.charAt(j)) { tipmstr +="-Стандарт+"; }
                     if ('4' == tipmash.charAt(j)) { tipmstr +="-3тонник+"; }
                     if ('D' == tipmash.charAt(j)) { tipmstr +="-Открытая длинная"; }
                     if ('V' == tipmash.charAt(j)) { tipmstr +="-Манипулятор"; }
                     if ('F' == tipmash.charAt(j)) { tipmstr +="-Длинномер+"; }
                     if ('G' == tipmash.charAt(j)) { tipmstr +="-Грузчик"; }
                     if ('Б' == tipmash.charAt(j)) { tipmstr +="-Безнальщик"; }
                 }
         }
         return tipmstr;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here stops all three polls once the screen is hidden. onResume does not
        // restart them, so a stopped poll starts again only when its button or dialog is used
        // again.
        if (timer!=null)
            timer.cancel();
        timer = null;
        if (timerCloseSum!=null)
            timerCloseSum.cancel();
        timerCloseSum = null;
        if (timerTimeNach!=null)
            timerTimeNach.cancel();
        timerTimeNach = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every return to the screen. The flag is the string "true" or "false", and a
        // missing key counts as "false". The Да choice writes "true" but does not enable these
        // three buttons itself, so they become usable here or when a reply handler sets them.
        String strNaMeste="false";
        if (mSettings.contains(Orders.APP_PREFERENCES_NaMeste)) {
            strNaMeste= mSettings.getString(Orders.APP_PREFERENCES_NaMeste, "false");
        }
        Button btnCloseIzm;
        btnCloseIzm = (Button)  findViewById(R.id.butCloseIzm);
        if (strNaMeste.equals("false")) btnCloseIzm.setEnabled(false);
            else btnCloseIzm.setEnabled(true);
        Button btnClose;
        btnClose = (Button)  findViewById(R.id.butClose);
        if (strNaMeste.equals("false")) btnClose.setEnabled(false);
        else btnClose.setEnabled(true);
        Button btnSumma;
        btnSumma = (Button)  findViewById(R.id.butSumma);
        if (strNaMeste.equals("false")) btnSumma.setEnabled(false);
        else btnSumma.setEnabled(true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tvKeyr= (TextView) findViewById(R.id.tvKeyRMainTable);

        setSupportActionBar(toolbar);

        context=this;
        // Loaded before the login check because the flag read below also comes from this file.
        mSettings = getSharedPreferences("mysettings", MODE_PRIVATE);
        if (mSettings.contains("Poz0")) {
            poz=mSettings.getString("Poz0", "");
            poz_pass=mSettings.getString("Poz0_pass", "");
        }
        baseFunc =new MyBaseFunc(context, 0);
        // The same derived value is computed again in each request path and sent together with
        // pass1=111.
        final String _pass = MyService.md5(getString(R.string.PassVod) + "111");
        // finish() does not return from onCreate, so the code below still runs and wires the
        // buttons of a screen that is closing.
        if (poz.equals("")) {
            Toast.makeText(MyOrders.this, "Необходимо авторизоваться!" , Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {   baseFunc.getkod("1","4","0","0","0","0","0","0","0","0","0","0","0","");
            new SendPostMyOrders().execute(getString(R.string.mysiteurl),
                    "pass="+ _pass+"&pass1=111&kod=4:" + poz + ":"+poz_pass+"&smb=Отправить");
         }
        fKeyR=tvKeyr.getText().toString();
        String strNaMeste="false";
        if (mSettings.contains(Orders.APP_PREFERENCES_NaMeste)) {
            strNaMeste= mSettings.getString(Orders.APP_PREFERENCES_NaMeste, "false");
        }

        Button btnNaMeste;
        btnNaMeste = (Button)  findViewById(R.id.butNaMeste);
        // butNaMeste is the inverse of the closing buttons: it is usable only while the flag is
        // "false".
        if (strNaMeste.equals("false")) btnNaMeste.setEnabled(true);
            else btnNaMeste.setEnabled(false);

        btnNaMeste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title="Я на месте";
                String message="Вы действительно уже на месте?";
                String button1String="Да";
                String button2String="Нет";

                alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);

                alertBuilder.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The kod1=4 request puts the order key in the seventh colon-separated
                        // field, as in 4:poz:pass:0:0:0:key.
                        baseFunc.getkod("2","4","0","0",tvKeyr.getText().toString(),"0","0","0","0","0","0","0","0","");
                        new SendPostGen().execute(getString(R.string.mysiteurl),
                                "pass="+ _pass+"&pass1=111&kod1=4:"+poz+":"+poz_pass+":0:0:0:"+tvKeyr.getText().toString()+"&smb=Отправить");
                        Toast.makeText(MyOrders.this, "Отправлено диспетчеру, что Вы на месте!" , Toast.LENGTH_SHORT).show();
                        // Starts the once-a-second re-read of the order through
                        // MyTimeNachTimerTask. That poll fills in the order details once the
                        // server reports column 3.
                        SchetchikNach=0;
                        timerTimeNach = new Timer();
                        mTimerTaskNach = new MyTimeNachTimerTask();
                        timerTimeNach.schedule(mTimerTaskNach, 1000, 1000);
                        // The flag is stored before the buttons change, so onResume keeps them in
                        // this state if the screen is left and reopened.
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putString(Orders.APP_PREFERENCES_NaMeste, "true");
                        editor.apply();
                        Button btnNaMeste;
                        btnNaMeste = (Button)  findViewById(R.id.butNaMeste);
                        btnNaMeste.setEnabled(false);
                        //телефон
                        Button btCall;
                        TextView txtVNumber;
                        btCall = (Button)  findViewById(R.id.butCall);
                        txtVNumber = (TextView) findViewById(R.id.textVNumber);
                        // The phone button and number become usable only after arrival, matching
                        // their state when onCreate reads a "true" flag.
                        btCall.setEnabled(true);
                        txtVNumber.setVisibility(View.VISIBLE) ;
                        String strNaMeste_KMNazh="";
                        if (mSettings.contains(Orders.APP_PREFERENCES_NaMeste_KMNazh)) {
                            strNaMeste_KMNazh=mSettings.getString(Orders.APP_PREFERENCES_NaMeste_KMNazh, "");
                        }
                        // Appends the order key to a '#'-separated list. For example, "" becomes
                        // "#123", and a later order makes it "#123#456".
                        strNaMeste_KMNazh=strNaMeste_KMNazh+"#"+tvKeyr.getText().toString();
                        editor.putString(Orders.APP_PREFERENCES_NaMeste_KMNazh, strNaMeste_KMNazh);
                        editor.apply();

                    }
                });

                alertBuilder.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
        });

        Button btnCloseIzm;
        btnCloseIzm = (Button)  findViewById(R.id.butCloseIzm);
        if (strNaMeste.equals("false")) btnCloseIzm.setEnabled(false);
            else btnCloseIzm.setEnabled(true);
        btnCloseIzm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The wait dialog can be dismissed, but the poll started below keeps running until
                // it gets a sum, gives up or onStop runs.
                PD = ProgressDialog.show( context, null, "Please Wait ...", true );
                PD.setCancelable(true);
                secretkey=String.valueOf(new SecureRandom().nextDouble());
                baseFunc.getkod("2","6","0","0",tvKeyr.getText().toString(),"0","0","0","0","0","0","0","0","");
                // kod1=6 layout: code, poz, poz_pass, three zeros, order key, six zeros, then
                // secretkey as the fourteenth field.
                new SendPostGen().execute(getString(R.string.mysiteurl),
                            "pass="+ _pass+"&pass1=111&kod1=6:"+poz+":"+poz_pass+":0:0:0:"+tvKeyr.getText().toString()+":0:0:0:0:0:0:"+secretkey+"&smb=Отправить");
                Toast.makeText(MyOrders.this, "Запрос на сумму отправлен!" , Toast.LENGTH_SHORT).show();
                    // Resetting the counter gives each press its own 20-reply allowance.
                    Schetchik=0;
                    // Pressing the button again replaces the earlier poll.
                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    mTimerTask = new MyOrdTimerTask();
                    timer.schedule(mTimerTask, 1000, 1000);

            }
        });

        Button btnClose;
        btnClose = (Button)  findViewById(R.id.butClose);
        if (strNaMeste.equals("false")) btnClose.setEnabled(false);
        else btnClose.setEnabled(true);
        btnClose.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 context=MyOrders.this;
                 String title="Закрытие заказа";
                 String message="Вы действительно закрываете заказ?";
                 String button1String="Да";
                 String button2String="Нет";
                 alertBuilder = new AlertDialog.Builder(context);
                 alertBuilder.setTitle(title);
                 alertBuilder.setMessage(message);
                 alertBuilder.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         baseFunc.getkod("2","5","0","0",tvKeyr.getText().toString(),"0","0","0","0","0","0","0","0","");
                         // kod1=5 has the same layout as kod1=4, with the key in the seventh
                         // field. The order is counted as closed only when MySumCloseTimerTask
                         // receives a positive sum.
                         new SendPostGen().execute(getString(R.string.mysiteurl),
                                    "pass="+ _pass+"&pass1=111&kod1=5:"+poz+":"+poz_pass+":0:0:0:"+tvKeyr.getText().toString()+"&smb=Отправить");
                         Toast.makeText(MyOrders.this, "Отправлено диспетчеру, что Вы закрываетесь!" , Toast.LENGTH_SHORT).show();
                         // Each confirmation starts a fresh 20-reply allowance for the close poll.
                         SchetchikCloseSum=0;
                         if (timerCloseSum != null) timerCloseSum.cancel(); // a second "Да" replaces the earlier poll
                         timerCloseSum = new Timer();
                         mTimerTaskCloseSum = new MySumCloseTimerTask();
                         timerCloseSum.schedule(mTimerTaskCloseSum, 1000, 1000);
                     }
                 });
                 alertBuilder.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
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
        });

        Button btnSumma;
        btnSumma = (Button) findViewById(R.id.butSumma);
        if (strNaMeste.equals("false")) btnSumma.setEnabled(false);
        else btnSumma.setEnabled(true);
        btnSumma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        Button buttMap;
        buttMap = (Button)  findViewById(R.id.butMap);
        buttMap.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               TextView textOtk2;
               textOtk2 = (TextView)  findViewById(R.id.textOtk2);
               // Spaces become '+' for the navigation query, and the city and country are
               // appended, so a bare street address is searched within Mivera.
               String s = textOtk2.getText().toString().replace(" ", "+");
               Uri gmmIntentUri = Uri .parse("google.navigation:q=" + s + ",+Томск+Россия");
               Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, gmmIntentUri);
               // Restricting the intent to the maps package makes resolveActivity return null when
               // that app is absent. The toast is then shown instead of startActivity throwing
               // ActivityNotFoundException.
               mapIntent.setPackage("com.google.android.apps.maps");
               if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent); } else {Toast.makeText(MyOrders.this,
                    "Установите Google Maps.", Toast.LENGTH_SHORT).show();
               }
             }
        });

        Button butCall;
        TextView textVNumber;
        butCall = (Button)  findViewById(R.id.butCall);
        textVNumber = (TextView) findViewById(R.id.textVNumber);
        // The number and call button follow the same flag as the closing buttons, so the client's
        // phone is hidden until arrival.
        if (strNaMeste.equals("false")) {
            butCall.setEnabled(false);
            textVNumber.setVisibility(View.INVISIBLE);
        }
        else {
            butCall.setEnabled(true);
            textVNumber.setVisibility(View.VISIBLE);
        }

        butCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  // Contacts_Phone is set only when an order reply has been parsed. Before that it
                  // is null: no phone yet.
                  Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Contacts_Phone));
                  myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  if (Contacts_Phone == null || Contacts_Phone.equals("-")){
                      Toast.makeText(MyOrders.this, "Телефона клиента нет." , Toast.LENGTH_SHORT).show();
                  }
                  else {
                      // CALL_PHONE is a runtime permission. This screen only checks it and does
                      // not request it.
                      if (ActivityCompat.checkSelfPermission(MyOrders.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                          Toast.makeText(MyOrders.this, "Дайте разрешение на звонки." , Toast.LENGTH_SHORT).show();
                          return;
                      }
                      startActivity(myIntent);
                  }
            }
        });

        Button butCancel;
        butCancel = (Button)  findViewById(R.id.butCancel);
        butCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On the first call showDialog builds the refusal dialog through onCreateDialog
                // and then reuses it. This toast appears when the dialog opens; the refusal
                // request itself is sent only by the dialog's OK button.
                showDialog(Orders.ID_DialOtkPoz);
                Toast.makeText(MyOrders.this, "Отправлен запрос на отказ от заказа!" , Toast.LENGTH_SHORT).show();
            }
        });

        Button butFotoAct;
        butFotoAct=(Button) findViewById(R.id.butFotoAct);
        butFotoAct.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MyOrders.this, FotoActivity.class);
                // The key is read from the view at the moment of the press. Before the order reply
                // arrives it is whatever text the layout sets.
                intent.putExtra("KeyMainTable", tvKeyr.getText().toString());
                startActivity(intent);
            }
        });
        Button butQR;
        butQR=(Button) findViewById(R.id.butQR);
        butQR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
              try {
                  // This action is handled by an installed barcode scanner app. With no such app,
                  // startActivityForResult throws ActivityNotFoundException and the catch opens
                  // the scanner's store page. Request code 0 brings the result back to
                  // onActivityResult.
                  Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                  intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                  startActivityForResult(intent, 0);
              } catch (Exception e) {
                  Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                  Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                  startActivity(marketIntent);
              }
            }
        });
        // Created after the order request has already been started. The reply handlers use it only
        // for null results.
        myBaseFunc=new MyBaseFunc(context,20);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final String _pass = MyService.md5(getString(R.string.PassVod) + "111");
        // A one-element array lets the anonymous listeners update the chosen reason. 9 is sent if
        // nothing is picked.
        final int[] IDToch={9};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            // Managed dialogs are created once per id, so IDToch and these listeners persist
            // between showings. A choice made before Назад is still sent on a later OK.
            case Orders.ID_DialOtkPoz:
                builder.setTitle("Почему отказываетесь?")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // kod1=13 puts the order key in the seventh field and the
                                        // reason number in the fifteenth, as in
                                        // 13:poz:pass:0:0:0:key:0:0:0:0:0:0:0:9 when nothing was
                                        // tapped. finish() closes the screen without waiting for
                                        // the reply.
                                        baseFunc.getkod("2","8","0","0","0","0","0","0","0","0","0","0",String.valueOf(IDToch[0]),"");
                                        new SendPostGen().execute(getString(R.string.mysiteurl),
                                                 "pass="+ _pass+"&pass1=111&kod1=13:"+poz+":"+poz_pass+":0:0:0:"+tvKeyr.getText().toString()+":0:0:0:0:0:0:0:"+IDToch[0]+"&smb=Отправить");
                                        Toast.makeText(MyOrders.this, "Отправлен запрос на отказ от заказа!" , Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                })
                        .setNeutralButton("Назад", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setSingleChoiceItems(Orders.mChooseOtk, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                Toast.makeText(getApplicationContext(), "Вы выбрали: " + Orders.mChooseOtk[item], Toast.LENGTH_SHORT).show();
                                int ii=item;
                                // An index of -1 falls back to the first entry. Each index is
                                // mapped through mChooseOtkNum, so the number sent is not the list
                                // position.
                                if (item==-1) ii=0;
                                IDToch[0] =Orders.mChooseOtkNum[ii];
                            }
                        });
                return builder.create();


            default:
                return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen. The item still goes to super so other items keep their
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the scan started by butQR. The login, settings and baseFunc are
        // reloaded here in the same way as in onCreate before the request is built.
        if (requestCode == 0) {
            context=this;
            mSettings = getSharedPreferences("mysettings", MODE_PRIVATE);
            if (mSettings.contains("Poz0")) {
                poz=mSettings.getString("Poz0", "");
                poz_pass=mSettings.getString("Poz0_pass", "");
            }

            baseFunc =new MyBaseFunc(context, 0);
            final String _pass = MyService.md5(getString(R.string.PassVod) + "111");

            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                baseFunc.getkod("2","17","0","0",tvKeyr.getText().toString(),"0","0","0","0","0","0","0","0","");
                // kod1=17 places the scanned text, URL-encoded, in the sixteenth field after eight
                // zeros. poz, poz_pass and the key are joined in without encoding.
                new SendPostGen().execute(getString(R.string.mysiteurl),
                      "pass="+ _pass+"&pass1=111&kod1=17:"+poz+":"+poz_pass+":0:0:0:"+tvKeyr.getText().toString()+":0:0:0:0:0:0:0:0:"+encodeParam(contents)+"&smb=Отправить");
                Toast.makeText(this, "Отправлена диспетчеру информация о скидке!", Toast.LENGTH_SHORT).show();
            }

            if (resultCode == RESULT_CANCELED) {
                // Shown when the scanner returns without a result. Nothing is sent in that case.
                Toast.makeText(this, "Cancel", Toast.LENGTH_LONG).show();
            }
        }
    }


    public class SendPostCancel  extends SendPostGen{
        @Override
        protected void onPostExecute(String result) {
                super.onPostExecute(result);
            if (result==null) {
                myBaseFunc.CountSchet();
                return;
            }
        }
    }

    class  MyTimeNachTimerTask extends TimerTask {
        /**
         * Runs on the Timer's own thread each second and hands the request to a new Thread. It
         * sends the same kod=4 load as onCreate, but SendPostMyOrdersTimeNach handles the reply.
         */
        public void run() {
            (new Thread(new Runnable() {
                public void run() {
                    final String _pass = MyService.md5(getString(R.string.PassVod) + "111");
                    new SendPostMyOrdersTimeNach().execute(getString(R.string.mysiteurl),
                            "pass="+ _pass+"&pass1=111&kod=4:" + poz + ":"+poz_pass+"&smb=Отправить");
                }
            })).start();
        }
    }

    public class SendPostMyOrdersTimeNach  extends  SendPostGen{
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result only calls CountSchet and does not advance SchetchikNach, so failed
            // requests never end this poll.
            if (result==null) {
                myBaseFunc.CountSchet();
                return;
            }
            String str = result;
            // indexOf must be above 0, so a reply that starts with the marker is ignored like one
            // without it. 13 is the length of "[start table]", so j points just past it. A missing
            // "[end table]" makes k -1, and substring then throws.
            if (str.indexOf("[start table]")>0) {
                int j = str.indexOf("[start table]") + 13;
                int k = str.indexOf("[end table]");
                String str1 = str.substring(j, k);
                if (str1.equals(""))
                {  SchetchikNach++;
                    // The 21st empty table stops this poll without a message, unlike the two sum
                    // polls.
                    if  (SchetchikNach>20) {
                        if (timerTimeNach != null) {
                            timerTimeNach.cancel();
                            timerTimeNach = null;
                        }
                    }
                } else {
                    // Only the first row is used here. The column indexes below (3, 5..8, 11, 15,
                    // 16, 28, 34, 35) assume the server's row layout; a shorter row throws
                    // ArrayIndexOutOfBoundsException.
                    String arrStr[] = str1.split("\\[rw\\]");
                    String strR1 = arrStr[0];
                    arrStr = strR1.split("\\[cl\\]");
                    String zakot = arrStr[5] + "," + arrStr[6];
                    String zakkud = arrStr[7] + "," + arrStr[34];
                    Contacts_Phone = arrStr[8];
                    // A column 3 of "-", or either of the blank "  :  :  " forms, counts like an
                    // empty reply and keeps the poll going.
                    if (arrStr[3].equals("-") || arrStr[3].equals("  :  :  ") || arrStr[3].equals("0 :  :  ")) {
                        SchetchikNach++;
                        if  (SchetchikNach>20) {
                            if (timerTimeNach != null) {
                                timerTimeNach.cancel();
                                timerTimeNach = null;
                            }
                        }
                    }
                    else {
                         // Fills the same views as SendPostMyOrders except textVNumber. It leaves
                         // CheckTime and the stored flag unchanged.
                         if (!arrStr[16].equals("-"))
                             ((TextView) findViewById(R.id.textKudNasPunkt2)).setText(arrStr[16]);
                         ((TextView) findViewById(R.id.textOtk2)).setText(zakot);
                         ((TextView) findViewById(R.id.textKud2)).setText(zakkud);
                         ((TextView) findViewById(R.id.textVrem2)).setText(arrStr[3]);
                         ((TextView) findViewById(R.id.tvKeyRMainTable)).setText(arrStr[0]);
                         ((TextView) findViewById(R.id.textPojasn2)).setText(arrStr[15]);
                         ((TextView) findViewById(R.id.tvNewZakCharGr2)).setText(arrStr[35]);
                         ((TextView) findViewById(R.id.tvPredSumma2)).setText(arrStr[28]+" руб.");
                         ((TextView) findViewById(R.id.tvTipMash2)).setText(getNameMash(arrStr[11]));
                        // Enabling butCloseIzm here lets the sum be requested as soon as column 3
                        // is filled, without waiting for a resume.
                        if (!arrStr[3].equals("-") ) {
                            Button btnCloseIzm;
                            btnCloseIzm = (Button) findViewById(R.id.butCloseIzm);
                            btnCloseIzm.setEnabled(true);
                         }
                        // One filled row ends this poll.
                        if (timerTimeNach != null) {
                            timerTimeNach.cancel();
                            timerTimeNach = null;
                        }
                    }
                }

             }
        }

    }

    class MySumCloseTimerTask extends TimerTask {
        public void run() {
            (new Thread(new Runnable() {
                public void run() {
                    // The key is read from the view on every tick, so a key updated by another
                    // reply is used by the next poll. kod=10 puts it in the sixth field:
                    // 10:poz:pass:0:0:key.
                    final String _pass = MyService.md5(getString(R.string.PassVod) + "111");
                    TextView tvKeyr;
                    tvKeyr= (TextView) findViewById(R.id.tvKeyRMainTable);
                    baseFunc.getkod("1","10","0","0",tvKeyr.getText().toString(),"0","0","0","0","0","0","0","0","");
                    new SendPostMyOrdersCloseSum().execute(getString(R.string.mysiteurl),
                            "pass="+ _pass+"&pass1=111&kod=10:" + poz + ":"+poz_pass+":0:0:"+tvKeyr.getText().toString()+"&smb=Отправить");
                }
            })).start();
        }
    }

    public class SendPostMyOrdersCloseSum  extends SendPostGen{
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // As in the other handlers, a null result calls CountSchet and leaves
            // SchetchikCloseSum unchanged.
            if (result==null) {
                myBaseFunc.CountSchet();
                return;
            }
            String str = result;
            // Same table framing as in SendPostMyOrdersTimeNach: the marker must come after
            // position 0, and j skips its 13 characters.
            if (str.indexOf("[start table]")>0) {
                int j = str.indexOf("[start table]") + 13;
                int k = str.indexOf("[end table]");
                String str1 = str.substring(j, k);
                if (str1.equals(""))
                {  SchetchikCloseSum++;
                    // After the 21st empty table the poll stops and the driver is told to try
                    // closing again.
                    if  (SchetchikCloseSum>20) {
                        if (timerCloseSum != null) {
                            timerCloseSum.cancel();
                            timerCloseSum = null;
                        }
                        Toast.makeText(MyOrders.this, "Запрос на закрытие суммы не удался, попробуйте еще раз." , Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Unlike the order loaders, this handler reads the last row, and column 10
                    // holds the closing sum.
                    String arrStr[] = str1.split("\\[rw\\]");
                    int ii = arrStr.length;
                    String strR1 = arrStr[ii - 1];
                    arrStr = strR1.split("\\[cl\\]");
                      String Sum = arrStr[10];
                      // Double.valueOf throws NumberFormatException on text that is neither "-"
                      // nor a number. A sum of "-", 0 or less neither stops the timer nor counts
                      // toward the limit, so polling goes on until a positive sum arrives or
                      // onStop runs.
                      if (!Sum.equals("-")) {
                          if (Double.valueOf(Sum)>0) {
                              context = MyOrders.this;
                              alertBuilder = new AlertDialog.Builder(context);
                              alertBuilder.setTitle("Закрытие заказа");
                              alertBuilder.setMessage("Заказ закрыт на сумму " +Sum +" р.");
                              // Only Ок closes the screen. Dismissing the cancelable dialog with
                              // Back leaves it open.
                              alertBuilder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                      MyOrders.this.finish();
                                  }
                              });
                              alertBuilder.setCancelable(true);
                              alertBuilder.show();
                              // The timer is cancelled right after the dialog is shown, so later
                              // ticks send no more requests.
                              if (timerCloseSum != null) {
                                  timerCloseSum.cancel();
                                  timerCloseSum = null;
                              }
                          }
                     }

                }
            }

        }
    }


    class  MyOrdTimerTask extends TimerTask {
        public void run() {
            (new Thread(new Runnable() {
                public void run() {
                    final String _pass = MyService.md5(getString(R.string.PassVod) + "111");
                    TextView tvKeyr;
                    tvKeyr= (TextView) findViewById(R.id.tvKeyRMainTable);
                    // kod=6 poll layout: 6:poz:pass:0:0:key:0:secretkey, so the key is the sixth
                    // field and secretkey the eighth, taken from the latest butCloseIzm press.
                    baseFunc.getkod("1","6","0","0",tvKeyr.getText().toString(),"0","0","0","0","0","0","0","0","");
                    new SendPostMyOrdersSum().execute(getString(R.string.mysiteurl),
                            "pass="+ _pass+"&pass1=111&kod=6:" + poz + ":"+poz_pass+":0:0:"+tvKeyr.getText().toString()+":0:"+secretkey+"&smb=Отправить");
                }
            })).start();
        }
    }

    public class SendPostMyOrdersSum  extends SendPostGen{
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result calls CountSchet and leaves Schetchik unchanged, so the wait dialog
            // stays up until a table arrives.
            if (result==null) {
                myBaseFunc.CountSchet();
                return;
            }
            String str = result;
            if (str.indexOf("[start table]")>0) {
                int j = str.indexOf("[start table]") + 13;
                int k = str.indexOf("[end table]");
                String str1 = str.substring(j, k);
                if (str1.equals(""))
                {  Schetchik++;
                // After the 21st empty table the poll stops, the failure toast is shown and the
                // wait dialog closes.
                if  (Schetchik>20) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    Toast.makeText(MyOrders.this, "Запрос на сумму не удался, попробуйте еще раз." , Toast.LENGTH_SHORT).show();
                    PD.dismiss();
                }
                } else {
                    // The last row is used, and column 7 holds the sum that is passed on.
                    String arrStr[] = str1.split("\\[rw\\]");
                    int ii = arrStr.length;
                    String strR1 = arrStr[ii - 1];
                    arrStr = strR1.split("\\[cl\\]");
                    String Sum = arrStr[7];
                    ((TextView) findViewById(R.id.textSumma2)).setText(Sum);
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    PD.dismiss();
                    boolean toDopVremja = false;
                    Intent intent = new Intent(MyOrders.this, CloseZakActiv.class);
                    // CheckTime "0" from the order reply selects DopVremjaActivity. Any other
                    // value, including "" when the order reply has not been parsed, selects
                    // CloseZakActiv.
                    if (CheckTime.equals("0")) {
                        toDopVremja = true;
                        intent = new Intent(MyOrders.this, DopVremjaActivity.class);
                    }

                    String SummaMin = ((TextView) findViewById(R.id.textSumma2)).getText().toString();
                    intent.putExtra("SummaMin", SummaMin);
                    String KeyMainTable = ((TextView) findViewById(R.id.tvKeyRMainTable)).getText().toString();
                    intent.putExtra("KeyMainTable", KeyMainTable);
                    // Both time extras are always "0" from this screen.
                    intent.putExtra("Hour", "0");
                    intent.putExtra("Min", "0");

                   // The chosen target starts only when its static active flag is false. This
                   // screen finishes either way.
                   if (toDopVremja==false && !CloseZakActiv.active) startActivity(intent);
                   if (toDopVremja==true && !DopVremjaActivity.active) startActivity(intent);
                    MyOrders.this.finish();
                }
             }

        }

    }

    public class SendPostMyOrders  extends  SendPostGen{
        @Override
        protected void onPostExecute(String result) {
                super.onPostExecute(result);
            // A null result calls CountSchet and leaves the views as the layout set them.
            if (result==null) {
                 myBaseFunc.CountSchet();
                return;
            }
            String str = result;
            if (str.indexOf("[start table]")>0) {
                int j = str.indexOf("[start table]") + 13;
                int k = str.indexOf("[end table]");
                String str1 = str.substring(j, k);
                if (str1.equals(""))
                {
                    Toast.makeText(MyOrders.this, "Заказа на отработке нет." , Toast.LENGTH_LONG).show();
                    ((TextView) findViewById(R.id.textOtk2)).setText("");
                    ((TextView) findViewById(R.id.textKud2)).setText("");
                    ((TextView) findViewById(R.id.textVrem2)).setText("");
                    MyOrders.this.finish();
                }
                else
                {String arrStr[] = str1.split("\\[rw\\]");
                    // Only the first row is read.
                    String strR1=arrStr[0];
                    arrStr = strR1.split("\\[cl\\]");
                // Columns used: 0 key, 3 textVrem2, 5 and 6 joined for textOtk2, 7 and 34 joined
                // for textKud2, 8 phone, 11 type code, 15, 16, 28 with " руб.", 33 CheckTime, 35.
                String zakot=arrStr[5]+","+arrStr[6];
                String zakkud=arrStr[7];
                // Column 16 replaces textKudNasPunkt2 only when it is not "-". Otherwise the view
                // keeps its current text.
                if (!arrStr[16].equals("-"))
                    ((TextView) findViewById(R.id.textKudNasPunkt2)).setText(arrStr[16]);
                Contacts_Phone=arrStr[8];
                ((TextView) findViewById(R.id.textOtk2)).setText(zakot);
                ((TextView) findViewById(R.id.textKud2)).setText(zakkud+","+arrStr[34]);
                ((TextView) findViewById(R.id.textVrem2)).setText(arrStr[3]);
                ((TextView) findViewById(R.id.tvKeyRMainTable)).setText(arrStr[0]);
                ((TextView) findViewById(R.id.textPojasn2)).setText(arrStr[15]);
                ((TextView) findViewById(R.id.textVNumber)).setText(arrStr[8]);
                ((TextView) findViewById(R.id.tvNewZakCharGr2)).setText(arrStr[35]);
                ((TextView) findViewById(R.id.tvPredSumma2)).setText(arrStr[28]+" руб.");
                ((TextView) findViewById(R.id.tvTipMash2)).setText(getNameMash(arrStr[11]));
                CheckTime=arrStr[33];

                Button btNaMeste;
                Button btnCloseIzm;
                Button btnClose;
                btNaMeste = (Button) findViewById(R.id.butNaMeste);
                btnCloseIzm = (Button) findViewById(R.id.butCloseIzm);
                btnClose = (Button) findViewById(R.id.butClose);
                // Worked example: with column 3 set and column 11 "ТG" the flag becomes "true";
                // with "Тq" it becomes "false"; with "Тq!" it becomes "true" again. A column 3 of
                // "-" gives "false" unless a "!" is present. Either way the server's reply
                // overwrites what the Да choice stored.
                SharedPreferences.Editor editor = mSettings.edit();
                // A 'q' or 'Q' anywhere in the type code blocks the "on site" state.
                if (!arrStr[3].equals("-") && arrStr[11].indexOf("q")<0 && arrStr[11].indexOf("Q")<0) {
                   btNaMeste.setEnabled(false);
                    btnCloseIzm.setEnabled(true);
                    btnClose.setEnabled(true);
                    editor.putString(Orders.APP_PREFERENCES_NaMeste, "true");
                    editor.apply();

               }
                else {
                    btNaMeste.setEnabled(true);
                    btnCloseIzm.setEnabled(false);
                    btnClose.setEnabled(false);
                    editor.putString(Orders.APP_PREFERENCES_NaMeste, "false");
                    editor.apply();
               }
                // A "!" anywhere forces the "on site" state, overriding the branch above.
                if (!(arrStr[11].indexOf("!")<0)) {
                    btNaMeste.setEnabled(false);
                    btnCloseIzm.setEnabled(true);
                    btnClose.setEnabled(true);
                    editor.putString(Orders.APP_PREFERENCES_NaMeste, "true");
                    editor.apply();
                }
                }
            }
        }
    }

}
