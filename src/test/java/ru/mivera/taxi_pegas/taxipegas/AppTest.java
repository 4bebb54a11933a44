package ru.mivera.taxi_pegas.taxipegas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import standin.DispatchStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The phone's part for every job test: the stand-in with fresh seed data, permissions, a GPS fix. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DispatchStandIn standIn;
    protected Application app;
    /** The longest single run of the main thread in waitFor: how long the screen did not answer. */
    protected long longestIdle;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void phone() throws Exception {
        standIn = DispatchStandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(56.48);
        fix.setLongitude(84.95);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Each test starts a new process of the app: its static fields as a new process has them.
        MainActivity.poz = "";
        MainActivity.poz_pass = "";
        MainActivity.tel1base = "";
        MainActivity.tel2base = "";
        MainActivity.VremVihNaLin = "";
        MainActivity.VremZahodSLin = "";
        MyZakazActivity.active = false;
        MessageActivity.active = false;
        CloseZakActiv.active = false;
        DopVremjaActivity.active = false;
        Field paths = FileProvider.class.getDeclaredField("sCache"); // kept from the last test's data folder
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** The process ends with the test: its screens go, and their timers and sounds with them. */
    @After
    public void processEnds() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) screen.destroy();
        }
    }

    /** Starts {@code screen} with {@code intent} as the phone does; it is destroyed when the test ends. */
    protected <T extends Activity> ActivityController<T> screen(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller.setup();
    }

    /** What a finished login leaves in the app's settings (the seed's message already confirmed). */
    protected void loggedIn(String login, String pass) {
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("Poz0", login).putString("Poz0_pass", pass).putString("MessPrin", "#501").commit();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity as the phone's launcher does. */
    protected MainActivity launch() {
        return launchController().get();
    }

    protected ActivityController<MainActivity> launchController() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return screen(MainActivity.class, intent);
    }

    /** Logs in (as a finished login leaves it), starts the app and presses {@code button}. */
    protected <T extends Activity> T open(String login, String pass, int button, Class<T> screen) {
        loggedIn(login, pass);
        MainActivity main = launch();
        click(main, button);
        return next(main, screen);
    }

    /** Opens the screen that {@code from} started, with the intent it started it with. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        return nextController(from, screen).get();
    }

    protected <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return screen(screen, intent);
    }

    /** A cancelled timer takes no task: {@code timer} polls no more. */
    protected void assertCancelled(String what, Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            fail(what + " still runs");
        } catch (IllegalStateException cancelled) {
            // "Timer already cancelled."
        }
    }

    /** Runs the main thread until {@code done} holds, as replies from the stand-in come in. */
    protected void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longestIdle = Math.max(longestIdle, System.currentTimeMillis() - start);
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected void waitForDialog(String message) {
        waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    protected void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses "Да" (or OK) on the dialog in front. */
    protected void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The device's part: an app on the phone that answers {@code action} (for URIs of {@code scheme}). */
    protected void install(String pkg, String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        ComponentName handler = new ComponentName(pkg, pkg + ".Handler");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    protected DispatchStandIn.Driver driver(String number) {
        return standIn.drivers.get(number);
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
