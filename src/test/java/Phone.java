/*
 * Every helper builds on run, which queues a step on the display's event thread, waits for it,
 * rethrows its failure on the test thread and then settles. key, command, choose, menu and option
 * chain these steps into user-level actions. display and failure are shared static state, so steps
 * must not overlap, and start must come before any other helper so that display is set.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: packs a book onto the test classpath (ahead of the sample book), starts SeBook in
 * MicroEmulator's headless host, and does on the phone's event thread what a user's key or
 * command does. A new start keeps the host and its record stores, as the phone window's restart
 * does.
 */
public class Phone {
    /**
     * Books and pictures are written here so they sit on the test classpath.
     */
    public static final File CLASSES = new File("target/test-classes");
    public static final File SAMPLE = new File("book/sample.txt");
    private static boolean hostStarted = false;
    /**
     * Holds the throwable from the last step run on the event thread; run clears it before each
     * step.
     */
    private static Throwable failure;
    private static Display display;

    /**
     * Overwrites any file of the same name, so a book or picture can be rewritten between starts.
     */
    public static File write(String name, String text) throws Exception {
        File file = new File(CLASSES, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public static PageReader start(File text) throws Exception {
        // Every start packs the book again with the same title, author and comment.
        BookPacker.pack(text, CLASSES, "The Keeper's Notebook", "A. Keeper", "Free to share");
        if (!hostStarted) {
            hostStarted = true;
            // The first start boots the headless host with the system class loader and with record
            // stores kept in memory.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "SeBook"});
        } else {
            // Later starts reach the host's private singleton by reflection and start the MIDlet
            // again in the same host, which keeps its record stores.
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ((Common) instance.get(null)).initMIDlet(true);
        }
        display = SeBook.display;
        settle();
        return SeBook.reader;
    }

    /** Runs the step on the event thread after what is queued there, and waits for it. */
    public static void run(final Runnable step) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        failure = null;
        // callSerially runs the step after the events already queued, so a step sees the effects
        // of the earlier ones.
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable e) {
                    failure = e;
                }
                done.countDown();
            }
        });
        done.await();
        if (failure != null) {
            throw new AssertionError(failure);
        }
        // Settling lets the repaints and screen changes that the step queued happen before the
        // caller looks.
        settle();
    }

    /** Lets screen changes and paints that are queued on the event thread take place. */
    public static void settle() throws Exception {
        // Three empty rounds: each round's runnable runs after everything queued before it. Work
        // queued by that work is drained as well, up to three levels deep.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            // An exited MIDlet's display runs nothing more.
            if (!done.await(2, TimeUnit.SECONDS)) {
                return;
            }
        }
    }

    public static Displayable current() throws Exception {
        settle();
        return SeBook.display.getCurrent();
    }

    public static void key(final int keyCode) throws Exception {
        run(new Runnable() {
            public void run() {
                // keyPressed goes to the reader even when another screen is current.
                SeBook.reader.keyPressed(keyCode);
            }
        });
    }

    /** A key on the slider that is on screen. */
    public static void slide(final int keyCode) throws Exception {
        // Fails with a ClassCastException when the current screen is not a ValueSlider.
        final ValueSlider slider = (ValueSlider) current();
        run(new Runnable() {
            public void run() {
                slider.keyPressed(keyCode);
            }
        });
    }

    /** The command as the current screen's listener gets it. */
    public static void command(final Command command) throws Exception {
        final Displayable screen = current();
        // The reader's own menu list is handled by the reader, and every other screen by the app.
        final CommandListener listener = screen == SeBook.reader.m_Menu ? SeBook.reader : (SeBook) SeBook.app;
        run(new Runnable() {
            public void run() {
                listener.commandAction(command, screen);
            }
        });
    }

    /** The alert's OK, as its own listener takes it. */
    public static void dismiss() throws Exception {
        // The listener is read by reflection from Alert's private static defaultListener field.
        Field listener = Alert.class.getDeclaredField("defaultListener");
        listener.setAccessible(true);
        final CommandListener alertListener = (CommandListener) listener.get(null);
        final Displayable alert = current();
        run(new Runnable() {
            public void run() {
                alertListener.commandAction(Alert.DISMISS_COMMAND, alert);
            }
        });
    }

    /** Selects the row of the current list that starts with label and runs the given command. */
    public static void choose(String label, Command command) throws Exception {
        List list = (List) current();
        int row = 0;
        // Rows match by prefix, so "Word wrap" finds "Word wrap: No", and the first match wins.
        // With no match, getString fails once row passes the end of the list.
        while (!list.getString(row).startsWith(label)) {
            row++;
        }
        // Selecting the row first lets the listener read it from the list when the command runs.
        list.setSelectedIndex(row, true);
        command(command);
    }

    /** A command from the reader's menu, reached by a soft key. */
    public static void menu(Command command) throws Exception {
        key(-6);
        // The row is chosen with List.SELECT_COMMAND, as a select press on the list sends it.
        choose(command.getLabel(), List.SELECT_COMMAND);
    }

    /** Options, down through the groups, Change on the option, OK on the value, Done back out. */
    public static void option(String option, String value, String... groups) throws Exception {
        menu(SeBook.cmdOptions);
        for (String group : groups) {
            choose(group, SeBook.cmdChange);
        }
        choose(option, SeBook.cmdChange);
        choose(value, SeBook.cmdOk);
        // Sends one Done per group list plus one for the top list. For example, option("Left
        // margin", "0", "Margins") changes Margins, then Left margin, OKs 0 and sends Done twice.
        for (int i = 0; i <= groups.length; i++) {
            command(SeBook.cmdDone);
        }
    }

    public static String text(int from, int to) {
        StringBuffer text = new StringBuffer();
        for (int i = from; i < to; i++) {
            // Masking with 0xFF maps byte values above 127 to indexes 128 to 255 rather than to
            // negative ones. from is included and to is not.
            text.append(SeBook.reader.m_SymbolsEncoding[SeBook.reader.getByteAt(i) & 0xFF]);
        }
        return text.toString();
    }

    public static int top() {
        // lineStarts is indexed by line slot, and topLine is the slot of the top line.
        return SeBook.reader.lineStarts[SeBook.reader.topLine];
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Dropping the alpha byte lets results be compared with 24-bit colours such as 0xFF0000.
        return rgb[0] & 0xFFFFFF;
    }

    /** The screen as paint draws it. */
    public static Image screen() throws Exception {
        // paint draws into a fresh image of the canvas size on the event thread, so the result is
        // what the screen shows, rotation included.
        final Image image = Image.createImage(SeBook.reader.getWidth(), SeBook.reader.getHeight());
        run(new Runnable() {
            public void run() {
                SeBook.reader.paint(image.getGraphics());
            }
        });
        return image;
    }
}
