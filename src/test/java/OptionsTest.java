/*
 * Sets reader options through the options lists and checks their effect on settings, layout and
 * pixels. All tests share one reader on the sample book, and each option set through Phone.option
 * is applied and saved. Tests therefore put back the options that would change the others' layout,
 * such as rotation and the left margin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    static PageReader reader;

    @BeforeClass
    public static void startSample() throws Exception {
        reader = Phone.start(Phone.SAMPLE);
    }

    @Test
    public void listsShowValuesAndDoneAppliesAndSavesChanges() throws Exception {
        Phone.menu(SeBook.cmdOptions);
        List top = (List) Phone.current();
        String[] rows = {"Word wrap: No", "Justify: Yes", "Line spacing: 0", "Font size: Medium", "Rotate: 0 degrees",
            "Progress", "Colours", "Margins", "Scrolling", "Backlight: Default"};
        assertEquals(rows.length, top.size());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], top.getString(i));
        }
        Phone.choose("Word wrap", SeBook.cmdChange);
        List values = (List) Phone.current();
        // The list opens on the current value, and the selected row's image differs from the other
        // rows'.
        assertEquals(0, values.getSelectedIndex());
        assertNotEquals(values.getImage(0), values.getImage(1));
        Phone.choose("Yes", SeBook.cmdOk);
        // OK updates the row label at once.
        assertEquals("Word wrap: Yes", top.getString(0));
        Phone.choose("Justify", SeBook.cmdChange);
        Phone.choose("No", SeBook.cmdCancel);
        assertEquals("Justify: Yes", top.getString(1));

        Phone.choose("Margins", SeBook.cmdChange);
        Phone.choose("Left margin", SeBook.cmdChange);
        Phone.choose("3", SeBook.cmdOk);
        assertEquals("Left margin: 3", ((List) Phone.current()).getString(0));
        Phone.command(SeBook.cmdDone);
        assertEquals(top, Phone.current());
        // The group's Done returns to the top list but applies nothing yet: setting 14 is still 0
        // here and reads 3 only after the top list's Done.
        assertEquals(0, reader.getSetting(14));
        Phone.command(SeBook.cmdDone);
        assertEquals(reader, Phone.current());
        assertEquals(1, reader.getSetting(1));
        assertEquals(1, reader.getSetting(3));
        // A left margin of 3 takes 3 pixels from the view width, and column 2, inside the margin,
        // is painted in the background colour from setting 11.
        assertEquals(reader.getWidth() - 3, reader.viewWidth);
        Image screen = Phone.screen();
        for (int y = 0; y < 50; y++) {
            assertEquals(reader.getSetting(11), Phone.pixel(screen, 2, y));
        }

        Phone.menu(SeBook.cmdExit);
        reader = Phone.start(Phone.SAMPLE);
        assertEquals(1, reader.getSetting(1));
        assertEquals(3, reader.getSetting(14));
        // Puts the margin back to 0 so later tests lay out the full width.
        Phone.option("Left margin", "0", "Margins");
    }

    /**
     * Returns true when every visible line whose lineInfo is above 0 ends on a byte code below
     * m_BreakSymbolsCount, which these checks treat as the break symbols.
     */
    static boolean wrappedAtBreaks() {
        boolean breaks = true;
        for (int i = 0; i < reader.visibleLines; i++) {
            if (reader.lineInfo[i] > 0) {
                breaks &= reader.getByteAt(reader.lineEnds[i]) < reader.m_BreakSymbolsCount;
            }
        }
        return breaks;
    }

    @Test
    public void wordWrapEndsLinesAtBreakSymbols() throws Exception {
        // Without word wrap, at least one such line in the sample book ends elsewhere.
        Phone.option("Word wrap", "No");
        assertFalse(wrappedAtBreaks());
        Phone.option("Word wrap", "Yes");
        assertTrue(wrappedAtBreaks());
    }

    @Test
    public void fontSizeSetsLineHeights() throws Exception {
        Phone.option("Font size", "Large");
        // The low 16 bits of a lineSizes entry hold the line's height, expected here to equal the
        // font height. Face 0 and style 0 are the system face and the plain style.
        assertEquals(Font.getFont(0, 0, Font.SIZE_LARGE).getHeight(), reader.lineSizes[reader.topLine] & 0xFFFF);
        Phone.option("Font size", "Small");
        assertEquals(Font.getFont(0, 0, Font.SIZE_SMALL).getHeight(), reader.lineSizes[reader.topLine] & 0xFFFF);
    }

    @Test
    public void rotateTurnsThePageAQuarter() throws Exception {
        Phone.option("Rotate", "90 degrees");
        // A quarter turn swaps the view's width and height.
        assertEquals(reader.getHeight(), reader.viewWidth);
        assertEquals(reader.getWidth(), reader.viewHeight);
        Image screen = Phone.screen();
        for (int x = 0; x < reader.viewWidth; x += 7) {
            for (int y = 0; y < reader.viewHeight; y += 5) {
                // Buffer pixel (x, y) lands on screen at (y, viewWidth - 1 - x), so the buffer's
                // left column becomes the screen's bottom row. Every 7th column and 5th row is
                // sampled.
                assertEquals(Phone.pixel(reader.bufferImage, x, y), Phone.pixel(screen, y, reader.viewWidth - 1 - x));
            }
        }
        // Rotation is put back for the tests that follow.
        Phone.option("Rotate", "0 degrees");
    }

    @Test
    public void backlightYesNoAndDefault() throws Exception {
        Phone.option("Backlight", "Yes");
        // DeviceControl.lights records the last level set for each light. -1 is stored first so it
        // can be seen that Default sets nothing.
        assertEquals(0, DeviceControl.lights[0]);
        Phone.option("Backlight", "No");
        assertEquals(255, DeviceControl.lights[0]);
        DeviceControl.lights[0] = -1;
        Phone.option("Backlight", "Default");
        assertEquals(-1, DeviceControl.lights[0]);
    }

    @Test
    public void progressMarksAreDrawnWhenOn() throws Exception {
        Phone.option("Vertical progress", "Yes", "Progress");
        Phone.option("Horizontal progress", "Yes", "Progress");
        Phone.run(new Runnable() {
            public void run() {
                reader.setSetting(21, reader.limit / 2);
            }
        });
        int red = reader.getSetting(13);
        // Each mark sits at the page top's share of the text. For example, a view 300 high with
        // the top halfway through the text puts the vertical mark near row 150, which is checked
        // one pixel further in.
        int row = reader.viewHeight * (Phone.top() - reader.dataBase) / reader.m_TextLength;
        int column = reader.viewWidth * (Phone.top() - reader.dataBase) / reader.m_TextLength;
        assertEquals(red, Phone.pixel(reader.bufferImage, reader.viewWidth - 1, row + 1));
        assertEquals(red, Phone.pixel(reader.bufferImage, column + 1, reader.viewHeight - 1));
        Phone.option("Vertical progress", "No", "Progress");
        Phone.option("Horizontal progress", "No", "Progress");
        // Once the marks are off, those pixels show the page instead of the mark colour from
        // setting 13.
        assertNotEquals(red, Phone.pixel(reader.bufferImage, reader.viewWidth - 1, row + 1));
        assertNotEquals(red, Phone.pixel(reader.bufferImage, column + 1, reader.viewHeight - 1));
    }
}
