/*
 * Shows the details of one order passed in through Intent extras and lets the user accept or
 * decline it. Accepting checks a "#"-separated list of already accepted order keys kept in the
 * "mysettings" preferences, appends the current key, then calls BF.getkod and posts a coded
 * request to the site URL. Both buttons, like the toolbar's up arrow, close the screen.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ZakazPodrobActivity extends AppCompatActivity {

    Context context;
    MyBaseFunc BF;
    private SharedPreferences mSettings;
    /**
     * poz and poz_pass stay empty unless "Poz0" is stored; they are placed in the kod1 field of
     * the request.
     */
    String poz=new String();
    String poz_pass=new String();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zakaz_podrob);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;
        mSettings = getSharedPreferences("mysettings", MODE_PRIVATE);


        // Both values are read only when "Poz0" exists, so a missing key leaves the empty strings
        // from the field initializers.
        if (mSettings.contains("Poz0")) {
            poz=mSettings.getString("Poz0", "");
            poz_pass=mSettings.getString("Poz0_pass","");
        }

        BF =new MyBaseFunc(this,0);

        // Получаем извлекаемый интент и его extras
        Intent intent = getIntent();
        final String fNewZakOtk=intent.getStringExtra("NewZakOtk");
        final String fNewZakKud=intent.getStringExtra("NewZakKuda");
        final String fNewZakCena=intent.getStringExtra("NewZakCena");
        final String fNewZakPr=intent.getStringExtra("NewZakPr");
        final String fNewZakVr=intent.getStringExtra("NewZakVr");
        final String fNewZakPojas=intent.getStringExtra("NewZakPojas");
        final String fNewZakCharGr=intent.getStringExtra("NewZakCharGr");
        final String finalSpeczak=intent.getStringExtra("finalSpeczak");
        // fKeyMainTable identifies the order: it is both the entry matched in the accepted list
        // and the key sent in the request.
        final String fKeyMainTable=intent.getStringExtra("KeyMainTable");

        final TextView tvNewZakOtk2 = (TextView) findViewById(R.id.tvNewZakOtk2);
        final TextView tvNewZakKud2=(TextView) findViewById(R.id.tvNewZakKud2);
        final TextView tvNewZakCena2=(TextView) findViewById(R.id.tvNewZakCena2);
        final TextView tvNewZakPr2=(TextView) findViewById(R.id.tvNewZakPr2);
        final TextView tvNewZakVr2=(TextView) findViewById(R.id.tvNewZakVr2);
        final TextView tvNewZakPojas2=(TextView) findViewById(R.id.tvNewZakPojas2);
        final TextView tvNewZakCharGr2=(TextView) findViewById(R.id.tvNewZakCharGr2);


        tvNewZakOtk2.setText(fNewZakOtk);
        tvNewZakKud2.setText(fNewZakKud);
        tvNewZakCena2.setText(fNewZakCena);
        tvNewZakPr2.setText(fNewZakPr);
        tvNewZakVr2.setText(fNewZakVr);
        tvNewZakPojas2.setText(fNewZakPojas);
        tvNewZakCharGr2.setText(fNewZakCharGr);

        final Button butPrin = (Button) findViewById(R.id.butPrin);
        butPrin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String strVzjal="";
                Boolean mybool1=false;
                if (mSettings.contains(Orders.APP_PREFERENCES_VzjalZak)) {
                    strVzjal = mSettings.getString(Orders.APP_PREFERENCES_VzjalZak, "");
                    // The stored value starts with "#", so "#12#40".split("\\#") yields ["", "12",
                    // "40"]; a key of "40" then sets mybool1.
                    String[] strVzjalArr = strVzjal.split("\\#");

                    for (int k=0;k<strVzjalArr.length;k++) {
                        if (strVzjalArr[k].equals(fKeyMainTable)){
                            // This keeps the leading empty element from counting as a match when
                            // fKeyMainTable is itself "".
                            if (!strVzjalArr[k].equals("")) {
                                mybool1=true;
                            }
                        }
                    }
                }
                // A repeated accept only shows a toast and closes the screen, so nothing is sent
                // twice for the same key.
                if (mybool1) {
                    Toast.makeText(context, "Вы уже нажимали!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The key is saved before the request is sent; with no stored value the result is
                // "#40", which keeps the leading "#" that the split above relies on.
                strVzjal=strVzjal+"#"+fKeyMainTable;
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString(Orders.APP_PREFERENCES_VzjalZak, strVzjal);
                editor.apply();
                Toast.makeText(context, "Ваше согласие отправлено диспетчеру", Toast.LENGTH_LONG).show();

                String _pass1 = "111";
                // _pass is the MyService.md5 result for the PassVod resource string followed by
                // _pass1; both values go into the body.
                String _pass = MyService.md5(getString(R.string.PassVod)+_pass1);

                BF.getkod("2", "2", "0", "0", fKeyMainTable, "0", "0", "0", finalSpeczak, "0", "0", "0", "0", "");
                // kod1 is colon-separated. With poz "7", poz_pass "ab", key "40" and finalSpeczak
                // "1", it reads "2:7:ab:0:0:0:40:1".
                new SendPostGen().execute(getString(R.string.mysiteurl), "pass="+_pass+"&pass1="+_pass1+"&kod1=2:"+poz+":"+poz_pass+":0:0:0:"+fKeyMainTable+":"+finalSpeczak+"&smb=Отправить");

                // The screen closes right after the request is started, without waiting for its
                // result.
                finish();
            }
        });

        final Button butOtkl = (Button) findViewById(R.id.butOtkl);
        butOtkl.setOnClickListener(new View.OnClickListener() {
            // Declining writes nothing to preferences, so the same order can still be accepted
            // later.
            public void onClick(View v) {
                Toast.makeText(context, "Отмена", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and only closes the
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
