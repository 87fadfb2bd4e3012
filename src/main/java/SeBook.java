/*
 * Runs an e-book reader as a MIDlet. It shows a splash image, loads localized strings from a
 * UTF-16 key=value resource, then shows a PageReader screen carrying commands for bookmarks,
 * index, position, book info, options, help and exit. A single commandAction picks its branch by
 * which screen raised the command, so every screen this class builds registers this object as its
 * listener. Bookmarks live in one record of a record store. Options are edited through nested
 * lists that change a working copy of reader.properties, and that copy is written back only when
 * the root option list is closed with cmdDone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SeBook extends MIDlet implements CommandListener
{
    /**
     * Commands are static so every screen built here can share the same instances, and
     * commandAction can compare them by identity; they are created once in startApp, so they stay
     * null until then.
     */
    public static Command cmdBookmarks = null;
    public static Command cmdIndex = null;
    public static Command cmdGotoTo = null;
    public static Command cmdBookInfo = null;
    public static Command cmdOptions = null;    
    public static Command cmdHelp = null;
    public static Command cmdExit = null;
    public static Command cmdBack = null;
    public static Command cmdCancel = null;
    public static Command cmdOk = null;
    public static Command cmdSave = null;
    public static Command cmdGoto = null;
    public static Command cmdOpen = null;
    public static Command cmdDelete = null;
    public static Command cmdDone = null;
    public static Command cmdChange = null;
    /**
     * Maps each language-file key to its text. It is filled in startApp and read by localize,
     * which needs it to be non-null.
     */
    private static Hashtable strings = null;
    /**
     * Set on the first startApp and cleared on exit; while it is non-null, later startApp calls
     * (for example resuming after pauseApp) skip all setup.
     */
    public static MIDlet app = null;
    public static Display display = null;
    /**
     * The reading screen; properties index 21 holds the read position and index 18 the backlight
     * option, as used throughout this class.
     */
    public static PageReader reader = null;
    /**
     * Maps each open option-group List to its rows {parent group, option id, position in list,
     * depth}; depth is the map size when the group was created, so the root group has 0 and each
     * nested group one more.
     */
    private Hashtable itemLists = new Hashtable();
    private ValueSlider positionSlider = null;
    /**
     * True while an option editor (choice list, slider or color list) is open; commandAction uses
     * it to route commands from screens not found in itemLists.
     */
    private boolean editingOption = false;
    private List optionList = null;
    /**
     * Red, green and blue of the color being edited, at indices 0, 1, 2, each 0..255; non-null
     * only while a color editor is open.
     */
    private int[] colorComponents = null;
    private ValueSlider valueSlider = null;
    /**
     * Working copy of reader.properties taken when the options menu opens; editors read and write
     * here, and leaving the root group copies any differing entries back into reader.properties.
     */
    private int[] savedSettings = null;
    private Image okIcon = null;
    private Image emptyIcon = null;    
    
    /**
     * Five ints per option id, read at option * 5. For example option 9 is a slider from 1 to
     * 30000 in steps of 32, and option 14 is a numeric list from 0 to 8. Option 0 is the only
     * other slider; options 11 to 13 use the color editor.
     */
    public int[] optionSpecs = new int[] {
        // per option: editor type (0 = list, 1 = slider, 2 = color),
        // list kind (0 = boolean, 1 = numeric, 2 = enumeration),
        // minimum, maximum, step
        1, 0, -10, 10, 1,
        0, 0, 0, 0, 0,
        0, 2, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 2, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 2, 0, 0, 0,
        1, 0, 1, 30000, 32,
        1, 0, 1, 30000, 32,
        2, 0, 0, 0, 0,
        2, 0, 0, 0, 0,
        2, 0, 0, 0, 0,
        0, 1, 0, 8, 1,
        0, 1, 0, 8, 1,
        0, 1, 0, 8, 1,
        0, 1, 0, 8, 1,
        0, 2, 0, 0, 0
    };

    /**
     * Pairs of (parent group, child), where children 1000 and above are subgroups. For example
     * 1000,1001 puts the group 1001 into the root list, and 1001,4 and 1001,5 fill that subgroup.
     */
    public int[] menuLayout = new int[] {
        // first entry is name of parent item group, second is the
        // option to edit
        1000, 1,
        1000, 3,
        1000, 0,
        1000, 2,
        1000, 6,
        1000, 1001,
        1001, 4,
        1001, 5,
        1000, 1002,
        1002, 11,
        1002, 12,
        1002, 13,
        1000, 1003,
        1003, 14,
        1003, 15,
        1003, 16,
        1003, 17,
        1000, 1004,
        1004, 10,
        1004, 8,
        1004, 9,
        1000, 18,
    };

    /**
     * Index navigation state: indexList shows the children of indexEntry, and indexEntry is -1 at
     * the top level.
     */
    private static List indexList = null;
    private static List bookmarkList = null;
    private static Form bookmarkForm = null;
    /**
     * Parallel arrays where slot 0 is a placeholder (position -1, name null) that matches the
     * "EMPTY" first row of bookmarkList; slot i matches list row i.
     */
    private static int bookmarkPositions[] = null;
    private static String bookmarkNames[] = null;
    private static int indexEntry;
    private static TextField bookmarkNameField = null;    
    
    public SeBook()
    {
        super();
    }

    public void startApp()
    {
        // Only the first start builds the UI, so resuming from pause keeps the current screens.
        if (app == null)
        {
            app = this;
            display = Display.getDisplay(this);
            
            // splash screen
            Form splash = new Form("");
            // A missing logo only leaves the splash image empty instead of stopping startup.
            Image img = null;
            try
            {
                img = Image.createImage("/logo.png");
            }
            catch (Exception e)
            {
                img = null;
            }
            splash.append(new ImageItem("", img, ImageItem.LAYOUT_CENTER |
                ImageItem.LAYOUT_NEWLINE_AFTER, null));
            display.setCurrent(splash);

            // load language file
            strings = new Hashtable();
            try
            {
                // Any exception while reading ends parsing; strings then holds whatever pairs were
                // complete, and localize falls back to "<KEY>" for the rest.
                DataInputStream ini = new DataInputStream(
                    getClass().getResourceAsStream("/l"));
                
                // skip UTF-16 BOM
                ini.read();
                ini.read();
                
                int read = 0;
                do
                {
                    char[] name = new char[0];
                    char ch = 0;
                    do
                    {
                        read = ini.read();
                        // Each character is two bytes, low byte first, so bytes 0x41 0x00 give
                        // 0x41 + 256 * 0 = 'A'.
                        ch = (char)(read + 256 * ini.read());
                        // The key runs up to '='; newlines are dropped, so the line break left
                        // after each value's '\r' is not added to the next key.
                        if ((ch != '=') && (read != -1) && (ch != '\n'))
                        {
                            char[] old = name;
                            name = new char[old.length + 1];
                            System.arraycopy(old, 0, name, 0, old.length);
                            name[old.length] = ch;
                        }
                    }
                    while ((ch != '=') && (read != -1));
                    // An empty key (for example at end of input) stores nothing.
                    if (name.length > 0)
                    {
                        String nameString = new String(name);
                        char[] val = new char[0];
                        do
                        {
                            read = ini.read();
                            ch = (char)(read + 256 * ini.read());
                            // The value runs up to '\r', so each line is expected to end with
                            // CRLF; a value with no '\r' runs to end of file.
                            if ((ch != '\r') && (read != -1) && (ch != '\n'))
                            {
                                char[] old = val;
                                val = new char[old.length + 1];
                                System.arraycopy(old, 0, val, 0, old.length);
                                val[old.length] = ch;
                            }
                        }
                        while ((ch != '\r') && (read != -1));
                        String valString = new String(val);
                        // A repeated key replaces the earlier value.
                        strings.put(nameString, valString);
                    }
                }
                while (read != -1);
                ini.close();
            }
            catch (Exception e)
            {
            };
            
            // initialize commands
            cmdBookmarks = new Command(
                SeBook.localize("BOOKMARKS"), Command.ITEM, 1);
            // Labels are looked up after the language file is parsed, so this block must stay
            // after it; the numbers are menu priorities within each command type.
            cmdIndex = new Command(
                SeBook.localize("INDEX"), Command.ITEM, 3);
            cmdGotoTo = new Command(
                SeBook.localize("GOTOTO"), Command.ITEM, 3);            
            cmdBookInfo = new Command(
                SeBook.localize("BOOKINFO"), Command.ITEM, 5);
            cmdOptions = new Command(
                SeBook.localize("OPTIONS"), Command.ITEM, 6);
            cmdHelp = new Command(
                SeBook.localize("HELP"), Command.HELP, 7);
            cmdExit = new Command(
                SeBook.localize("EXIT"), Command.ITEM, 8);
            cmdBack = new Command(
                SeBook.localize("BACK"), Command.BACK, 1);
            cmdCancel = new Command(
                SeBook.localize("CANCEL"), Command.CANCEL, 1);
            cmdOk = new Command(
                SeBook.localize("OK"), Command.OK, 1);
            cmdSave = new Command(
                SeBook.localize("SAVE"), Command.ITEM, 1);
            cmdGoto = new Command(
                SeBook.localize("GOTO"), Command.ITEM, 2);
            cmdOpen = new Command(
                SeBook.localize("OPEN"), Command.ITEM, 3);
            cmdDelete = new Command(
                SeBook.localize("DELETE"), Command.ITEM, 4);
            cmdDone = new Command(
                SeBook.localize("GOTOVO"), Command.BACK, 1);
            cmdChange = new Command(
                SeBook.localize("CHANGE"), Command.OK, 1);

            // create PageReader instance and display it
            reader = new PageReader();
            reader.addCommand(cmdBookmarks);
            // The index command is offered only when the book has index entries, and go-to only
            // when the readable range is non-empty.
            if (reader.m_HrefsCount > 0)
            {
                reader.addCommand(cmdIndex);
            }
            if (reader.dataBase < reader.limit)
            {
                reader.addCommand(cmdGotoTo);
            }
            reader.addCommand(cmdBookInfo);
            reader.addCommand(cmdOptions);
            reader.addCommand(cmdHelp);
            reader.addCommand(cmdExit);            
            display.setCurrent(reader);
            // The listener is set after the reader is shown; until then its commands go nowhere.
            reader.setCommandListener(this);
        }
    }

    public void pauseApp()
    {
        // Auto-scrolling is halted while the MIDlet is paused.
        reader.stopAutoScroll();
    }
    
    public void destroyApp(boolean okay)
    {
        reader.saveProperties();
        // Backlight value 2 matches the third choice (DEFAULT) of option 18; any other choice
        // resets the backlight on exit.
        if (reader.properties[18] != 2) // backlight setting
        {
            PageReader.setBacklight(0);
        }
        app = null;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Any command halts auto-scroll first, whatever screen raised it.
        reader.stopAutoScroll();
        
        // Position slider: cmdGoto applies the chosen position, and any command returns to the
        // reader and drops the slider.
        if (displayable == positionSlider)
        {
            if (command == cmdGoto)
            {
                reader.setSetting(21, positionSlider.value);   // read position
            }
            display.setCurrent(reader);
            positionSlider = null;
        }
        else if (displayable == reader)
        {
            // action commands
            if (command == cmdGotoTo)
            {
                // The slider starts at the current position and spans dataBase to limit - 1 in
                // steps of 1.
                positionSlider = new ValueSlider(
                    reader.properties[21], reader.dataBase,
                    reader.limit - 1, 1);
                positionSlider.addCommand(cmdBack);
                positionSlider.addCommand(cmdGoto);
                positionSlider.setCommandListener(this);
                display.setCurrent(positionSlider);
            }
            else if (command == cmdBookmarks)
            {
                bookmarkList = new List(
                    localize("BOOKMARKS"), List.IMPLICIT);            
                // Row 0 is the "EMPTY" placeholder; saving on it creates a new bookmark, because
                // loadBookmarks reserves array slot 0 to match it.
                bookmarkList.append(localize("EMPTY"), null);
                loadBookmarks();                    
                // Loaded arrays hold names only from index 1 upward, so list row i matches array
                // slot i.
                for (int i = 0; i < bookmarkNames.length; i++)
                {
                    if (bookmarkNames[i] != null)
                    {
                        bookmarkList.append(bookmarkNames[i], null);
                    }
                }
                // Selecting the placeholder makes Save create a new bookmark by default.
                bookmarkList.setSelectedIndex(0, true);
                bookmarkList.addCommand(cmdBack);
                bookmarkList.addCommand(cmdSave);                
                bookmarkList.addCommand(cmdGoto);
                bookmarkList.addCommand(cmdDelete);
                bookmarkList.setCommandListener(this);
                display.setCurrent(bookmarkList);                
            }
            else if (command == cmdExit)
            {
                // Same shutdown steps as destroyApp, run here because notifyDestroyed does not
                // call destroyApp.
                reader.saveProperties();
                if (reader.properties[18] != 2) // backlight setting
                {
                    PageReader.setBacklight(0);
                }
                app.notifyDestroyed();
                app = null;
                display = null;
            }
            else if (command == cmdBookInfo)
            {
                Alert alert = new Alert(localize("BOOKINFO"));
                alert.setTimeout(Alert.FOREVER);
                alert.setString(
                    localize("AUTHOR") + ":\n " + reader.m_Author + '\n' +
                    localize("NAME") + ":\n " + reader.m_Title + '\n' +
                    localize("COMMENT") + ":\n " + reader.m_Copyright + '\n' +
                    localize("LENGTH") + ":\n " + reader.dataBase + '-' +
                    reader.limit + " (" + reader.m_CharsCount + ") " +
                    localize("chars"));
                    // The menu has already asked for the reader again, and an alert shown with
                    // setCurrent(alert) comes after that and returns to it.
                    display.setCurrent(alert);
            }
            else if (command == cmdHelp)
            {
                Alert alert = new Alert(localize("HELP"));
                alert.setTimeout(Alert.FOREVER);
                alert.setString(replace(localize("HELPTEXT"), "\\n", "\n"));
                display.setCurrent(alert);
            }
            else if (command == cmdOptions)
            {
                try
                {
                    // Icons mark the current choice in option lists; if loading fails they stay
                    // null and lists show no marks.
                    okIcon = Image.createImage("/ok.png");
                    emptyIcon = Image.createImage("/empty.png");
                }
                catch (Exception e)
                {
                };
                // Copies the current settings so all option edits go to the copy until the root
                // group is closed.
                savedSettings = new int[reader.properties.length];
                System.arraycopy(reader.properties, 0, savedSettings, 0,
                    savedSettings.length);
                // Group 1000 is the root of menuLayout.
                showOptionGroup(1000);
            }
            else if (command == cmdIndex)
            {
                // The list is shown before it is filled; fillIndex(-1) loads the top level.
                indexList = new List(localize("INDEX"), List.IMPLICIT);
                indexList.addCommand(cmdBack);
                indexList.addCommand(cmdCancel);
                indexList.addCommand(cmdGoto);
                indexList.addCommand(cmdOpen);
                display.setCurrent(indexList);
                fillIndex(-1);
            }
        }
        else if (displayable == indexList)
        {
            if (command == cmdCancel)
            {
                display.setCurrent(reader);
            }
            else if (command == cmdBack)
            {
                // Back from the top level closes the index; from a sub-level it moves to the
                // parent entry, which indexLookup mode 2 supplies.
                if (indexEntry == -1)
                {
                    display.setCurrent(reader);
                    indexList = null;
                }
                else
                {
                    // fillIndex takes an entry and lists its children, so this shows the parent's
                    // siblings.
                    fillIndex(reader.indexLookup(2, indexEntry));
                }
            }
            else if (indexList.size() > 0)
            {
                // Walks from the first child (mode 1) along next links (mode 4) as many steps as
                // the selected row, so row 2 takes two mode-4 steps.
                int selected = indexList.getSelectedIndex();
                // skip to first sub-list item
                int index = reader.indexLookup(1, indexEntry);
                while (selected > 0)
                {
                    index = reader.indexLookup(4, index);
                    selected--;
                }
                if (command == cmdGoto)
                {
                    // Mode 5 gives the entry's text position.
                    selected = reader.indexLookup(5, index);
                    // Positions outside dataBase..limit cannot be shown, so a warning appears and
                    // the index stays open.
                    if ((selected < reader.dataBase) ||
                        (selected > reader.limit))
                    {
                        Alert alert = new Alert(localize("WARNING"));
                        alert.setTimeout(Alert.FOREVER);
                        alert.setString(localize("NOCURPOS"));
                        // The two-argument form returns to indexList after the alert is dismissed.
                        display.setCurrent(alert, indexList);
                    }
                    else
                    {
                        reader.setSetting(21, selected);   // read position
                        display.setCurrent(reader);
                        indexList = null;
                    }
                }
                else if (command == cmdOpen)
                {
                    fillIndex(index);
                }
            }
        }
        else if (displayable == bookmarkForm)
        {
            if (command == cmdBack)
            {
                display.setCurrent(bookmarkList);
                bookmarkForm = null;
            }
            else if (command == cmdSave)
            {
                // bookmarkList is still alive here and its selection picks the slot; row 0 writes
                // into placeholder slot 0, which saveBookmarks then stores as a new entry.
                int index = bookmarkList.getSelectedIndex();                
                // Saving on an existing row overwrites that bookmark's name and position.
                bookmarkNames[index] = bookmarkNameField.getString();
                bookmarkPositions[index] = reader.getSetting(21);
                saveBookmarks();
                display.setCurrent(reader);
                bookmarkList = null;    
            }
            else if (command == cmdDelete)
            {
                int index = bookmarkList.getSelectedIndex();                
                // A null name is skipped by saveBookmarks, so the bookmark disappears from the
                // store.
                bookmarkNames[index] = null;
                bookmarkPositions[index] = -1;
                saveBookmarks();
                display.setCurrent(reader);
                bookmarkList = null;    
            }            
            else if (command == cmdGoto)
            {
                int index = bookmarkList.getSelectedIndex();                
                // The stored position becomes the read position without range checks.
                reader.setSetting(21, bookmarkPositions[index]);
                display.setCurrent(reader);
                bookmarkList = null;
            }
        }
        else if (displayable == bookmarkList)
        {
            if (command == cmdBack)
            {
               display.setCurrent(reader);
               bookmarkList = null;
            }
            else if (command == cmdSave)
            {
                // The name field is prefilled with the current position as text, such as "1234",
                // so a bookmark always has a default name.
                bookmarkForm = new Form(localize("BOOKMARK"));
                String string = Integer.toString(reader.getSetting(21));
                bookmarkNameField = new TextField(localize("BOOKMARKNAME"),
                    string, 32, TextField.ANY);
                bookmarkForm.append(bookmarkNameField);
                bookmarkForm.append(new StringItem(
                    localize("POSITION") + ": ", string));
                bookmarkForm.addCommand(cmdBack);
                bookmarkForm.addCommand(cmdSave);
                bookmarkForm.setCommandListener(this);
                display.setCurrent(bookmarkForm);
            }
            else if (command == cmdDelete || command == cmdGoto)
            {
                int index = bookmarkList.getSelectedIndex();
                // Row 0 is the placeholder with no stored data, so delete and go-to act only on
                // real bookmarks.
                if (index > 0)
                {
                    bookmarkForm = new Form(localize("BOOKMARK"));
                    bookmarkForm.append(new StringItem(
                        localize("BOOKMARKNAME") + ": ",
                        bookmarkNames[index]));
                    bookmarkForm.append(new StringItem(
                        localize("POSITION") + ": ",
                        Integer.toString(bookmarkPositions[index])));
                    bookmarkForm.addCommand(cmdBack);
                    // The confirming form carries the same command (delete or go-to), which the
                    // bookmarkForm branch then carries out.
                    bookmarkForm.addCommand(command);
                    bookmarkForm.setCommandListener(this);
                    display.setCurrent(bookmarkForm);        
                }
            }
        }
        else if (itemLists.containsKey(displayable))
        {
            // back button
            if (command == cmdDone)
            {
                // The parent list is found before this list is removed from itemLists, because
                // findList reads this list's own depth row.
                List theList = findList(displayable);
                itemLists.remove(displayable);
                if (theList != null)
                {
                    display.setCurrent(theList);
                }
                else
                {
                    // Leaving the root group copies every changed entry of the working copy back
                    // and only then saves and re-lays out.
                    boolean changed = false;
                    for (int f = 0; f < savedSettings.length; f++)
                    {
                        if (reader.properties[f] != savedSettings[f])
                        {
                            reader.properties[f] = savedSettings[f];
                            changed = true;
                        }
                    }
                    if (changed)
                    {
                        reader.saveProperties();
                        // The reader restarts layout at the stored read position.
                        reader.m_StartArticle = reader.properties[21];
                        reader.relayout();
                    }
                    display.setCurrent(reader);
                    okIcon = null;
                    emptyIcon = null;
                }
            }
            else if (command == cmdChange)
            {
                int[][] items = (int[][])itemLists.get(displayable);
                List theList = (List)displayable;
                // The selected row matches the rows array index, since both were filled in the
                // same order.
                int index = theList.getSelectedIndex();
                // item or list?
                if (items[index][1] >= 1000)
                {
                    // Child ids 1000 and above are subgroups and open a nested list; the others
                    // open their editor in mode 1.
                    showOptionGroup(items[index][1]);
                }
                else
                {
                    updateOptionItem(1, theList, items[index]);
                }
            }
        }
        else if (editingOption)
        {
            if (command == cmdDone)
            {
                // With item null, findList returns the top-most open group, which is the one whose
                // editor is showing.
                List theList = findList(null);
                int[][] items = (int[][])itemLists.get(theList);
                updateOptionItem(2, theList, items[theList.getSelectedIndex()]);                
            }
            else if (command == cmdChange)
            {
                // Opens a slider for the selected color component, 0..255 in steps of 16, starting
                // from its current value.
                valueSlider = new ValueSlider(
                    colorComponents[optionList.getSelectedIndex()], 0, 255, 16);
                valueSlider.addCommand(cmdCancel);
                valueSlider.addCommand(cmdOk);
                valueSlider.addCommand(cmdCancel);
                valueSlider.setCommandListener(this);
                display.setCurrent(valueSlider);            
            }
            else if (colorComponents != null && displayable == valueSlider)
            {
                // Component slider: OK stores the value and redraws that row's swatch; any command
                // returns to the color list.
                int item = optionList.getSelectedIndex();
                if (command == cmdOk)
                {
                    colorComponents[item] = valueSlider.value;
                    // Mode 1000 + n redraws row n of the color list.
                    updateOptionItem(1000 + item, optionList, null);
                }
                display.setCurrent(optionList);
                valueSlider = null;
            }
            else
            {
                // OK or cancel from an option editor
                List theList = findList(null);
                // Returning to the parent group on cancel leaves savedSettings as it was, since
                // editors write only in mode 2.
                if (command == cmdOk)
                {
                    int[][] items = (int[][])itemLists.get(theList);
                    updateOptionItem(2, theList,
                        items[theList.getSelectedIndex()]);
                }
                else if (command == cmdCancel)
                {
                    display.setCurrent(theList);
                }
            }
        }    
    }

    /**
     replaces every occurrence of a sub-string with another string
     @param        str                string to scan
     @param        from               search string
     @param        to                 replacement string
    */        
    public static String replace(String str, String from, String to)
    {
        // Scans every start index where a full match could still fit; on a match it appends the
        // replacement and jumps past the match, otherwise it copies one character.
        StringBuffer buffer = new StringBuffer();
        
        char[] string = str.toCharArray();
        char[] find = from.toCharArray();
        int f = 0;
        // If str is shorter than from, the loop never runs and the whole string is copied by the
        // final append.
        for (f = 0; f < str.length() - from.length() + 1; f++)
        {
            if(from.equals(new String(string, f, from.length())))
            {
                buffer.append(to);
                // The loop's f++ adds the last step, so f lands just after the match.
                f += from.length() - 1;
            }
            else
            {
                buffer.append(string[f]);
            }
        }
        // Copies the tail shorter than from. For example replace("a\\nb", "\\n", "\n") copies 'a',
        // replaces at index 1, ends the loop at f = 3, and appends "b".
        buffer.append(new String(string, f, str.length() - f));

        return(buffer.toString());
    }

    /**
    get localized text by name
    @param        name                string resource name
    @return text in current localization
    */
    public static String localize(String name)
    {
        // A missing key yields the key in angle brackets, so absent translations show up in the
        // UI.
        if (strings.get(name) == null)
        {
            return new String("<" + name + ">");
        }
        return (String)strings.get(name);
    }

    /**
     fill list box with items of a given level
     @param        index                root item index
    */
    public final void fillIndex(int index)
    {        
        // is subindex list empty?
        if (reader.indexLookup(0, index) == 0)
        {
            // When indexLookup mode 0 gives 0 the entry has no children, and the current level
            // stays shown.
            Alert alert = new Alert(localize("WARNING"));
            alert.setTimeout(Alert.FOREVER);
            alert.setString(localize("NOSUBINDEX"));
            // The menu has already asked for the list again, and an alert shown with
            // setCurrent(alert) comes after that and returns to it.
            display.setCurrent(alert);
            return;
        }
        
        // remove all items
        indexList.setCommandListener(null);
        // The listener is removed while the list is rebuilt, so no command can act on a
        // half-filled list.
        while (indexList.size() > 0)
        {
            indexList.delete(0);
        }
        // indexEntry is updated only after the empty check, so a refused move keeps the old level.
        indexEntry = index;
        
        // populate list with strings from lowest level
        int entry = reader.indexLookup(1, indexEntry);
        // Children are linked from mode 1 through mode 4 until a negative value ends the chain.
        while (entry >= 0)
        {
            indexList.append(reader.GetString(entry), null);
            entry = reader.indexLookup(4, entry);
        };
        indexList.setCommandListener(this);
    }
    
    // bookmark management
    private static void loadBookmarks()
    {        
        RecordStore store = null;
        try
        {
            // Opening with true creates the store when it is absent, so a first run gets an empty
            // bookmark set.
            store = RecordStore.openRecordStore("bookmarks", true);        
            if (store.getNumRecords() > 0)
            {
                DataInputStream input;
                // Everything is in record 1: an int count, then for each bookmark an int length,
                // that many chars and an int position, as saveBookmarks writes it.
                byte data[] = store.getRecord(1);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                input = new DataInputStream(inputStream);        
                int bookmarkCount = input.readInt();
                // One extra slot is kept at index 0 for the placeholder row.
                bookmarkPositions = new int[bookmarkCount + 1];
                bookmarkNames = new String[bookmarkCount + 1];
                // Entries fill slots 1..count, so a count of 2 fills slots 1 and 2.
                for (int f = 1; f < bookmarkCount + 1; f++)
                {
                    int nameLength = input.readInt();
                    char[] stringData = new char[nameLength];
                    for (int k = 0; k < nameLength; k++)
                    {
                        stringData[k] = input.readChar();
                    }
                    bookmarkNames[f] = new String(stringData);
                    bookmarkPositions[f] = input.readInt();
                }
                input.close();
            }
            else
            {
                bookmarkPositions = new int[1];
                bookmarkNames = new String[1];
            }
            // Slot 0 is reset here even when the record was read, so a name saved into it earlier
            // never reappears as the placeholder.
            bookmarkPositions[0] = -1;
            bookmarkNames[0] = null;
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // A record that cannot be read still closes the store.
            try
            {
                store.closeRecordStore();
            }
            catch (Exception closed)
            {
            }
        }
    }
    
    private static void saveBookmarks()
    {
        try
        {
            DataOutputStream output;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            output = new DataOutputStream(outputStream);

            // Counts only non-null names, so deleted entries and an unused placeholder are left
            // out and indices shift down on the next load.
            int count = 0;
            for (int f = 0; f < bookmarkNames.length; f++)
            {
                if (bookmarkNames[f] != null)
                {
                    count++;
                }
            }
            // The count comes first so loadBookmarks can size its arrays before reading entries.
            output.writeInt(count);
            for (int f = 0; f < bookmarkNames.length; f++)
            {
                if (bookmarkNames[f] != null)
                {
                    // The length prefix lets the reader know how many two-byte chars follow.
                    output.writeInt(bookmarkNames[f].length());
                    for (int k = 0; k < bookmarkNames[f].length(); k++)
                    {
                        output.writeChar(bookmarkNames[f].charAt(k));
                    }
                    output.writeInt(bookmarkPositions[f]);
                }
            }
  
            output.flush();
            output.close();
            // The arrays are dropped after every save, so loadBookmarks must run before they are
            // used again; the bookmarks command does this each time.
            bookmarkNames = null;
            bookmarkPositions = null;
            byte data[] = outputStream.toByteArray();
            
            try
            {
                RecordStore store = RecordStore.openRecordStore("bookmarks", true);
                // Record 1 is overwritten when present, otherwise created, so the store keeps a
                // single record.
                if (store.getNumRecords() > 0)
                {
                    store.setRecord(1, data, 0, data.length);
                }
                else
                {
                    store.addRecord(data, 0, data.length);
                }
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
        }
    }
        
    /**
     get localized name of option or option group
    */
    public static String optionName(int option)
    {
        // Maps an option or group id to a language key; unknown ids fall back to "<???>".
        String optionName = null;
        switch (option)
        {
        case 0:
            optionName = "DROW";
            break;
        case 1:
            optionName = "WORDWRAP";
            break;
        case 2:
            optionName = "FONT";
            break;
        case 3:
            optionName = "ALIGNWIDTH";
            break;
        case 4:
            optionName = "VPROGRESS";
            break;
        case 5:
            optionName = "GPROGRESS";
            break;
        case 6:
            optionName = "ROTATE";
            break;
        case 7:
            optionName = "FULLSCREEN";
            break;
        case 8:
            optionName = "AUTOSCROLL";
            break;
        case 9:
            optionName = "AUTOSCROLLTIME";
            break;
        case 1000:
            optionName = "OPTIONS";
            break;
        case 10:
            optionName = "SCROLLTIME";
            break;
        case 11:
            optionName = "COLORBG";
            break;
        case 12:
            optionName = "COLORTEXT";
            break;
        case 13:
            optionName = "COLOR";
            break;
        case 14:
            optionName = "LEFT";
            break;
        case 15:
            optionName = "RIGHT";
            break;
        case 16:
            optionName = "TOP";
            break;
        case 17:
            optionName = "BOTTOM";
            break;
        case 18:
            optionName = "LIGHT";
            break;        
        case 1001:
            optionName = "PROGRESS";
            break;
        case 1002:
            optionName = "COLORS";
            break;
        case 1003:
            optionName = "OFFSET";
            break;
        case 1004:
            optionName = "SCROLL";
            break;
        };

        String result = new String("<???>");
        if (optionName != null)
        {
            result = localize(optionName);
        }
            
        return result;
    };

    /**
     show list of options that contains given option
     @param           option            item group name or option ID
    */
    public final void showOptionGroup(int option)
    {
        // Builds the list for one group from menuLayout, registers it in itemLists and shows it.
        String groupName = optionName(option);
        List optionGroup = new List(groupName, List.IMPLICIT);
                
        // are fonts different?
        boolean differentFonts = false;
        // The font option (id 2) is offered only if at least two of the three system font sizes
        // differ in height; equal heights make the choice pointless.
        int[] sizes = new int[] {
            Font.SIZE_SMALL,
            Font.SIZE_MEDIUM,
            Font.SIZE_LARGE
        };
        
        // Compares each size with the one before it and stops at the first difference.
        Font oldFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[0]);
        for (int f = 1; f < sizes.length && !differentFonts; f++)
        {
            Font newFont = Font.getFont(
                Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[f]);
            if (oldFont.getHeight() != newFont.getHeight())
            {
                differentFonts = true;
            }
            oldFont = newFont;
        }
        
        // count options
        int itemCount = 0;
        // Counted first because the rows array must be sized before filling.
        for (int f = 0; f < menuLayout.length; f += 2)
        {
            if (menuLayout[f] == option &&
                (menuLayout[f + 1] != 2 || differentFonts))
            {
                itemCount++;
            }
        }

        // specify list
        int[][] list = new int[itemCount][4];

        // store items with parent, position and list index
        int pos = 0;
        for (int f = 0; f < menuLayout.length; f += 2)
        {
            if (menuLayout[f] == option &&
                (menuLayout[f + 1] != 2 || differentFonts))
            {
                // Copies the (parent, child) pair into row columns 0 and 1.
                System.arraycopy(menuLayout, f, list[pos], 0, 2);
                // remember position in list
                list[pos][2] = pos;
                // also store current lists count for easier back mapping
                list[pos][3] = itemLists.size();
                // An empty row is appended first so that updateOptionItem can set the label at
                // that position.
                optionGroup.append("", null);   // to get right dimension
                // Mode 3 builds the editor off screen and reads its value back only to produce the
                // "name: value" label or swatch.
                updateOptionItem(3, optionGroup, list[pos]);
                pos++;
            }
        }
        // Registered after the loop, so this list's depth equals the map size at creation.
        itemLists.put(optionGroup, list);
        optionGroup.addCommand(cmdDone);
        optionGroup.addCommand(cmdChange);
        optionGroup.setCommandListener(this);
        display.setCurrent(optionGroup);
    }

    /**
     create, show or apply a single option editor
     @param           mode             1-open editor, 2-take value from editor, 3-create editor and update label,
                                       1000+n-update label of color component n
     @param           list             option list that holds the item
     @param           item             item in option group; index in list
    */
    public final void updateOptionItem(int mode, List list, int[] item)
    {
        // update color label within option list
        if (colorComponents != null && mode >= 1000)
        {
            // Mode 1000 + n redraws only color row n from colorComponents; item is not used.
            int component = mode - 1000;
            
            String[] colors = new String[]
            {
                "RED",
                "GREEN",
                "BLUE"
            };
            
            // A 12x12 swatch filled with the single component.
            Image img = Image.createImage(12,12);
            Graphics gfx = img.getGraphics();
            // Subtraction binds tighter than the shift, so the value is shifted by 16 - component
            // * 8: red by 16, green by 8, blue by 0, giving a pure-channel color.
            gfx.setColor(colorComponents[component] << 16 - component * 8);
            gfx.fillRect(0, 0, img.getWidth(), img.getHeight());                
            // Lists take immutable images, so the swatch is copied into one.
            list.set(component,
                localize(colors[component]) + ": " +
                Integer.toString(colorComponents[component]),
                Image.createImage(img));
        }
        else
        {
            // indices of option item and its option
            int index = item[2];
            // Columns 2 and 1 of the row are the list position and the option id.
            int option = item[1];
            
            // name of option
            String optionName = optionName(option);

            if (option >= 1000)
            {
                // subparameter group
                list.set(index, optionName, null);
            }
            else
            {
                // Reads the five spec fields of this option, for example option 14 at offsets 70
                // to 74.
                int optionType = optionSpecs[option * 5 + 0];
                int optionComposition = optionSpecs[option * 5 + 1];
                int minimum = optionSpecs[option * 5 + 2];
                int maximum = optionSpecs[option * 5 + 3];
                int step = optionSpecs[option * 5 + 4];
                
                if (mode == 1 || mode == 3)
                {
                    // boolean, numeric and enumerated parameter
                    // (enumerations are differentiated by their option)
                    
                    switch (optionType)
                    {
                    case 0:
                        {
                            optionList = new List(optionName, List.IMPLICIT);
                            int currentItem = -1;
                            switch (optionComposition)
                            {
                            case 0:
                                // boolean
                                optionList.append(localize("NO"), emptyIcon);
                                optionList.append(localize("YES"), emptyIcon);
                                // Boolean values 0 and 1 are used directly as the row index for NO
                                // and YES.
                                currentItem = savedSettings[option];
                                break;
                            case 1:
                                // numeric
                                for (int i = minimum; i <= maximum; i += step)
                                {
                                    optionList.append(Integer.toString(i), emptyIcon);
                                }
                                // minimum is 0 in every numeric spec row, so row index and stored
                                // value coincide; for options 14 to 17 rows 0..8 show 0..8.
                                currentItem = savedSettings[option] + minimum;
                                break;
                            case 2:
                                // enumerated
                                switch (option)
                                {
                                case 2:
                                    optionList.append(localize("SMALL"), emptyIcon);
                                    optionList.append(localize("MEDIUM"), emptyIcon);
                                    optionList.append(localize("LARGE"), emptyIcon);
                                    break;
                                case 8:
                                    optionList.append(localize("AUTONO"), emptyIcon);
                                    optionList.append(localize("AUTOROW"), emptyIcon);
                                    optionList.append(localize("AUTOPAGE"), emptyIcon);
                                    optionList.append(localize("AUTOPIXEL"), emptyIcon);
                                    break;
                                case 18:
                                    optionList.append(localize("YES"), emptyIcon);
                                    optionList.append(localize("NO"), emptyIcon);
                                    optionList.append(localize("DEFAULT"), emptyIcon);
                                    break;
                                case 6:
                                    optionList.append(localize("0GR"), emptyIcon);
                                    optionList.append(localize("90GR"), emptyIcon);
                                    optionList.append(localize("180GR"), emptyIcon);
                                    optionList.append(localize("270GR"), emptyIcon);
                                    break;
                                }
                                // Enumerations store the row index, so for option 18 the value 2
                                // selects DEFAULT.
                                currentItem = savedSettings[option];
                                break;
                            }
                            
                            // The current value's row gets the ok icon and the selection.
                            optionList.set(currentItem,
                                optionList.getString(currentItem), okIcon);
                            optionList.setSelectedIndex(currentItem, true);
                            // Mode 1 shows the editor; mode 3 only builds it so the label can be
                            // read from it.
                            if (mode == 1)
                            {
                                optionList.addCommand(cmdCancel);
                                optionList.addCommand(cmdOk);
                                optionList.setCommandListener(this);
                                display.setCurrent(optionList);
                            }
                        }
                        break;
                    case 1:
                        // The slider starts at the stored value and is limited by the option's
                        // minimum, maximum and step.
                        valueSlider = new ValueSlider(
                            savedSettings[option], minimum, maximum, step);
                        if (mode == 1)
                        {
                            valueSlider.addCommand(cmdCancel);
                            valueSlider.addCommand(cmdOk);
                            valueSlider.setCommandListener(this);
                            display.setCurrent(valueSlider);
                        }
                        break;
                    case 2:
                        {
                            // Splits the stored RGB into components, for example 0x336699 gives
                            // 51, 102, 153 at indices 0, 1, 2.
                            colorComponents = new int[3];
                            optionList = new List(optionName, List.IMPLICIT);

                            // assign components as colors
                            int color = savedSettings[option];

                            // cache component values
                            for (int j = 16; j >= 0; j -= 8)
                            {
                                // optionList.size() is the current row count, so the three passes
                                // fill components 0, 1, 2 in the order red, green, blue.
                                colorComponents[optionList.size()] = (color
                                    >> j) & 0xFF;
                                optionList.append("", null);
                                // The empty row is appended first so mode 1000 + n can set it with
                                // its swatch.
                                updateOptionItem(1000 + optionList.size() - 1,
                                    optionList, null);
                            }

                            // add buttons
                             if (mode == 1)
                            {
                                optionList.addCommand(cmdDone);
                                optionList.addCommand(cmdChange);
                                optionList.setCommandListener(this);
                                display.setCurrent(optionList);
                            }
                        }
                        break;
                    }
                    // Set in modes 1 and 3; mode 3 clears it again in the block below.
                    editingOption = true;
                }
                // Mode 2 takes the value from the editor; mode 3 reads back the just-built editor
                // to label the row.
                if (mode == 2 || mode == 3)
                {
                    switch (optionType)
                    {
                    case 0:
                        list.set(index, optionName + ": " +
                            optionList.getString(optionList.getSelectedIndex()), null);
                        switch (optionComposition)
                        {
                        case 0:
                            // Writes to the working copy only; reader.properties changes when the
                            // root group is closed.
                            savedSettings[option] = optionList.getSelectedIndex();
                            break;
                        case 1:
                            // Inverse of the index mapping above; with minimum 0 the selected row
                            // is stored as is.
                            savedSettings[option] = optionList.getSelectedIndex() - minimum;
                            break;
                        case 2:
                            savedSettings[option] = optionList.getSelectedIndex();
                            break;
                        }
                        optionList = null;
                        break;
                    case 1:
                        list.set(index, optionName + ": " +
                            Integer.toString(valueSlider.value), null);
                        // The slider value is stored unchanged, for example 64 for a scroll time.
                        savedSettings[option] = valueSlider.value;
                        valueSlider = null;
                        break;
                    case 2:
                        // Rebuilds the RGB from red, green and blue, so 51, 102, 153 give
                        // 0x336699.
                        savedSettings[option] = colorComponents[2] |
                            (colorComponents[1] << 8) |
                            (colorComponents[0] << 16);
                        colorComponents = null;
                        optionList = null;
                        // set image instead of text
                        Image img = Image.createImage(12,12);
                        Graphics gfx = img.getGraphics();
                        gfx.setColor(savedSettings[option]);
                        gfx.fillRect(0, 0, img.getWidth(), img.getHeight());                
                        // Color rows show the name plus a swatch instead of a numeric value.
                        list.set(index, optionName, Image.createImage(img));
                        break;
                    }
                    // Ends editing and returns to the top-most registered option group.
                    editingOption = false;            
                    display.setCurrent(findList(null));
                }
            }
        }
    }

    /**
       find parent list of specified item or "main" list
       @param        item                 item to look for its parent list
    */        
    public final List findList(Object item)
    {
        List result = null;
        // With a list given, looks for the list one depth level above it; a root list (depth 0)
        // has no parent, and the result is null.
        if (item != null)
        {
            int[][] items = (int[][])itemLists.get(item);
            // Depth is read from row 0, which holds the same depth as every row of the list.
            int parentDepth = items[0][3] - 1;
            if (parentDepth >= 0)
            {
                // search for list
                Enumeration lists = itemLists.keys();
                // Scans all registered lists and keeps the first whose depth equals the parent
                // depth; nested groups are opened one level at a time, so only one list has each
                // depth.
                while (lists.hasMoreElements() && result == null)
                {
                    result = (List)lists.nextElement();
                    // check list item offset
                    items = (int[][])itemLists.get(result);
                    if (items[0][3] != parentDepth)
                    {
                        result = null;
                    }
                }
            }
        }
        else
        {
            // search for the most recently opened list
            Enumeration items = itemLists.keys();
            // Without an item, returns the list whose depth is size - 1, the most recently
            // registered one; with an empty map the result is null.
            while (items.hasMoreElements() && result == null)
            {
                result = (List)items.nextElement();
                int[][] listData  = (int[][])itemLists.get(result);
                // For example with the root (depth 0) and a subgroup (depth 1) open, size is 2 and
                // the subgroup is returned.
                if (itemLists.size() - 1 != listData[0][3])
                {
                    result = null;
                }
            }
        }
        return result;
    }
}
