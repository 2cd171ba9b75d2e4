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
    public static Thread eventThread;
    // the screens shown while starting, in order
    public static java.util.List<Displayable> seen = new java.util.ArrayList<>();

    public static GameMIDletDRV start() {
        // Later calls return the same MIDlet, since the emulator runs once per JVM.
        if (midlet == null) {
            // The system class loader lets the test read the MIDlet's static fields, and records
            // are kept in memory.
            Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "com.ixvovio.game.GameMIDletDRV"}));
            // A daemon thread, so the emulator never keeps the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDletDRV, 20000);
            midlet = (GameMIDletDRV) MIDletBridge.getCurrentMIDlet();
            // the MIDlet's own display, once startApp has made it
            waitFor(() -> GameMIDletDRV.display != null, 20000);
            display = GameMIDletDRV.display;
            serially(() -> eventThread = Thread.currentThread());
            waitFor(() -> {
                Displayable d = current();
                // Only changes of screen are recorded, not every poll.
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
            // The latch is released even when r throws, so the caller is not left waiting 20 s;
            // the exception stays on the event thread.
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
        // Read before the step, so the command goes to the screen shown now.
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

    public static void ok() {
        press(midlet.okCommand);
    }

    // Presses Ok on each screen until one whose text holds part; a loading screen passes by itself.
    public static void okUntil(String part) {
        play(null, part);
    }

    /**
     * Plays until a screen holding end shows: on the game screen steering acts each 50 ms, and
     * any message shown in the game (a checkpoint's) is passed with Ok. Each look and press is
     * one step on the event thread, so no press lands on a screen that is being rebuilt.
     */
    public static void play(Runnable steering, String end) {
        boolean[] found = new boolean[1];
        waitFor(() -> {
            serially(() -> {
                found[0] = text().contains(end);
                if (found[0]) {
                    return;
                }
                if (current() == midlet.gameScreen) {
                    if (steering != null) {
                        steering.run();
                    }
                } else if (!text().contains("Loading...")) {
                    midlet.commandAction(midlet.okCommand, current());
                }
            });
            // Lets a screen queued by the Ok show before the next look.
            serially(() -> { });
            sleep(found[0] ? 0 : 50);
            return found[0];
        }, 90000);
    }

    // A campaign saved at mission index, so that Continue Game starts there.
    public static void saveAt(int index) {
        java.io.ByteArrayOutputStream save = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(save);
        try {
            // Header 42, as loadProgress requires; the third int is the mission index and the rest
            // are 0.
            out.writeInt(42);
            out.writeInt(0);
            out.writeInt(index);
            out.writeInt(0);
            out.writeInt(0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        MissionController.saveRecordStore("s.dat", 4, save.toByteArray());
    }

    // Puts the player on the checkpoint marker: the next tick's collisions count it.
    public static void toMarker() {
        SpawnPoint[] cars = midlet.engine.cars;
        cars[0].setPosition(cars[1].pos[0], cars[1].pos[1]);
    }

    // From the game screen, the Exit command's pause menu, then Exit to menu.
    public static void exitToMenu() {
        waitFor(() -> current() == midlet.gameScreen, 10000);
        press(midlet.exitCommand);
        select("Exit to menu");
    }

    public static boolean isMainMenu() {
        Displayable d = current();
        // The main menu is the five-item list that starts with Undercover.
        return d instanceof List && ((List) d).size() == 5 && ((List) d).getString(0).equals("Undercover");
    }

    // The title and items of a list, or the title and text of a form.
    public static String text() {
        // Before start there is no display, and the text is nothing.
        Displayable d = display == null ? null : current();
        // String.valueOf turns a missing title into null, as in the pause menu's expected text.
        StringBuffer s = new StringBuffer(d == null ? "nothing" : String.valueOf(d.getTitle()));
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                s.append('|').append(((List) d).getString(i));
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                // Only StringItems add text; other items of a form are left out.
                if (((Form) d).get(i) instanceof StringItem) {
                    s.append('|').append(((StringItem) ((Form) d).get(i)).getText());
                }
            }
        }
        return s.toString();
    }
}
