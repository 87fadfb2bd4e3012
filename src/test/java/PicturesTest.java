/*
 * Checks how pictures named in the book text are laid out and drawn, how a picture whose bytes are
 * not a PNG is drawn, and how cover memory is kept under the cache limit. Each test writes its own
 * files into the test classes directory and starts a new book.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PicturesTest {
    /** The slot of the line that starts at the first picture, and its top in the view. */
    static int[] pictureLine(PageReader reader) {
        // Walks from slot 0, summing the heights of the slots above, until a line starts with
        // m_CRSymbol, taken here as the byte that opens a picture line. Returns null if none is
        // visible.
        int top = 0;
        for (int line = 0; line < reader.visibleLines; line++) {
            if (reader.getByteAt(reader.lineStarts[line]) == reader.m_CRSymbol) {
                return new int[] {line, top};
            }
            top += reader.lineSizes[line] & 0xFFFF;
        }
        return null;
    }

    /** A picture entry whose bytes are no PNG. */
    static void writeBrokenPicture() throws Exception {
        // Writes forty bytes, zero except for two, so the file is not a PNG.
        byte[] broken = new byte[40];
        broken[19] = 32;
        broken[23] = 32;
        Files.write(new File(Phone.CLASSES, "broken.png").toPath(), broken);
    }

    @Test
    public void picturesAreLaidOutAndDrawnAndBadOnesAreRedBoxes() throws Exception {
        PageReader reader = Phone.start(Phone.SAMPLE);
        byte[] png = Files.readAllBytes(new File("book/lighthouse.png").toPath());
        Image picture = Image.createImage(png, 0, png.length);
        int[] line = pictureLine(reader);
        // A picture line is as tall as the picture, and the picture is drawn from the left edge at
        // the line's top; every third pixel is compared.
        assertEquals(picture.getHeight(), reader.lineSizes[line[0]] & 0xFFFF);
        for (int x = 0; x < picture.getWidth(); x += 3) {
            for (int y = 0; y < picture.getHeight(); y += 3) {
                assertEquals(Phone.pixel(picture, x, y), Phone.pixel(reader.bufferImage, x, line[1] + y));
            }
        }

        writeBrokenPicture();
        reader = Phone.start(Phone.write("broken.txt", "{broken.png} and text"));
        line = pictureLine(reader);
        // A broken picture takes one line of the first font.
        assertEquals(reader.fonts[0].getHeight(), reader.lineSizes[line[0]] & 0xFFFF);
        int bottom = line[1] + reader.fonts[0].getHeight() - 1;
        // Red is expected at the line's bottom-left pixel and at (7, bottom - 7), with background
        // just above the box's left edge at bottom - 8.
        assertEquals(0xFF0000, Phone.pixel(reader.bufferImage, 0, bottom));
        assertEquals(0xFF0000, Phone.pixel(reader.bufferImage, 7, bottom - 7));
        assertEquals(reader.getSetting(11), Phone.pixel(reader.bufferImage, 0, bottom - 8));
    }

    @Test
    public void coversOverTheMemoryLimitDropTheEarliestCover() throws Exception {
        writeBrokenPicture();
        // The book names lighthouse.png, so the file must sit beside it on the test classpath.
        Files.copy(new File("book/lighthouse.png").toPath(), new File(Phone.CLASSES, "lighthouse.png").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        final PageReader reader = Phone.start(Phone.write("covers.txt",
            "{broken.png} a\n{lighthouse.png} b\n{lighthouse.png} c"));
        // a 48 x 44 cover costs 32 + 48 * 44 * 3 bytes
        int cover = 32 + 48 * 44 * 3;
        // room for one cover, then for none: the newest cover is kept either way
        int[] limits = {2 * cover - 1, 1000};
        for (int i = 0; i < limits.length; i++) {
            // initCache is called with a new limit before each layout from position 0, which loads
            // the covers again.
            reader.initCache(4, limits[i]);
            Phone.run(new Runnable() {
                public void run() {
                    reader.setSetting(21, 0);
                }
            });
            // Either limit ends with exactly one cover's bytes counted.
            assertEquals(cover, reader.m_TotalMem);
        }
    }
}
