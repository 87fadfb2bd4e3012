/*
 * Packs a text of about 50000 characters and checks that it decodes whole from start to end. It
 * then calls initCache again and decodes ranges from the end back toward the start, each one lying
 * before the one read last.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LongBookTest {
    @Test
    public void longTextReadsOnAcrossFilesAndDecodesAgainBackward() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; text.length() < 50000; i++) {
            text.append("Line ").append(i).append(" of the tide tables, ").append(i * 7 % 13).append(" knots.\n");
        }
        // Drops the final line break, so the text ends without one.
        text.setLength(text.length() - 1);
        PageReader reader = Phone.start(Phone.write("long.txt", text.toString()));
        assertEquals(text.length(), reader.limit);
        assertEquals(text.toString(), Phone.text(0, reader.limit));

        reader.initCache(1000, 100000);
        assertEquals(text.substring(49000, 49100), Phone.text(49000, 49100));
        assertEquals(text.substring(45000, 45100), Phone.text(45000, 45100));
        assertEquals(text.substring(30000, 30100), Phone.text(30000, 30100));
        assertEquals(text.substring(0, 100), Phone.text(0, 100));
    }
}
