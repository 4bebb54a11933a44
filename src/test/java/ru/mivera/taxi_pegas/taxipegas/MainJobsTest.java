package ru.mivera.taxi_pegas.taxipegas;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainJobsTest extends AppTest {

    @Test
    public void job1StartShowsVersionKeepsBasePhonesAndStartsService() {
        MainActivity main = launch();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        waitFor("version", () -> text(main, R.id.tvVersion).equals("Текущая 1.0. Доступна 1.0"));
        assertEquals("+73822000001", MainActivity.tel1base);
        assertEquals("+73822000002", MainActivity.tel2base);
        assertEquals("23:59:59.999", MainActivity.VremVihNaLin);
        assertEquals("00:00", MainActivity.VremZahodSLin);
        assertEquals("Вы зашли как гость", text(main, R.id.tvUser));
    }
}
