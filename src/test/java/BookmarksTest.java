/*
 * Walks the bookmark list through save, go to and delete, with an exit and a fresh start in
 * between. It checks that bookmarks are kept in the record stores across the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class BookmarksTest {
    @Test
    public void saveGotoAndDeleteBookmarksThatOutliveARestart() throws Exception {
        PageReader reader = Phone.start(Phone.SAMPLE);
        // A page forward makes the position nonzero, so the bookmark differs from the text start.
        Phone.key('6');
        int position = Phone.top();
        assertTrue(position > 0);
        Phone.menu(SeBook.cmdBookmarks);
        List list = (List) Phone.current();
        assertEquals(1, list.size());
        // Goto and Delete on the placeholder row leave the list on screen.
        Phone.choose("<empty>", SeBook.cmdGoto);
        Phone.choose("<empty>", SeBook.cmdDelete);
        assertEquals(list, Phone.current());
        Phone.command(SeBook.cmdSave);
        TextField name = (TextField) ((Form) Phone.current()).get(0);
        assertEquals(Integer.toString(position), name.getString());
        name.setString("The lamp");
        Phone.command(SeBook.cmdSave);
        assertEquals(reader, Phone.current());

        Phone.menu(SeBook.cmdExit);
        reader = Phone.start(Phone.SAMPLE);
        // A page back moves away from the saved position, so the later Goto has something to do.
        Phone.key('4');
        Phone.menu(SeBook.cmdBookmarks);
        // Row 0 stays the placeholder, so the saved bookmark is row 1.
        assertEquals("The lamp", ((List) Phone.current()).getString(1));
        Phone.choose("The lamp", SeBook.cmdGoto);
        // A second Goto is needed before the reader is shown again.
        Phone.command(SeBook.cmdGoto);
        assertEquals(reader, Phone.current());
        assertEquals(position, Phone.top());

        Phone.menu(SeBook.cmdBookmarks);
        Phone.choose("The lamp", SeBook.cmdDelete);
        Phone.command(SeBook.cmdDelete);
        Phone.menu(SeBook.cmdBookmarks);
        // Only the placeholder row remains.
        assertEquals(1, ((List) Phone.current()).size());
    }
}
