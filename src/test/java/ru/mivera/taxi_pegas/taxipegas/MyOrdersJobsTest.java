package ru.mivera.taxi_pegas.taxipegas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import javax.imageio.ImageIO;
import java.nio.file.Files;
import java.util.Timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's current order and the screens it leads to. */
public class MyOrdersJobsTest extends AppTest {

    /**
     * The order arrives asynchronously, so the screen is ready only once its key is shown.
     */
    private MyOrders myOrder(String login, String pass, String key) {
        MyOrders order = open(login, pass, R.id.btZakSvoi, MyOrders.class);
        waitFor("order " + key, () -> text(order, R.id.tvKeyRMainTable).equals(key));
        return order;
    }

    private boolean enabled(Activity screen, int id) {
        return ((Button) screen.findViewById(id)).isEnabled();
    }

    @Test
    public void myCurrentOrderIsShown() {
        // Poz17 is seeded with order 105, already on site, so butClose is enabled.
        MyOrders order = myOrder("Poz17", "pw17", "105");
        assertEquals("Фрунзе,8", text(order, R.id.textOtk2));
        assertEquals("Дача,4", text(order, R.id.textKud2));
        assertEquals("Кафтанчиково", text(order, R.id.textKudNasPunkt2));
        assertEquals("10:30:00", text(order, R.id.textVrem2));
        assertEquals("Холодильник", text(order, R.id.tvNewZakCharGr2));
        assertEquals("600 руб.", text(order, R.id.tvPredSumma2));
        assertEquals("-Открытая", text(order, R.id.tvTipMash2));
        assertTrue(enabled(order, R.id.butClose));
    }

    @Test
    public void noOrderClosesTheScreen() {
        // Poz12 has no order: a toast appears and the screen finishes itself.
        MyOrders order = open("Poz12", "pw12", R.id.btZakSvoi, MyOrders.class);
        waitForToast("Заказа на отработке нет.");
        assertTrue(order.isFinishing());
    }

    @Test
    public void marksDecideTheOnSiteState() {
        // Position 11 holds the marks that decide whether the driver is on site.
        standIn.orders.get("105")[11] = "Оq"; // a time, but "q": the driver is not on site yet
        MyOrders waiting = myOrder("Poz17", "pw17", "105");
        assertTrue(enabled(waiting, R.id.butNaMeste));
        assertTrue(!enabled(waiting, R.id.butClose));

        standIn.orders.get("105")[11] = "Оq!"; // "!" puts the driver on site all the same
        MyOrders onSite = myOrder("Poz17", "pw17", "105");
        assertTrue(!enabled(onSite, R.id.butNaMeste));
        assertTrue(enabled(onSite, R.id.butClose));
    }

    @Test
    public void onSiteSetsTheTimeAndEnablesCalling() {
        // Order 104 of Poz15 starts with no time in position 3, so the on-site button is enabled.
        MyOrders order = myOrder("Poz15", "pw15", "104");
        assertTrue(enabled(order, R.id.butNaMeste));
        click(order, R.id.butNaMeste);
        yes();
        assertTrue(enabled(order, R.id.butCall));
        waitFor("the order's time", () -> !standIn.orders.get("104")[3].equals("-"));
        waitFor("time shown", () -> text(order, R.id.textVrem2).equals(standIn.orders.get("104")[3]));
        assertEquals("Склад,2", text(order, R.id.textKud2));
        assertTrue(enabled(order, R.id.butCloseIzm));
    }

    @Test
    public void askForTheSumOpensClosing() {
        MyOrders order = myOrder("Poz17", "pw17", "105");
        // For order 105 this request leads straight to closing with the order's sum; compare order
        // 104 in extraTimeAddsTheHourlyRate.
        click(order, R.id.butCloseIzm);
        waitFor("the closing screen", () -> shadowOf(order).peekNextStartedActivity() != null);
        CloseZakActiv closing = next(order, CloseZakActiv.class);
        assertEquals("600", text(closing, R.id.tvMinSumm2));
        assertEquals("105", text(closing, R.id.tvKeyR));
    }

    @Test
    public void secondSumOrCloseRequestReplacesThePoll() {
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butClose);
        yes();
        // Each confirmed close request replaces timerCloseSum, so the first one is kept for the
        // check.
        Timer firstClose = order.timerCloseSum;
        click(order, R.id.butClose);
        yes();
        assertCancelled("the first close poll", firstClose);
        // A sum request needs no confirmation and replaces timer in the same way.
        click(order, R.id.butCloseIzm);
        Timer firstSum = order.timer;
        click(order, R.id.butCloseIzm);
        assertCancelled("the first sum poll", firstSum);
    }

    @Test
    public void missedRepliesCountAndOnePollRuns() {
        // The screen is started directly, so credentials come from the static fields that phone()
        // cleared.
        MainActivity.poz = "Poz17";
        MainActivity.poz_pass = "old"; // a password the base no longer knows: its replies hold no table
        Intent intent = new Intent(app, DopVremjaActivity.class).putExtra("KeyMainTable", "105");
        ActivityController<DopVremjaActivity> screen = screen(DopVremjaActivity.class, intent);
        DopVremjaActivity extra = screen.get();
        click(extra, R.id.button_OK);
        Timer first = extra.timer;
        click(extra, R.id.button_OK);
        assertCancelled("the first poll", first);
        // Replies with no table raise SchetchikSumSDopVrem instead of ending the poll.
        waitFor("a missed reply counted", () -> extra.SchetchikSumSDopVrem > 0);
        Timer poll = extra.timer;
        screen.pause().stop().destroy();
        assertCancelled("the poll of the closed screen", poll);
    }

    @Test
    public void extraTimeAddsTheHourlyRate() {
        // With a time in position 3, butCloseIzm opens the extra-time screen instead of closing.
        standIn.orders.get("104")[3] = "09:00:00"; // the driver of order 104 is on site
        MyOrders order = myOrder("Poz15", "pw15", "104");
        click(order, R.id.butCloseIzm);
        waitFor("the extra time screen", () -> shadowOf(order).peekNextStartedActivity() != null);
        DopVremjaActivity extra = next(order, DopVremjaActivity.class);
        ((EditText) extra.findViewById(R.id.edTHour)).setText("1");
        ((EditText) extra.findViewById(R.id.edTMin)).setText("30");
        click(extra, R.id.button_OK);
        waitFor("the closing screen", () -> shadowOf(extra).peekNextStartedActivity() != null);
        CloseZakActiv closing = next(extra, CloseZakActiv.class);
        // One hour thirty brings the minimum to 1800, and the entered hour and minute are passed
        // on.
        assertEquals("1800", text(closing, R.id.tvMinSumm2));
        assertEquals("1", text(closing, R.id.edTHour));
        assertEquals("30", text(closing, R.id.edTMin));
    }

    /** CloseZakActiv as MyOrders opens it for order 105, {@code sum} sent with Poz17's stored {@code pass}. */
    private ActivityController<CloseZakActiv> closing(String sum, String pass) {
        loggedIn("Poz17", pass);
        // The extras match what MyOrders sends for order 105 with no extra time.
        Intent intent = new Intent(app, CloseZakActiv.class).putExtra("SummaMin", "600").putExtra("KeyMainTable", "105")
                .putExtra("Hour", "0").putExtra("Min", "0");
        ActivityController<CloseZakActiv> closing = screen(CloseZakActiv.class, intent);
        ((EditText) closing.get().findViewById(R.id.edTSumma)).setText(sum);
        click(closing.get(), R.id.butCloseZakIzm);
        yes();
        return closing;
    }

    @Test
    public void finalSumAccepted() {
        closing("650", "pw17");
        waitForDialog("Сумма принята! Заказ закрыт на 650 р.");
        // Position 10 holds the closed sum; "-" means not closed.
        assertEquals("650", standIn.orders.get("105")[10]);
    }

    @Test
    public void sumTooLowOrAlreadyClosed() {
        CloseZakActiv low = closing("500", "pw17").get();
        waitForDialog("Сумма не соответствует! Должно быть минимум 600 р.");
        // A sum under the 600 minimum is refused, and the order stays open.
        assertEquals("-", standIn.orders.get("105")[10]);
        yes();
        // After the refusal is dismissed, the button is enabled again for another try.
        assertTrue(enabled(low, R.id.butCloseZakIzm));

        standIn.orders.get("105")[10] = "600";
        CloseZakActiv closed = closing("600", "pw17").get();
        waitForDialog("Сумма уже закрыта!");
        assertTrue(closed.isFinishing());
    }

    @Test
    public void missedRepliesCountAndAClosedScreenStopsAsking() {
        ActivityController<CloseZakActiv> screen = closing("650", "old"); // replies with no table
        CloseZakActiv closing = screen.get();
        // Replies with no table raise Schetchik rather than ending the poll.
        waitFor("a missed reply counted", () -> closing.Schetchik > 0);
        Timer poll = closing.timer1;
        click(closing, R.id.buttonCancel);
        screen.pause().stop().destroy();
        // Cancel and then destroy must stop timer1.
        assertCancelled("the poll of the closed screen", poll);
    }

    @Test
    public void closeTheOrderAtItsPrice() {
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butClose);
        yes();
        // butClose closes at the order's own price with no sum entered.
        waitForDialog("Заказ закрыт на сумму 600 р.");
        assertEquals("600", standIn.orders.get("105")[10]);
    }

    @Test
    public void giveUpTheOrder() {
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butCancel);
        yes();
        assertTrue(order.isFinishing());
        waitFor("order freed", () -> standIn.orders.get("105")[9].equals("-"));
    }

    @Test
    public void navigateToThePickup() {
        // A handler for the navigation scheme must be installed, or the app shows the toast in
        // noMapsApp.
        install("com.google.android.apps.maps", Intent.ACTION_VIEW, "google.navigation");
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butMap);
        Intent map = shadowOf(order).getNextStartedActivity();
        // The URI is built from the pickup address plus city and country, and the intent is tied
        // to the maps package.
        assertEquals(Uri.parse("google.navigation:q=Фрунзе,8,+Томск+Россия"), map.getData());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void noMapsApp() {
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butMap);
        assertEquals("Установите Google Maps.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callTheClient() {
        MyOrders order = myOrder("Poz15", "pw15", "104");
        click(order, R.id.butCall);
        Intent call = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Order 104 carries a client phone, and the call is placed directly, not dialled.
        assertEquals(Uri.parse("tel:+79130000104"), call.getData());
    }

    @Test
    public void callBeforeTheOrderArrives() {
        // NaMeste "true" makes the screen treat the driver as on site before any order has loaded.
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString(Orders.APP_PREFERENCES_NaMeste, "true").commit();
        synchronized (standIn) { // the order's reply has not come yet
            // With the reply held back no phone is known yet, so the click only shows the toast.
            click(open("Poz17", "pw17", R.id.btZakSvoi, MyOrders.class), R.id.butCall);
        }
        assertEquals("Телефона клиента нет.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noClientPhone() {
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butCall);
        assertEquals("Телефона клиента нет.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrDiscountIsSent() {
        install("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN", null);
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butQR);
        ShadowActivity.IntentForResult scanner = shadowOf(order).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        // The scanner's result is handed back by hand, and its SCAN_RESULT text is sent unchanged
        // as order 105's discount.
        shadowOf(order).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SKIDKA:10 %"));
        waitFor("the discount", () -> "SKIDKA:10 %".equals(standIn.discounts.get("105")));
    }

    @Test
    public void noScannerOpensTheMarket() {
        // Activity checking makes the missing scanner fail, so the app falls back to the market
        // handler installed here.
        shadowOf(app).checkActivities(true);
        install("com.example.market", Intent.ACTION_VIEW, "market");
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butQR);
        assertEquals(Uri.parse("market://details?id=com.google.zxing.client.android"), shadowOf(order).getNextStartedActivity().getData());
    }

    /** Robolectric's own decoder reads no file descriptor on this SDK; the phone's decoder does. */
    @Implements(ImageDecoder.class)
    public static class FileDescriptorDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            // The descriptor is wrapped in a stream and decoded through Robolectric's stream path
            // with an 8192-byte buffer.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the photo page is https: the JDK's own TLS talks to the stand-in
    @Config(shadows = FileDescriptorDecoder.class)
    public void photoIsTakenAndUploaded() throws Exception {
        // A handler for the capture action must be present, or the photo button cannot start the
        // camera.
        install("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        MyOrders order = myOrder("Poz17", "pw17", "105");
        click(order, R.id.butFotoAct);
        ActivityController<FotoActivity> screen = nextController(order, FotoActivity.class);
        click(screen.get(), R.id.butOtp);
        ShadowActivity.IntentForResult shot = shadowOf(screen.get()).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file is named after the order key and shared through the FileProvider.
        assertEquals(Uri.parse("content://ru.mivera.taxi_pegas.taxipegas.fileprovider/apk/k105.jpeg"), output);
        File shotFile = new File(app.getFilesDir(), "APK/k105.jpeg"); // the camera app's part: it writes the picture
        // A real 8×8 JPEG is written, so the decoder has a valid image to read.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", shotFile);
        byte[] jpeg = Files.readAllBytes(shotFile.toPath());
        FotoActivity photo = screen.recreate().get(); // the phone let the screen go while the camera ran
        // The data is null because the camera wrote to EXTRA_OUTPUT; the result reaches the
        // recreated instance, which must find the file again.
        shadowOf(photo).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        assertTrue(photo.mImageView.getDrawable() != null);
        waitFor("the upload over https", () -> standIn.answered.contains("photo:17 https"));
        synchronized (standIn) { // written by then
            // The upload must match the camera's file byte for byte.
            assertArrayEquals(jpeg, Files.readAllBytes(standIn.uploads.resolve("k105.jpeg")));
        }
    }
}

