/*
 * Drives the Orders screen under Robolectric against the server state held in standIn. Each test
 * logs in and opens Orders from MainActivity. It then checks one of: the list with its colours and
 * sounds, the queue line, the point dialog, the base calls, or the two screens Orders opens
 * (ZakazPodrobActivity for a row click, MyZakazActivity when an order is assigned to the driver).
 * Results are read back from that state: cell 9 of an order is its driver ("-" when free), queue
 * entries read "number:point", and answered logs commands as "kod1=code:number". State set before
 * orders() is what the screen first loads, and later changes reach it while it polls.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;

import standin.DispatchStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order list and what it opens. */
public class OrdersJobsTest extends AppTest {

    /**
     * Returns only the created activity; tests that step the lifecycle themselves call
     * ordersScreen to keep the controller.
     */
    private Orders orders(String login, String pass) {
        return ordersScreen(login, pass).get();
    }

    /**
     * MainActivity.tel1base must be filled before btZak is pressed, so the base numbers that
     * callTheBase dials are already loaded when Orders opens.
     */
    private ActivityController<Orders> ordersScreen(String login, String pass) {
        loggedIn(login, pass);
        MainActivity main = launch();
        waitFor("base phones", () -> !MainActivity.tel1base.equals(""));
        click(main, R.id.btZak);
        return nextController(main, Orders.class);
    }

    /**
     * Passes only on an exact adapter count: 5 for the full list, 3 after the filter.
     */
    private void waitForList(Orders orders, int rows) {
        waitFor(rows + " orders", () -> orders.lvMain.getAdapter().getCount() == rows);
    }

    /**
     * Builds the row view afresh, with no view to reuse, and reads its fill colour. The cast needs
     * each row's background to be a plain ColorDrawable, or the test fails with
     * ClassCastException.
     */
    private int background(Orders orders, int position) {
        return ((ColorDrawable) orders.lvMain.getAdapter().getView(position, null, orders.lvMain).getBackground()).getColor();
    }

    /**
     * Looks the key up in myzakazy, the list the adapter shows, so tests don't depend on the order
     * rows arrive in. A key that isn't there fails the test.
     */
    private int position(Orders orders, String key) {
        for (int i = 0; i < orders.myzakazy.size(); i++) {
            if (orders.myzakazy.get(i).KeyMainTable.equals(key)) return i;
        }
        throw new AssertionError("no order " + key);
    }

    @Test
    public void orderListIsMarkedSoundedAndFiltered() {
        Orders orders = orders("Poz12", "pw12");
        // Reset just before the wait, so the bound checked next covers only the loading of this
        // list.
        longestIdle = 0;
        waitForList(orders, 5);
        assertTrue("the screen stood still " + longestIdle + " ms", longestIdle < 4000); // not for the sounds
        // Scans every live thread's stack. A frame whose class name starts with
        // Orders.MyTimerTask, nested names such as MyTimerTask$1 included, means a poll's work is
        // still on a thread after the list is shown.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse("a poll's thread is left", frame.getClassName().startsWith(Orders.MyTimerTask.class.getName()));
            }
        }
        // Row colours by key: 101 yellow, 102 cyan (0,255,255), and 103, a plain order, white.
        assertEquals(Color.YELLOW, background(orders, position(orders, "101")));
        assertEquals(Color.rgb(0, 255, 255), background(orders, position(orders, "102")));
        assertEquals(Color.WHITE, background(orders, position(orders, "103")));
        // Otkuda keeps the point prefix "[2]", which the details screen shows; removing it leaves
        // the bare address.
        assertEquals("Ленина,12", orders.myzakazy.get(position(orders, "101")).Otkuda.replace("[2]", ""));
        assertTrue(((Button) orders.findViewById(R.id.buttoch)).isEnabled());
        // asyka is awaited as the last sound. By then pism must have played, and plipli exactly
        // three times on spFanf2.
        waitFor("the last sound", () -> shadowOf(orders.spAsyka).wasResourcePlayed(R.raw.asyka));
        assertTrue(shadowOf(orders.spPism).wasResourcePlayed(R.raw.pism));
        assertEquals(3, shadowOf(orders.spFanf2).getResourcePlaybacks(R.raw.plipli).size());
        assertEquals("56.48", driver("12").lat);

        // The filter choice is saved under Listfilt in mysettings, and the list then shrinks from
        // 5 rows to 3.
        click(orders, R.id.butfilt);
        assertEquals("Свободные", app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).getString("Listfilt", ""));
        waitForList(orders, 3);
    }

    @Test
    public void pollIsReplacedOnResumeAndEndsWithTheScreen() {
        ActivityController<Orders> screen = ordersScreen("Poz12", "pw12");
        // Taken before the lifecycle steps, because resume puts a new Timer into the timer field.
        Timer first = screen.get().timer;
        screen.pause().resume();
        assertCancelled("the poll from before the resume", first);
        // Read again after resume: this replacement has to stop once the screen is destroyed.
        Timer poll = screen.get().timer;
        screen.pause().stop().destroy();
        assertCancelled("the poll of the closed screen", poll);
    }

    @Test
    public void pointButtonFollowsTheDriversRight() {
        Orders orders = orders("Poz15", "pw15");
        // The list reply's pDostupIzmToch flag carries the driver's right to change point. The
        // button can follow it only after a reply arrives, hence a wait rather than a plain
        // assert.
        waitFor("point button off", () -> !((Button) orders.findViewById(R.id.buttoch)).isEnabled());
    }

    @Test
    public void queueAtMyPointColoursDutyAndPartTimers() {
        // Set before the screen opens, so the queue line lists the drivers at point 2.
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString("toch", "[2]Южная").commit();
        Orders orders = orders("Poz12", "pw12");
        TextView queue = (TextView) orders.findViewById(R.id.tvOcher);
        // Each number is led by two spaces. In "  12  14  20", index 6 is the first digit of 14
        // and index 10 the first digit of 20.
        waitFor("queue", () -> queue.getText().toString().equals("  12  14  20"));
        Spanned spans = (Spanned) queue.getText();
        // 14 is orange-red and 20 is green; pointZeroOnlyForPartTimers shows that Poz20 is a
        // part-timer.
        assertEquals(Color.rgb(255, 69, 0), colourAt(spans, 6));
        assertEquals(Color.rgb(0, 170, 0), colourAt(spans, 10));
        // mCatSNum holds each point with its queue count: 3 at point 2, 0 at point 1.
        assertEquals("[2]Южная(3)", orders.mCatSNum[2]);
        assertEquals("[1]Енисейская(0)", orders.mCatSNum[1]);
        // With a default of true, this passes only if the screen stored false for Poz12.
        assertFalse(app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).getBoolean("PodrabPoz", true));
    }

    @Test
    public void queueAndPartTimersMatchWholeNumbers() {
        // Driver 1's number is a substring of 12, so only whole-number matching keeps driver 12's
        // PodrabPoz false.
        DispatchStandIn.Driver one = new DispatchStandIn.Driver();
        one.number = "1";
        one.online = true;
        one.partTimer = true; // "1" is in "Poz12", but driver 12 is no part-timer
        standIn.drivers.put("1", one);
        standIn.queue.add("1:2");
        standIn.queue.add("12:2"); // driver 12 listed twice
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString("toch", "[2]Южная").commit();
        Orders orders = orders("Poz12", "pw12");
        // 5 is the 3 entries already at point 2 (see queueAtMyPointColoursDutyAndPartTimers) plus
        // the two added here. The queue line shows 12 only once and appends 1.
        waitFor("the point's count", () -> "[2]Южная(5)".equals(orders.mCatSNum[2]));
        assertEquals("  12  14  20  1", text(orders, R.id.tvOcher));
        assertFalse(app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).getBoolean("PodrabPoz", true));
    }

    private int colourAt(Spanned text, int index) {
        // Takes the last ForegroundColorSpan over that one character, so where spans overlap the
        // last one listed decides. A character with no span throws ArrayIndexOutOfBoundsException.
        ForegroundColorSpan[] spans = text.getSpans(index, index + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    private void pointDialog(Orders orders) {
        // A closing bracket on point 0 means the queue counts have been added to the point names,
        // so the dialog lists counted points.
        waitFor("point counts", () -> orders.mCatSNum[0].endsWith(")"));
        click(orders, R.id.buttoch);
        assertEquals("Где Вы?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void pointDialogBeforeTheQueueReply() {
        Orders orders = orders("Poz12", "pw12");
        // The dialog items then hold bare point names, without the "(n)" count added once the
        // queue reply is in.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        click(orders, R.id.buttoch); // still searching for satellites: no queue reply yet
        assertEquals("[2]Южная", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2].toString());
    }

    @Test
    public void chooseMyPoint() {
        Orders orders = orders("Poz12", "pw12");
        pointDialog(orders);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The choice shows on the button at once. The queue moves only after yes(), when the
        // server drops 12's old entry and adds "12:3".
        assertEquals("[3]Яковлева", ((Button) orders.findViewById(R.id.buttoch)).getText().toString());
        yes();
        waitFor("queue at point 3", () -> standIn.queue.contains("12:3"));
    }

    @Test
    public void pointZeroOnlyForPartTimers() {
        Orders orders = orders("Poz12", "pw12");
        pointDialog(orders);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Driver 12 is not a part-timer, so point 0 is refused with a toast. Even after
        // confirming, 12 stays queued at point 2.
        assertEquals("Вы не можете выбрать эту точку! Вы не подработчик.", ShadowToast.getTextOfLatestToast());
        yes();
        assertTrue(standIn.queue.contains("12:2"));

        // A second login in the same test, as Poz20. The wait makes sure the part-timer flag is
        // stored before point 0 is picked.
        Orders partTimer = orders("Poz20", "pw20");
        waitFor("part-timer flag", () -> app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).getBoolean("PodrabPoz", false));
        pointDialog(partTimer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        yes();
        waitFor("part-timer at point 0", () -> standIn.queue.contains("20:0"));
    }

    @Test
    public void callTheBase() {
        Orders orders = orders("Poz12", "pw12");
        click(orders, R.id.butTelBase1);
        Intent call = shadowOf(orders).getNextStartedActivity();
        // The first base button places a direct call (ACTION_CALL) to the first base number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+73822000001"), call.getData());
        // With the second number cleared, the second button still calls, using the number in the
        // next assertion rather than an empty one.
        MainActivity.tel2base = "";
        click(orders, R.id.butTelBase2);
        assertEquals(Uri.parse("tel:+70000000002"), shadowOf(orders).getNextStartedActivity().getData());
    }

    @Test
    public void noCallPermission() {
        Orders orders = orders("Poz12", "pw12");
        // CALL_PHONE is denied after the screen is open, so the press shows a toast and starts no
        // activity.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        click(orders, R.id.butTelBase1);
        assertEquals("Дайте разрешение на звонки.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(orders).getNextStartedActivity());
    }

    /**
     * Clicks a row as a user would, with a freshly built row view and the index as both position
     * and id. It then returns the ZakazPodrobActivity the click must have started.
     */
    private ZakazPodrobActivity pick(Orders orders, String key) {
        ListView list = orders.lvMain;
        int at = position(orders, key);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        return next(orders, ZakazPodrobActivity.class);
    }

    @Test
    public void askForAFreeOrderOnce() {
        Orders orders = orders("Poz12", "pw12");
        waitForList(orders, 5);
        ZakazPodrobActivity order = pick(orders, "101");
        assertEquals("[2]Ленина,12", text(order, R.id.tvNewZakOtk2));
        assertEquals("-3тонник", text(order, R.id.tvNewZakPr2));
        assertEquals("от 500 р.", text(order, R.id.tvNewZakCena2));
        // Asking for the free order closes the details at once. The server then records driver 12
        // in cell 9, which it does only while the order is free and has no sum in cell 10.
        click(order, R.id.butPrin);
        assertTrue(order.isFinishing());
        waitFor("order given", () -> standIn.orders.get("101")[9].equals("12"));

        // Declining order 102 also closes its screen, but leaves its driver cell "-".
        ZakazPodrobActivity again = pick(orders, "102");
        click(again, R.id.butOtkl);
        assertTrue(again.isFinishing());
        assertEquals("-", standIn.orders.get("102")[9]);
    }

    @Test
    public void orderOfAnotherDayShowsItsDate() {
        Orders orders = orders("Poz12", "pw12");
        waitForList(orders, 5);
        // For 103, MyTime holds only a bracketed date followed by a line break.
        assertEquals("(01-01)\n", orders.myzakazy.get(position(orders, "103")).MyTime);
    }

    @Test
    public void dollarMarkWinsOverComma() {
        // Cell 11 holds the order's marks. With both "$" and "," present, the details receive "1"
        // as finalSpeczak.
        standIn.orders.get("102")[11] = "$,Д";
        Orders orders = orders("Poz12", "pw12");
        waitForList(orders, 5);
        assertEquals("1", pick(orders, "102").getIntent().getStringExtra("finalSpeczak"));
    }

    @Test
    public void detailsShowTheDestinationsHouse() {
        Orders orders = orders("Poz12", "pw12");
        waitForList(orders, 5);
        // The destination reads as street, house, and the town in brackets.
        assertEquals("Аэропорт,3(Богашево)", text(pick(orders, "102"), R.id.tvNewZakKud2));
    }

    @Test
    public void secondPressIsRefused() {
        // "#102" in VzjalZak marks 102 as already asked for. The press is refused before anything
        // is sent, so answered has no command 2 from driver 12.
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString("VzjalZak", "#102").commit();
        Orders orders = orders("Poz12", "pw12");
        waitForList(orders, 5);
        click(pick(orders, "102"), R.id.butPrin);
        assertEquals("Вы уже нажимали!", ShadowToast.getTextOfLatestToast());
        assertFalse(standIn.answered.contains("kod1=2:12"));
    }

    @Test
    public void plainOrderOpensNothing() {
        Orders orders = orders("Poz12", "pw12");
        waitForList(orders, 5);
        int at = position(orders, "103");
        // Row 103 is a plain order, and clicking it starts no activity.
        orders.lvMain.performItemClick(orders.lvMain.getAdapter().getView(at, null, orders.lvMain), at, at);
        assertNull(shadowOf(orders).getNextStartedActivity());
    }

    private MyZakazActivity incoming() {
        return incomingScreen().get();
    }

    private ActivityController<MyZakazActivity> incomingScreen() {
        standIn.orders.get("101")[9] = "12"; // the dispatcher gives order 101 to driver 12
        Orders orders = orders("Poz12", "pw12");
        // The assignment makes Orders finish itself and start MyZakazActivity, which shows the
        // order's pickup with its point prefix and its destination.
        waitFor("the incoming order", orders::isFinishing);
        ActivityController<MyZakazActivity> screen = nextController(orders, MyZakazActivity.class);
        assertEquals("[2]Ленина,12", text(screen.get(), R.id.tvNewZakOtk2));
        assertEquals("Вокзал,1", text(screen.get(), R.id.tvNewZakKud2));
        return screen;
    }

    @Test
    public void incomingOrderAccepted() {
        MyZakazActivity order = incoming();
        waitFor("the order sound", () -> shadowOf(order.spFanf).wasResourcePlayed(R.raw.fanfary));
        click(order, R.id.butPrin);
        // accepted maps 101 to 12 only while the order's driver cell is 12. After that, the order
        // screen moves on to MyOrders.
        waitFor("acceptance", () -> "12".equals(standIn.accepted.get("101")));
        next(order, MyOrders.class);
    }

    @Test
    public void soundStopsWhileAwayAndADeclineCanBeTakenBack() {
        ActivityController<MyZakazActivity> screen = incomingScreen();
        MyZakazActivity order = screen.get();
        // Taken before stop, which has to cancel the timer behind the order sound.
        Timer sound = order.timer;
        screen.pause().stop(); // the driver goes to another app
        assertCancelled("the order sound", sound);
        screen.start().resume();
        // The decline dialog's neutral button backs out without declining, so the accept that
        // follows still reaches the server.
        click(order, R.id.butOtkl);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "Назад"
        click(order, R.id.butPrin);
        waitFor("acceptance", () -> "12".equals(standIn.accepted.get("101")));
    }

    @Test
    public void acceptedOrdersStayInTheListAndQMarksReopen() {
        standIn.orders.get("101")[9] = "12";
        // "#101" in PrinZak marks 101 as already accepted, so its assignment to 12 keeps the list
        // open instead of opening MyZakazActivity.
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString("PrinZak", "#101").commit();
        Orders orders = orders("Poz12", "pw12");
        waitForList(orders, 5);
        assertFalse(orders.isFinishing());

        // Changed while the screen polls: 102 gets driver 12, a time in cell 3 and a "q" mark, and
        // the next poll opens it as an incoming order showing that time.
        standIn.orders.get("102")[9] = "12";
        standIn.orders.get("102")[3] = "11:00:00";
        standIn.orders.get("102")[11] = ",Дq"; // a time, but the dispatcher asks again
        waitFor("the incoming order", orders::isFinishing);
        MyZakazActivity order = next(orders, MyZakazActivity.class);
        assertEquals("11:00:00", text(order, R.id.tvNewZakVr2));
    }

    @Test
    public void incomingOrderDeclinedWithAReason() {
        MyZakazActivity order = incoming();
        click(order, R.id.butOtkl);
        // Declining asks for a reason. Picking the first and confirming closes the screen, and the
        // server frees the order by putting "-" back in cell 9.
        assertEquals("Почему отказываетесь?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        yes();
        assertTrue(order.isFinishing());
        waitFor("order freed", () -> standIn.orders.get("101")[9].equals("-"));
    }
}
