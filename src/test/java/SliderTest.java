/*
 * Drives the ValueSlider screens the reader opens for go to position, line spacing and colour
 * channels, pressing keys on the slider itself through Phone.slide. One reader on the sample book
 * is shared, and saved settings carry over to later starts.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SliderTest {
    static PageReader reader;

    @BeforeClass
    public static void startSample() throws Exception {
        reader = Phone.start(Phone.SAMPLE);
    }

    @Test
    public void goToPositionMovesThePageAndBackKeepsIt() throws Exception {
        Phone.menu(SeBook.cmdGotoTo);
        ValueSlider slider = (ValueSlider) Phone.current();
        assertEquals(reader.getSetting(21), slider.value);
        Phone.slide(Canvas.KEY_NUM6);
        Phone.slide(Canvas.KEY_NUM6);
        Phone.slide(Canvas.KEY_NUM2);
        // Two steps of 1 plus one tenth of the range: starting from 0, the range spans limit - 1
        // positions, so (limit - 1) / 10 is added to 2.
        int position = 2 + (reader.limit - 1) / 10;
        assertEquals(position, slider.value);
        Phone.command(SeBook.cmdGoto);
        assertEquals(reader, Phone.current());
        assertEquals(position, Phone.top());

        Phone.menu(SeBook.cmdGotoTo);
        // Twelve tenths exceed the whole range, so the value is clamped at its minimum,
        // reader.dataBase.
        for (int i = 0; i < 12; i++) {
            Phone.slide(Canvas.KEY_NUM8);
        }
        assertEquals(reader.dataBase, ((ValueSlider) Phone.current()).value);
        Phone.command(SeBook.cmdBack);
        // Back leaves the page where the last Goto put it.
        assertEquals(position, Phone.top());
    }

    @Test
    public void lineSpacingSliderIsSavedAndCancelKeepsIt() throws Exception {
        Phone.menu(SeBook.cmdOptions);
        Phone.choose("Line spacing", SeBook.cmdChange);
        Phone.slide(Canvas.KEY_NUM6);
        // The line spacing slider steps by 1.
        Phone.slide(Canvas.KEY_NUM6);
        Phone.command(SeBook.cmdOk);
        assertEquals("Line spacing: 2", ((List) Phone.current()).getString(2));
        Phone.choose("Line spacing", SeBook.cmdChange);
        Phone.slide(Canvas.KEY_NUM6);
        // Cancel leaves the saved spacing at 2.
        Phone.command(SeBook.cmdCancel);
        Phone.command(SeBook.cmdDone);
        assertEquals(reader, Phone.current());
        assertEquals(2, reader.getSetting(0));
        // The line height is the font height plus the spacing.
        assertEquals(reader.fonts[0].getHeight() + 2, reader.lineSizes[reader.topLine] & 0xFFFF);

        Phone.menu(SeBook.cmdExit);
        reader = Phone.start(Phone.SAMPLE);
        assertEquals(2, reader.getSetting(0));
    }

    @Test
    public void colourEditorPaintsTheBackground() throws Exception {
        Phone.menu(SeBook.cmdOptions);
        Phone.choose("Colours", SeBook.cmdChange);
        Phone.choose("Background", SeBook.cmdChange);
        List colour = (List) Phone.current();
        assertEquals("Red: 255", colour.getString(0));
        assertEquals("Green: 255", colour.getString(1));
        assertEquals("Blue: 255", colour.getString(2));
        Phone.choose("Green", SeBook.cmdChange);
        // The channel steps by 16, so one step down takes 255 to 239.
        Phone.slide(Canvas.KEY_NUM4);
        Phone.command(SeBook.cmdOk);
        assertEquals("Green: 239", colour.getString(1));
        // The three Dones leave the colour list, the Colours group and the options list.
        Phone.command(SeBook.cmdDone);
        Phone.command(SeBook.cmdDone);
        Phone.command(SeBook.cmdDone);
        // This is green at 0xEF, with red and blue at 0xFF.
        assertEquals(0xFFEFFF, reader.getSetting(11));
        assertEquals(0xFFEFFF, Phone.pixel(Phone.screen(), reader.getWidth() - 4, 2));
    }
}
