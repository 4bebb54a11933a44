/*
 * Shared helper bound to a Context: it counts failed requests and warns after a limit, finds a
 * device identifier, and builds colon-joined request codes from the login and password stored in
 * mysettings. It also checks runtime permissions and GPS, showing dialogs that can end the
 * process. The counter and PermAsked belong to each instance, so every activity that creates its
 * own instance counts and asks on its own. checkPermission casts the passed Context to Activity.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class MyBaseFunc {
    Context _context;
    /**
     * Schet counts CountSchet calls since the last warning; _MaxCount is how many may pass before
     * one is shown.
     */
    int Schet=0;
    int _MaxCount=0;
    private SharedPreferences mSettings;

    String poz=new String();
    String poz_pass=new String();

    private static final int PERMISSION_REQUEST_CODE = 200;
    boolean PermAsked = false; // true once this screen asked: a refusal with no rationale then leads to the settings dialog

    MyBaseFunc(Context context,int MaxCount) {
        _context=context;
        _MaxCount=MaxCount;

    }

    /**
     * Example: with limit 2 the third call shows the toast and resets to 0; with limit 0 every
     * call shows it.
     */
    public void CountSchet() {
        Schet++;
        if (Schet > _MaxCount) {
            Toast.makeText(_context, "Проверьте соединение с интернет.", Toast.LENGTH_LONG).show();
            Schet = 0;
        }
    }


    /**
     * Without READ_PHONE_STATE this returns null at once and skips the ANDROID_ID fallback. The
     * fallback is used only when the telephony service is missing or the device id is null or
     * empty.
     */
    public String getDeviceIMEI() {
        String deviceUniqueIdentifier = null;
        TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return deviceUniqueIdentifier;
            }
            deviceUniqueIdentifier = tm.getDeviceId();
        }
        if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length()) {
            deviceUniqueIdentifier = Settings.Secure.getString(_context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return deviceUniqueIdentifier;
    }


    /**
     * Rereads the stored login and password on each call; if Poz0 is missing, values from an
     * earlier call or empty strings remain. indkod 1 gives 8 fields, indkod 2 gives 14, any other
     * value an empty string. Example: MessageActivity's call with iden 12, key K and empty
     * secretkey gives 12:login:password:0:0:0:K:0:0:0:0:0:IMEI: with an empty last field, and a
     * null identifier appears as the text null.
     */
    public String getkod(String indkod, String iden, String dat1, String dat2, String idzakmt, String lat, String lon,
                          String tcoor, String namezak, String summzak, String otnH, String otnM, String Ntoch, String secretkey) {
        mSettings = _context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        if (mSettings.contains("Poz0")) {
            poz = mSettings.getString("Poz0", "");
            poz_pass = mSettings.getString("Poz0_pass", "");
        }
        String kod = "";
        String IMEI = getDeviceIMEI();

        if (indkod.equals("1")) {
            kod = iden + ":" + poz + ":" + poz_pass + ":" + dat1 + ":" + dat2 + ":" + idzakmt +
                    ":" + IMEI+":"+secretkey;
        }
        if (indkod.equals("2")) {
            kod = iden + ":" + poz + ":" + poz_pass + ":" + lat + ":" + lon + ":" + tcoor +
                    ":" + idzakmt + ":" + namezak + ":" + summzak + ":" + otnH + ":" + otnM + ":" + Ntoch + ":" + IMEI+":"+secretkey;
        }

        return kod;
    }


    /**
     * my_activity must be an Activity, since it is cast for the rationale checks and the request.
     * When all three permissions are granted, only GPS is checked. Otherwise a first ask, or a
     * rationale for any one of them, requests all three again with code 200. Failing both, a
     * dialog lists each missing permission and offers only exit.
     */
    public void checkPermission(Context my_activity) {

        int result = ContextCompat.checkSelfPermission(_context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int result1 = ContextCompat.checkSelfPermission(_context.getApplicationContext(), Manifest.permission.CALL_PHONE);
        int result2 = ContextCompat.checkSelfPermission(_context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED) {
            //проверим вклюючен ли GPS
            final LocationManager manager = (LocationManager) my_activity.getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showGPSDisabledAlertToUser(my_activity);
            }
        } else if (!PermAsked || (ActivityCompat.shouldShowRequestPermissionRationale((Activity) my_activity, Manifest.permission.ACCESS_FINE_LOCATION)) ||
                (ActivityCompat.shouldShowRequestPermissionRationale((Activity) my_activity, Manifest.permission.CALL_PHONE )) ||
                (ActivityCompat.shouldShowRequestPermissionRationale((Activity) my_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
                ) {
            // Set before the request, so a later call after a refusal with no rationale reaches
            // the settings dialog.
            PermAsked = true;
            ActivityCompat.requestPermissions((Activity) my_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);

        } else {
            String str_mes = "Зайдите в настройки и включите разрешения для приложения:";
            // Example: with location granted but phone and storage denied, two lines are added,
            // one for phone and one for storage.
            if (result != PackageManager.PERMISSION_GRANTED) {
                str_mes = str_mes + "\nМестоположение";
            }
            if (result1 != PackageManager.PERMISSION_GRANTED) {
                str_mes = str_mes + "\nТелефон";
            }
            if (result2 != PackageManager.PERMISSION_GRANTED) {
                str_mes = str_mes + "\nПамять";
            }
        // Not cancelable, so the only way out is the button, which ends the whole process.
        new AlertDialog.Builder(my_activity).setCancelable(false).setMessage(str_mes).setNegativeButton("завершение работы", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
                System.exit(0);
            }}).create().show();

        }
        }


    /**
     * The dialog can't be cancelled: the positive button opens the system location settings, and
     * the negative one ends the process.
     */
    public void showGPSDisabledAlertToUser(Context my_activity){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(my_activity);
        alertDialogBuilder.setMessage("GPS отключен в вашем устройстве. Хотите включить?")
                .setCancelable(false)
                .setPositiveButton("Перейти на страницу настроек, чтобы включить GPS",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                my_activity.startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                        System.exit(0);
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }



}
