/*
 * Checks the reader's menu, book info and help on books without headings. menu() opens the menu
 * with soft key -6, joins its labels with a comma after each, and closes it with Cancel, so the
 * reader is back on screen afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class InfoTest {
    static PageReader reader;

    @BeforeClass
    public static void startPlainBook() throws Exception {
        reader = Phone.start(Phone.write("plain.txt", "No headings here,\njust two lines."));
    }

    static String menu() throws Exception {
        Phone.key(-6);
        List menu = (List) Phone.current();
        String labels = "";
        for (int i = 0; i < menu.size(); i++) {
            labels += menu.getString(i) + ",";
        }
        Phone.command(SeBook.cmdCancel);
        return labels;
    }

    @Test
    public void indexAndGotoAppearOnlyWithEntriesAndText() throws Exception {
        // With no headings there is no Index entry.
        assertEquals("Bookmarks,Go to position,Book info,Options,Help,Exit,", menu());

        // an empty text has no progress to mark
        reader.properties[4] = 0;
        reader.properties[5] = 0;
        // Exiting first lets the next start load the empty book with these settings saved.
        Phone.menu(SeBook.cmdExit);
        reader = Phone.start(Phone.write("empty.txt", ""));
        // An empty book also loses Go to position.
        assertEquals("Bookmarks,Book info,Options,Help,Exit,", menu());
    }

    @Test
    public void bookInfoNamesTitleAuthorCopyrightAndLength() throws Exception {
        Phone.menu(SeBook.cmdBookInfo);
        // Title, author and comment are the ones Phone.start packs into every book, and the length
        // spans 0 to limit.
        assertEquals("Author:\n A. Keeper\nName:\n The Keeper's Notebook\nComment:\n Free to share\n"
            + "Length:\n 0-" + reader.limit + " (" + reader.limit + ") chars", ((Alert) Phone.current()).getString());
        Phone.dismiss();
    }

    @Test
    public void helpBreaksLinesAtBackslashN() throws Exception {
        Phone.menu(SeBook.cmdHelp);
        String help = ((Alert) Phone.current()).getString();
        // The first 33 characters cover the heading and the first key line, with real line breaks
        // between them.
        assertEquals("Keys:\n2 / 8: line back / forward\n", help.substring(0, 33));
        assertFalse(help.contains("\\n"));
        Phone.dismiss();
    }
}
