package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet running in MicroEmulator in this JVM (one start per JVM), driven on the
 * display's event thread as the phone's keys would drive it.
 */
public class Phone {
    public static GameMIDletDRV midlet;
    public static Display display;
    // the screens shown while starting, in order
    public static java.util.List<Displayable> seen = new java.util.ArrayList<>();

    public static GameMIDletDRV start() {
        if (midlet == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "com.ixvovio.game.GameMIDletDRV"}));
            host.setDaemon(true);
            host.start();
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDletDRV, 20000);
            midlet = (GameMIDletDRV) MIDletBridge.getCurrentMIDlet();
            // the MIDlet's own display, once startApp has made it
            waitFor(() -> GameMIDletDRV.display != null, 20000);
            display = GameMIDletDRV.display;
            waitFor(() -> {
                Displayable d = current();
                if (d != null && (seen.isEmpty() || seen.get(seen.size() - 1) != d)) {
                    seen.add(d);
                }
                return isMainMenu();
            }, 20000);
        }
        return midlet;
    }

    public static void waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; showing: " + text());
            }
            sleep(5);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Displayable current() {
        return display.getCurrent();
    }

    // Runs r on the display's event thread, where commands, keys and game ticks run, and waits.
    public static void serially(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("event thread stuck; showing: " + text());
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void press(Command c) {
        Displayable d = current();
        serially(() -> midlet.commandAction(c, d));
        // setCurrent is queued on the same thread: this lets the new screen show
        serially(() -> { });
    }

    public static void select(String item) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                press(midlet.okCommand);
                return;
            }
        }
        throw new AssertionError(item + " not in " + text());
    }

    public static boolean isMainMenu() {
        Displayable d = current();
        return d instanceof List && ((List) d).size() == 5 && ((List) d).getString(0).equals("Undercover");
    }

    public static void toMainMenu() {
        while (!isMainMenu()) {
            Displayable d = current();
            press(d instanceof List ? midlet.okCommand : midlet.backCommand);
        }
    }

    // The title and items of a list, or the title and text of a form.
    public static String text() {
        Displayable d = display == null ? null : current();
        StringBuffer s = new StringBuffer(d == null ? "nothing" : String.valueOf(d.getTitle()));
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                s.append('|').append(((List) d).getString(i));
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                if (((Form) d).get(i) instanceof StringItem) {
                    s.append('|').append(((StringItem) ((Form) d).get(i)).getText());
                }
            }
        }
        return s.toString();
    }
}
