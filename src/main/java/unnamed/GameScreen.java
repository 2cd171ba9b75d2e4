package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. Its loop thread asks the display every 100 ms to run one step serially, so a
 * step never runs in the middle of a command or a key event: first the splash, then, while a game
 * runs (screenState 2) and is not paused, one engine tick.
 */
public class GameScreen extends Canvas implements Runnable {
    /**
     * The view rectangle is static, so the GameScreen built last sets it for everyone.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public MissionController engine;
    public GameMIDletDRV midlet;
    public Sprite[] sprites = new Sprite[8];
    public Image backdrop;
    public int screenState;
    public volatile boolean started;
    public volatile boolean paused;
    public volatile Thread loop;
    /**
     * At most one step waits on the display queue. The loop queues another only after step has
     * cleared this.
     */
    private volatile boolean queued;
    private long lastTick;
    private long splashEnd;

    public GameScreen(MissionController engine, GameMIDletDRV midlet) {
        viewX = 0;
        viewY = 0;
        viewWidth = getWidth();
        viewHeight = getHeight();
        this.engine = engine;
        this.midlet = midlet;
        engine.setView(this);
    }

    // Shows the backdrop for ms, then hands over to midlet.onLoaded.
    public void start(int screenState, int ms) {
        this.screenState = screenState;
        this.splashEnd = System.currentTimeMillis() + ms;
        this.started = true;
        GameMIDletDRV.display.setCurrent(this);
        startLoop();
    }

    private void startLoop() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        // callSerially runs this same object on the display thread, so any thread but the loop
        // thread runs one step.
        if (Thread.currentThread() != loop) {
            step();
            return;
        }
        // The loop ends once dispose sets loop to null or another thread replaces it, after at
        // most one more 100 ms sleep.
        while (Thread.currentThread() == loop) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            Display display = GameMIDletDRV.display;
            if (!queued && display != null) {
                queued = true;
                display.callSerially(this);
            }
        }
    }

    private void step() {
        // This is cleared before the work, so a step that throws still lets the next one be
        // queued.
        queued = false;
        long now = System.currentTimeMillis();
        if (started) {
            if (now >= splashEnd) {
                started = false;
                midlet.onLoaded();
            }
        } else if (screenState == 2 && !paused) {
            // The lock is shared with paint, so a tick and a frame's drawing never interleave.
            synchronized (engine.lock) {
                // lastTick is reset by release and resume, so time before the start or spent
                // paused never lands in one huge frameTime.
                engine.frameTime = now - lastTick;
                lastTick = now;
                engine.tick();
            }
        }
    }

    public boolean isReady() {
        return screenState == 2;
    }

    // Begins a game: the engine loads the mission and shows its screens from its next tick.
    public void release() {
        engine.setState(2);
        paused = false;
        lastTick = System.currentTimeMillis();
        startLoop();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        lastTick = System.currentTimeMillis();
    }

    public void reset() {
        screenState = 0;
        paused = false;
    }

    public void dispose() {
        reset();
        loop = null;
    }

    // Keys held when a message or choice opens must not act after it closes.
    public void clearMenu() {
        engine.buttons = 0;
        engine.pressed = 0;
        engine.inputLatch = 0;
    }

    /**
     * The bits read by PhaseShiftController: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, NUM1..NUM9
     * 32..8192, NUM0 0x4000, STAR 0x10000. Key codes are tested before game actions, so 2 is NUM2
     * and not UP.
     */
    public int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // For example, KEY_NUM2 gives 32 << 1 = 64 and KEY_NUM9 gives 32 << 8 = 8192.
            return 32 << (keyCode - KEY_NUM1);
        }
        if (keyCode == KEY_NUM0) {
            return 0x4000;
        }
        if (keyCode == KEY_STAR) {
            return 0x10000;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // buttons and inputLatch stay set until cleared (clearMenu does), while pressed holds only
        // keys still down.
        engine.buttons |= bit;
        engine.pressed |= bit;
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        engine.pressed &= ~bit;
        engine.inputLatch |= bit;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // While the splash runs, only the backdrop is drawn, centred.
        if (started) {
            if (backdrop != null) {
                g.drawImage(backdrop, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        // No game frame is drawn until the track and the player's car exist.
        if (screenState != 2 || engine.track == null || engine.cars[0] == null) {
            return;
        }
        synchronized (engine.lock) {
            engine.track.paint(g);
            engine.updateSprites();
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].paint(g);
                }
            }
            engine.speedBar.paint(g);
            engine.needle.paint(g);
            g.setColor(0xFF0000);
            // barBounds[0] is the bar's x and y, and barBounds[1] its width and height.
            g.fillRect(engine.barBounds[0][0], engine.barBounds[0][1], engine.barBounds[1][0], engine.barBounds[1][1]);
            g.setColor(0xFFFFFF);
            if (engine.showingMsg) {
                g.drawString(engine.msgText, getWidth() >> 1, viewY + 2, Graphics.TOP | Graphics.HCENTER);
            }
            // A negative timeLimit means no clock. timeLeft is in ms, so 12345 shows as 12.
            if (engine.mission.timeLimit >= 0) {
                g.drawString(String.valueOf(engine.timeLeft / 1000), getWidth() - 2, viewY + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
