/*
 * A started-only Android service whose class also carries a static helper that hashes a string
 * with MD5 into lowercase hex digits.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Служба, которую запускает MainActivity; md5 строит пароль запросов так же, как MainActivity.md5 */
public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can be started but never bound.
        return null;
    }

    public static String md5(String ah) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(ah.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
        return "";
    }
}
