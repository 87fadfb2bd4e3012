/*
 * Checks the first page, movement by lines and pages, held-key pixel scrolling, and the clock
 * shown while 0 is held. All of it runs on one shared reader started on the sample book.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadingTest {
    static PageReader reader;

    @BeforeClass
    public static void startSample() throws Exception {
        reader = Phone.start(Phone.SAMPLE);
    }

    @Test
    public void firstPageStartsAtTheTextStart() throws Exception {
        assertEquals(reader, Phone.current());
        assertEquals(0, Phone.top());
        // lineEnds holds the position of the line's last character, here its line break, so + 1
        // makes the range include it.
        assertEquals("The Keeper's Notebook\n", Phone.text(0, reader.lineEnds[reader.topLine] + 1));
        assertTrue(reader.visibleLines > 5);
    }

    @Test
    public void keysMoveByLinesPagesAndPixels() throws Exception {
        int second = reader.lineEnds[reader.topLine] + 1;
        Phone.key('8');
        assertEquals(second, Phone.top());
        // Setting 21 follows the page top.
        assertEquals(second, reader.getSetting(21));
        Phone.key('2');
        assertEquals(0, reader.getSetting(21));

        // Line slots wrap at viewHeight, so the last visible line's slot is taken modulo
        // viewHeight.
        int last = reader.lineStarts[(reader.topLine + reader.visibleLines - 1) % reader.viewHeight];
        Phone.key('6');
        // A page forward moves the top past the second line but not beyond the old last visible
        // line.
        assertTrue(Phone.top() > second && Phone.top() <= last);
        Phone.key('4');
        assertEquals(0, Phone.top());

        Phone.key('9');
        Thread.sleep(1500);
        Phone.run(new Runnable() {
            public void run() {
                // The release runs on the event thread like the press did; after it, neither the
                // top nor the pixel offset may move during the next 300 ms.
                reader.keyReleased('9');
            }
        });
        int top = Phone.top();
        int offset = reader.pixelOffset;
        assertTrue(top > 0 || offset > 0);
        Thread.sleep(300);
        assertEquals(top, Phone.top());
        assertEquals(offset, reader.pixelOffset);
    }

    @Test
    public void zeroHeldShowsTheClock() throws Exception {
        Phone.key('0');
        Image clock = Phone.screen();
        int background = reader.getSetting(11);
        // Row 5 across the first 40 columns is all background on the clock screen. After the
        // release, the page's first line puts text there.
        for (int x = 0; x < 40; x++) {
            assertEquals(background, Phone.pixel(clock, x, 5));
        }
        Phone.run(new Runnable() {
            public void run() {
                reader.keyReleased('0');
            }
        });
        Image page = Phone.screen();
        boolean text = false;
        for (int x = 0; x < 40; x++) {
            text |= Phone.pixel(page, x, 5) != background;
        }
        assertTrue(text);
    }
}
