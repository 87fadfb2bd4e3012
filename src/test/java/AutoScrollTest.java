/*
 * Drives auto-scroll through the reader's keys and options, then checks where the page ends up and
 * that the scroll thread is gone afterwards. All tests share one reader started on the sample
 * book, and the settings they change stay in place for the tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class AutoScrollTest {
    static PageReader reader;

    @BeforeClass
    public static void startSample() throws Exception {
        reader = Phone.start(Phone.SAMPLE);
    }

    /**
     * Setting 21 moves the page to a text position. It is set on the event thread through
     * Phone.run, which also waits for the repaint that the change queues.
     */
    static void goTo(final int position) throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                reader.setSetting(21, position);
            }
        });
    }

    /** 5, then 5 again after one period and a half: one step, and one more as the thread ends. */
    static void scrollTwoSteps() throws Exception {
        goTo(0);
        Phone.key('5');
        Thread.sleep(1500);
        Phone.key('5');
        assertNull(reader.scrollThread);
    }

    @Test
    public void fiveScrollsByRowsPagesOrPixelsAtThePeriod() throws Exception {
        // These key presses leave setting 9 at 1000, so the 1500 ms sleep in scrollTwoSteps spans
        // one period and a half.
        for (int i = 0; i < 9; i++) {
            Phone.key('1');
        }
        Phone.key('7');
        Phone.key('1');
        assertEquals(1000, reader.getSetting(9));

        // two steps by rows or pages end where two presses of 8 or 6 do
        String[] modes = {"Rows", "Pages"};
        char[] keys = {'8', '6'};
        for (int i = 0; i < modes.length; i++) {
            Phone.option("Auto-scroll", modes[i], "Scrolling");
            scrollTwoSteps();
            int scrolled = Phone.top();
            goTo(0);
            Phone.key(keys[i]);
            Phone.key(keys[i]);
            // Auto-scroll from position 0 must land on the same top as two manual steps from 0 in
            // the same mode.
            assertEquals(Phone.top(), scrolled);
        }

        Phone.option("Auto-scroll", "Pixels", "Scrolling");
        scrollTwoSteps();
        assertEquals(0, Phone.top());
        // In pixel mode, two steps stay on the first line and shift it by 2 pixels.
        assertEquals(2, reader.pixelOffset);
    }

    @Test
    public void aNewCanvasSizeDuringAutoScrollCrashesNoThread() throws Exception {
        final Throwable[] crash = new Throwable[1];
        // Records any exception thrown on any thread, the scroll thread included. The handler is
        // removed before the asserts, so it never outlives the test.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        // the shortest pixel period the options allow
        reader.properties[10] = 1;
        // Each round presses 9, changes setting 19 straight from the test thread while scrolling
        // may be running, then repaints. The loop stops at the first recorded crash.
        for (int i = 0; i < 1000 && crash[0] == null; i++) {
            Phone.key('9');
            reader.setSetting(19, 0);
            Phone.screen();
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
        assertNull(reader.scrollThread);
    }

    @Test
    public void pauseStopsAndNoMeansFiveDoesNothing() throws Exception {
        Phone.option("Auto-scroll", "Rows", "Scrolling");
        // Rows mode is started with 5, then the app is paused on the event thread; pausing must
        // end the thread.
        Phone.key('5');
        Phone.run(new Runnable() {
            public void run() {
                ((SeBook) SeBook.app).pauseApp();
            }
        });
        assertNull(reader.scrollThread);

        Phone.option("Auto-scroll", "No", "Scrolling");
        Phone.key('5');
        assertNull(reader.scrollThread);
    }
}
