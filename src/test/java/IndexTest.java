/*
 * Checks the index lists built from the sample book's headings: opening entries, going back a
 * level, going to an entry's text, and the alerts for entries that cannot be opened or reached.
 * assertRows compares the current list with the expected rows, both in count and in order.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class IndexTest {
    static void assertRows(String... rows) throws Exception {
        List list = (List) Phone.current();
        assertEquals(rows.length, list.size());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], list.getString(i));
        }
    }

    @Test
    public void openBackAndGotoWalkTheIndex() throws Exception {
        PageReader reader = Phone.start(Phone.SAMPLE);
        Phone.menu(SeBook.cmdIndex);
        assertRows("The Keeper's Notebook", "Winter", "Notes");
        Phone.choose("Winter", SeBook.cmdOpen);
        assertRows("Storms", "The Letter");
        Phone.choose("The Letter", SeBook.cmdGoto);
        assertEquals(reader, Phone.current());
        // The top line must begin with the heading: its 10 characters plus the line break make 11
        // positions.
        assertEquals("The Letter\n", Phone.text(Phone.top(), Phone.top() + 11));

        Phone.menu(SeBook.cmdIndex);
        Phone.choose("The Keeper's Notebook", SeBook.cmdOpen);
        Phone.command(SeBook.cmdBack);
        // Back from a sub-list returns to the level above, and Back from the top level returns to
        // the reader.
        assertRows("The Keeper's Notebook", "Winter", "Notes");
        Phone.command(SeBook.cmdBack);
        assertEquals(reader, Phone.current());
    }

    @Test
    public void entriesWithoutSubEntriesOrOutsideTheTextAreRefused() throws Exception {
        PageReader reader = Phone.start(Phone.SAMPLE);
        int top = Phone.top();
        Phone.menu(SeBook.cmdIndex);
        // Open under the window's Menu soft key: the list is asked for again, then the command runs.
        final List list = (List) Phone.current();
        // Row 2 is Notes, which has no sub-entries.
        list.setSelectedIndex(2, true);
        Phone.run(new Runnable() {
            public void run() {
                SeBook.display.setCurrent(list);
                ((SeBook) SeBook.app).commandAction(SeBook.cmdOpen, list);
            }
        });
        assertEquals("This entry has no sub-entries.", ((Alert) Phone.current()).getString());
        Phone.dismiss();
        // Dismissing the alert returns to the list it came from.
        assertRows("The Keeper's Notebook", "Winter", "Notes");

        // Pointing the Notes entry one past the text end makes Goto refuse it.
        reader.m_HrefsPos[2] = reader.limit + 1;
        Phone.choose("Notes", SeBook.cmdGoto);
        assertEquals("This position lies outside the text.", ((Alert) Phone.current()).getString());
        Phone.dismiss();
        assertRows("The Keeper's Notebook", "Winter", "Notes");
        // The refused Goto leaves the page where it was.
        assertEquals(top, Phone.top());
    }
}
