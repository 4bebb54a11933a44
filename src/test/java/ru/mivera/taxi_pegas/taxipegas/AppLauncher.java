package ru.mivera.taxi_pegas.taxipegas;

import org.junit.Test;

/**
 * The README's start command: the phone's part and no more. It starts the dispatch stand-in with its
 * seed data (AppTest), resolves the MAIN/LAUNCHER activity from the manifest, grants the manifest's
 * permissions, gives the device a GPS fix, starts the activity, lets the first kod=9 exchange finish
 * and prints what the main screen shows. Not a test: the default test run leaves it out.
 */
public class AppLauncher extends AppTest {

    @Test
    public void start() {
        MainActivity main = launch();
        waitFor("the kod=9 exchange", () -> !text(main, R.id.tvVersion).isEmpty());
        System.out.println("tvUser:    " + text(main, R.id.tvUser));
        System.out.println("tvReg:     " + text(main, R.id.tvReg));
        System.out.println("tvVersion: " + text(main, R.id.tvVersion));
    }
}
