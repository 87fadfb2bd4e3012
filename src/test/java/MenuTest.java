/*
 * Checks the reader's command menu and that exit stores the position and settings for the next
 * start. Both tests share one reader. The second test puts the reader back on screen itself, since
 * the other test may leave the Help alert showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static PageReader reader;

    @BeforeClass
    public static void startSample() throws Exception {
        reader = Phone.start(Phone.SAMPLE);
    }

    @Test
    public void softKeyShowsTheCommandsAndChoosingOneRunsIt() throws Exception {
        // Soft key -7 opens the reader's own menu list.
        Phone.key(-7);
        List menu = (List) Phone.current();
        assertEquals(reader.m_Menu, menu);
        String[] labels = {"Bookmarks", "Index", "Go to position", "Book info", "Options", "Help", "Exit"};
        assertEquals(labels.length, menu.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], menu.getString(i));
        }
        Phone.command(SeBook.cmdCancel);
        assertEquals(reader, Phone.current());

        Phone.menu(SeBook.cmdHelp);
        assertEquals("Help", ((Alert) Phone.current()).getTitle());
    }

    @Test
    public void exitSavesSettingsAndPositionForTheNextStart() throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                SeBook.display.setCurrent(reader);
            }
        });
        Phone.key('8');
        Phone.key('8');
        // One press of 1 leaves setting 9 at 200, which the restart must keep.
        Phone.key('1');
        int position = Phone.top();
        assertTrue(position > 0);
        Phone.menu(SeBook.cmdExit);
        assertEquals(null, SeBook.app);

        reader = Phone.start(Phone.SAMPLE);
        assertEquals(position, Phone.top());
        assertEquals(200, reader.getSetting(9));
    }
}
