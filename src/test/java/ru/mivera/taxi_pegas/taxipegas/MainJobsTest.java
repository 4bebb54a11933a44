package ru.mivera.taxi_pegas.taxipegas;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the main screen and what it opens. */
public class MainJobsTest extends AppTest {

    /**
     * The same preferences file that loggedIn writes, so assertions see what the app stored.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsVersionKeepsBasePhonesAndStartsService() {
        MainActivity main = launch();
        // The service start is recorded during launch, before any reply comes in.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        // The static fields below are filled from the kod=9 reply, so the wait for the version
        // text must come first. phone() reset them, so they hold only this run's values.
        waitFor("version", () -> text(main, R.id.tvVersion).equals("Текущая 1.0. Доступна 1.0"));
        assertEquals("+73822000001", MainActivity.tel1base);
        assertEquals("+73822000002", MainActivity.tel2base);
        assertEquals("23:59:59.999", MainActivity.VremVihNaLin);
        assertEquals("00:00", MainActivity.VremZahodSLin);
        // Nothing was stored under Poz0, so the screen names a guest.
        assertEquals("Вы зашли как гость", text(main, R.id.tvUser));
    }

    @Test
    public void missingPermissionsAreAskedThenListed() {
        // Only these two are refused; every other manifest permission stays granted from phone().
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> start = launchController();
        // Index 1 of the activity's request is the CALL_PHONE entry, which is the order in which
        // the activity lists its permissions.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(start.get()).getLastRequestedPermission().requestedPermissions[1]);
        // While the request is still open, no dialog may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start.pause().resume(); // back from the request, refused for good: no rationale to show
        // There is one line per refused group, in the same order as the request above.
        assertEquals("Зайдите в настройки и включите разрешения для приложения:\nТелефон\nПамять",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the login page is https: the JDK's own TLS talks to the stand-in
    public void logInRecordsTheDeviceFirstThenLogsIn() {
        // Launched without stored credentials, so btn2 opens the login form instead of asking to
        // log out.
        MainActivity main = launch();
        click(main, R.id.btn2);
        // Peeked, not taken, so next() can still consume the started intent while its request
        // stays available for receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        LoginForm login = next(main, LoginForm.class);
        ((EditText) login.findViewById(R.id.editTLog)).setText("Poz12");
        ((EditText) login.findViewById(R.id.editTpwd)).setText("pw12");
        click(login, R.id.butOK);
        waitForToast("IMEI успешно записан. Пройдите авторизацию.");
        assertEquals("", text(login, R.id.editTLog));
        assertEquals("356938035643809", driver("12").imei);

        ((EditText) login.findViewById(R.id.editTLog)).setText("Poz12");
        ((EditText) login.findViewById(R.id.editTpwd)).setText("pw12");
        // The same credentials a second time now complete the login.
        click(login, R.id.butOK);
        waitFor("login to finish", login::isFinishing);
        // Robolectric does not pass results back by itself, so the form's code and intent are
        // handed to the main screen here.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("Вы зашли как Poz12", text(main, R.id.tvUser));
        assertEquals("Выйти", text(main, R.id.tvReg));
        assertEquals("Poz12", settings().getString("Poz0", ""));
        assertEquals("pw12", settings().getString("Poz0_pass", ""));
    }

    /**
     * Like the login test, this needs the JDK's TLS to reach the https login page.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void wrongPasswordIsRefused() {
        MainActivity main = launch();
        click(main, R.id.btn2);
        LoginForm login = next(main, LoginForm.class);
        ((EditText) login.findViewById(R.id.editTLog)).setText("Poz12");
        ((EditText) login.findViewById(R.id.editTpwd)).setText("wrong");
        click(login, R.id.butOK);
        // The form stays open and no IMEI is recorded for a wrong password.
        waitForToast("Пароль или логин неверны. Попробуйте еще раз.");
        assertFalse(login.isFinishing());
        assertNull(driver("12").imei);
    }

    @Test
    public void logOutMakesAGuest() {
        // Stored credentials make btn2 act as log-out behind a confirmation dialog.
        loggedIn("Poz12", "pw12");
        MainActivity main = launch();
        assertEquals("Выйти", text(main, R.id.tvReg));
        click(main, R.id.btn2);
        yes();
        assertEquals("Вы теперь гость", ShadowToast.getTextOfLatestToast());
        assertEquals("Войти", text(main, R.id.tvReg));
        assertEquals("Вы зашли как гость", text(main, R.id.tvUser));
        // Log-out overwrites Poz0 with an empty string rather than removing it, since the null
        // default is not returned.
        assertEquals("", settings().getString("Poz0", null));
    }

    @Test
    public void guestMustLogInForInfoOrdersAndMyOrder() {
        MainActivity main = launch();
        for (int button : new int[] {R.id.btn, R.id.btZak, R.id.btZakSvoi}) {
            // Resets the toast record so that each button is judged on its own toast and not the
            // previous one.
            ShadowToast.reset();
            click(main, button);
            assertEquals("Необходимо авторизоваться!", ShadowToast.getTextOfLatestToast());
            // The login check must stop the click before any screen starts.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void driverInfoIsShownAndKept() {
        // open() stores the login, launches and presses btn, so the info screen gets its intent
        // from the main screen.
        InfoActivity info = open("Poz12", "pw12", R.id.btn, InfoActivity.class);
        waitForToast("Все получилось!");
        assertEquals("12", text(info, R.id.tvUserPoz));
        assertEquals("1500", text(info, R.id.tvUserBal));
        assertEquals("4.8", text(info, R.id.tvUserRat));
        // The reply is also stored locally, and moveToLast reads the newest row.
        try (Cursor c = new DBHelper(app).getReadableDatabase().query("mytable", null, null, null, null, null, null)) {
            assertTrue(c.moveToLast());
            assertEquals("12", c.getString(c.getColumnIndex("Poz")));
            assertEquals("1500", c.getString(c.getColumnIndex("Bal")));
        }
    }

    @Test
    public void dispatcherMessageIsShownUntilConfirmed() {
        loggedIn("Poz12", "pw12");
        // loggedIn marks #501 as seen, so removing MessPrin makes the seeded message new again.
        settings().edit().remove("MessPrin").commit();
        MainActivity main = launch();
        // The message screen is opened by the poll, not by a click, so the test waits for it to be
        // started.
        waitFor("the message screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        MessageActivity message = next(main, MessageActivity.class);
        assertEquals("Завтра техосмотр в 9:00", text(message, R.id.tvMess));
        waitFor("the message sound", () -> shadowOf(message.spFanf).wasResourcePlayed(R.raw.fanfary));
        click(message, R.id.butMessOk);
        assertTrue(message.isFinishing());
        waitFor("the confirmation", () -> standIn.confirmed.get("501").contains("12"));
        assertEquals("#501", settings().getString("MessPrin", ""));
    }

    /**
     * assertCancelled works by scheduling: a cancelled Timer throws IllegalStateException.
     */
    @Test
    public void messagePollIsReplacedOnResumeAndEndsWithTheScreen() {
        loggedIn("Poz12", "pw12");
        ActivityController<MainActivity> start = launchController();
        // The timer is read before resuming, because resume puts a new Timer in the same field.
        Timer first = start.get().timerMess;
        start.pause().resume();
        assertCancelled("the poll from before the resume", first);
        // Destroy must cancel whatever poll is current at that point.
        start.pause().stop().destroy();
        assertCancelled("the poll of the closed screen", start.get().timerMess);
    }

    @Test
    public void lineTimesNotYetKnown() {
        loggedIn("Poz12", "pw12");
        synchronized (standIn) { // the kod=9 reply has not come yet
            MainActivity main = launch();
            click(main, R.id.butVihSam);
            // VremVihNaLin and VremZahodSLin are still the empty strings set in phone(), so going
            // on line counts as too late and leaving counts as too early.
            assertEquals("Запрос не отправлен. Слишком поздно.", ShadowToast.getTextOfLatestToast());
            click(main, R.id.butZahodSam);
            // startsWith allows for the rest of the message after this fixed part.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Запрос не отправлен. Слишком рано уходить."));
        }
    }

    @Test
    public void goOnLineBeforeTheLineTime() {
        driver("12").online = false;
        loggedIn("Poz12", "pw12");
        MainActivity main = launch();
        // Waiting for the line time avoids the empty-time refusal shown in lineTimesNotYetKnown.
        waitFor("line times", () -> !MainActivity.VremVihNaLin.equals(""));
        click(main, R.id.butVihSam);
        yes();
        waitFor("driver on line", () -> driver("12").online);
    }

    @Test
    public void tooLateUnlessPartTimer() {
        standIn.settings.put("lineon", "00:00");
        driver("12").online = false;
        loggedIn("Poz12", "pw12");
        MainActivity main = launch();
        waitFor("line times", () -> MainActivity.VremVihNaLin.equals("00:00"));
        click(main, R.id.butVihSam);
        // With the line time at midnight, every click later in the day is refused.
        assertEquals("Запрос не отправлен. Слишком поздно.", ShadowToast.getTextOfLatestToast());
        // The part-timer flag skips the time check, and the dialog appears instead.
        settings().edit().putBoolean(Orders.APP_PREFERENCES_PodrabPoz, true).commit();
        click(main, R.id.butVihSam);
        yes();
        waitFor("part-timer on line", () -> driver("12").online);
    }

    /** butZahodSam, "Да", then PostAndWaitRespClass polls the stand-in for its answer. */
    private void leaveTheLine(String login, String pass, String answer) {
        loggedIn(login, pass);
        MainActivity main = launch();
        // VremZahodSLin must be filled first, or the click is refused as too early.
        waitFor("line times", () -> !MainActivity.VremZahodSLin.equals(""));
        click(main, R.id.butZahodSam);
        yes();
        // The answer comes from the poll, so it is awaited as a dialog message rather than a
        // toast.
        waitForDialog(answer);
    }

    @Test
    public void leaveTheLine() {
        leaveTheLine("Poz12", "pw12", "Вы ушли с линии! Приятного отдыха!");
        assertFalse(driver("12").online);
        assertFalse(standIn.queue.toString().contains("12:"));
    }

    @Test
    public void leaveRefusedWithAnOpenOrder() {
        leaveTheLine("Poz15", "pw15", "Вы пока не можете уйти с линии!");
        assertTrue(driver("15").online);
    }

    @Test
    public void clearSettingsResetsListsAndTakesTheDriverOffLine() {
        loggedIn("Poz12", "pw12");
        // Non-default values are stored so that the reset below shows in each key.
        settings().edit().putString(Orders.APP_PREFERENCES_PrinZak, "#101").putString(Orders.APP_PREFERENCES_NaMeste, "true")
                .putString("MessPrin", "#501").commit();
        MainActivity main = launch();
        click(main, R.id.btClNastr);
        // The keys are reset at once, before any reply, while going off line happens
        // asynchronously.
        assertEquals("", settings().getString(Orders.APP_PREFERENCES_PrinZak, null));
        assertEquals("false", settings().getString(Orders.APP_PREFERENCES_NaMeste, null));
        assertEquals("", settings().getString("MessPrin", null));
        waitFor("driver off line", () -> !driver("12").online);
        assertFalse(standIn.queue.toString().contains("12:"));
    }

    @Test
    public void exitResetsTellsTheBaseAndEndsTheProcess() {
        loggedIn("Poz12", "pw12");
        settings().edit().putString(Orders.APP_PREFERENCES_VzjalZak, "#101").commit();
        MainActivity main = launch();
        synchronized (standIn) { // the base has not answered yet
            click(main, R.id.butExit);
            assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
        // Checked after the lock is released: the key is cleared during the click, before the base
        // answers.
        assertEquals("", settings().getString(Orders.APP_PREFERENCES_VzjalZak, null));
        waitFor("the process to end", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(driver("12").online); // the base had the request first
    }

    /**
     * This is the file that the FileProvider URI in updateDownloadsAndStartsTheInstaller points
     * to.
     */
    private File downloadedApk() {
        return new File(app.getFilesDir(), "APK/app-debug.apk");
    }

    /** The device's part: what the phone's package parser reads from an APK and the app's own signer. */
    private void signers(String downloaded) {
        // The installed app's signer is fixed; the downloaded archive reports the signer given,
        // and the app compares the two.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(downloaded)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloadedApk().getAbsolutePath(), archive);
    }

    /** butObnov, "Да", with the downloaded APK signed by {@code signer}. */
    private MainActivity update(String signer) {
        // Signers must be set before the download reads the archive.
        signers(signer);
        MainActivity main = launch();
        // The version text shows that the kod=9 reply is in before butObnov is pressed.
        waitFor("version", () -> !text(main, R.id.tvVersion).isEmpty());
        click(main, R.id.butObnov);
        yes();
        return main;
    }

    @Test
    public void updateDownloadsAndStartsTheInstaller() {
        MainActivity main = update("0102");
        waitFor("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content URI from the FileProvider, not a file path.
        assertEquals(Uri.parse("content://ru.mivera.taxi_pegas.taxipegas.fileprovider/apk/app-debug.apk"), install.getData());
        assertTrue(downloadedApk().length() > 0);
    }

    @Test
    public void newerVersionAtStartUpdatesByItself() {
        standIn.settings.put("version", "1.1");
        signers("0102");
        MainActivity main = launch();
        waitFor("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Текущая 1.0. Доступна 1.1", text(main, R.id.tvVersion));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void updateFromAnotherSignerIsDeleted() {
        MainActivity main = update("0a0b");
        // A foreign signer starts no installer, so the end of the download is seen as the progress
        // dialog hiding.
        waitFor("the download to end", () -> !((android.app.ProgressDialog) latestDialog()).isShowing());
        assertFalse(downloadedApk().exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void webPagesOpenInTheBrowser() {
        loggedIn("Poz12", "pw12");
        MainActivity main = launch();
        click(main, R.id.butMess);
        // These buttons work for a guest too, since the test does not log in for the first two.
        assertEquals(Uri.parse("http://cab-service.example/?page_id=2697"), shadowOf(main).getNextStartedActivity().getData());
        click(main, R.id.btDoska);
        assertEquals(Uri.parse("http://cab-service.example/?page_id=2686"), shadowOf(main).getNextStartedActivity().getData());
        click(main, R.id.btn);
        InfoActivity info = next(main, InfoActivity.class);
        click(info, R.id.butRating);
        assertEquals(Uri.parse("http://cab-company.example/?page_id=2686"), shadowOf(info).getNextStartedActivity().getData());
    }

    @Test
    public void noBrowserIsToldToTheDriver() {
        // With activity checking on, an intent that no activity resolves throws
        // ActivityNotFoundException, and the app reports it as a toast.
        shadowOf(app).checkActivities(true);
        MainActivity main = launch();
        click(main, R.id.butMess);
        assertEquals("Нет приложения, которое может обработать запрос. Пожалуйста, установите браузер.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferencesMenuOpensSettings() {
        MainActivity main = launch();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The menu item has id 1, and selecting it must open the settings screen.
        toolbar.getMenu().performIdentifierAction(1, 0); // the driver taps "Preferences"
        SettingsActivity settings = next(main, SettingsActivity.class);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void fingerprintScreenOpensFromInfo() {
        InfoActivity info = open("Poz12", "pw12", R.id.btn, InfoActivity.class);
        click(info, R.id.butfing);
        assertFalse(next(info, FingerActivity.class).isFinishing());
    }
}
