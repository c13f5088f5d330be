package main;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host (once per test JVM) and plays it with keys. */
class Game {
    static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;
    /** The splash screens seen while starting: screen state and the sizes of the pictures shown. */
    static final List<String> screens = new ArrayList<String>();
    static long splashMillis;

    /** Starts the MIDlet with the shipped manifest's properties, or with only these, and waits for the main menu. */
    static void start(String... properties) throws Exception {
        String jad = "target/classes/META-INF/MANIFEST.MF";
        if (properties.length > 0) {
            File file = File.createTempFile("game", ".jad");
            file.deleteOnExit();
            try (FileWriter out = new FileWriter(file)) {
                out.write("MIDlet-1: Game, , main.Midlet\n");
                for (String line : properties) {
                    out.write(line + "\n");
                }
            }
            jad = file.getPath();
        }
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "main.Midlet", "--propertiesjad", jad});
        long started = System.currentTimeMillis();
        String previous = null;
        while (!Dialog.showing && System.currentTimeMillis() - started < 20000) {
            sleep(20);
            canvas = (GameCanvas) Display.getDisplay(Midlet.instance).getCurrent();
            if (canvas == null) {
                continue;
            }
            String screen = get("screenState") + ":" + size((Image) get("logoImage")) + size((Image) get("subImage"));
            // a screen counts once it has stayed for two looks, and only with its pictures loaded
            if (screen.equals(previous) && !screen.matches("\\d:") && (screens.isEmpty() || !screens.get(screens.size() - 1).equals(screen))) {
                screens.add(screen);
            }
            previous = screen;
        }
        splashMillis = System.currentTimeMillis() - started;
    }

    private static String size(Image image) {
        return image == null ? "" : image.getWidth() + "x" + image.getHeight() + " ";
    }

    /** One tap of a key, then time for the game to take it. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        sleep(250);
    }

    /** Taps each key in turn and waits until the player stands still again. */
    static void play(int... keys) {
        for (int key : keys) {
            press(key);
            long started = System.currentTimeMillis();
            for (int idle = 0; idle < 3 && System.currentTimeMillis() - started < 10000; ) {
                sleep(50);
                idle = ((Integer) get("stepTicks") <= 0 && (Integer) get("actionState") == -1) ? idle + 1 : 0;
            }
        }
    }

    /** Level 1 from its start to the closed door: hint, step, wall and the drop of 3 rows on the way. */
    static final int[] TO_DOOR = {RIGHT, RIGHT, RIGHT, UP, RIGHT, UP, RIGHT, RIGHT, RIGHT, RIGHT};

    /** From the main menu: New game, then this level from the level list. */
    static void startLevel(int index) {
        press(FIRE);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        sleep(200);
    }

    /** Waits until the guard stands on this column facing this way; true if it did within 10 s. */
    static boolean waitForGuard(int guard, int column, boolean facingRight) {
        for (int wait = 0; wait < 500; wait++) {
            if (((int[]) get("enemyTileX"))[guard] == column && ((boolean[]) get("enemyFacingRight"))[guard] == facingRight) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /** Fires as fast as the game takes it until the guard is dead, 40 shots at most. */
    static void shootGuard(int guard) {
        for (int shots = 0; shots < 40 && !((boolean[]) get("enemyDead"))[guard]; shots++) {
            canvas.keyPressed(FIRE);
            canvas.keyReleased(FIRE);
            sleep(120);
        }
    }

    static int[] playerTile() {
        return new int[]{(Integer) get("playerTileX"), (Integer) get("playerTileY")};
    }

    /** A field of the canvas, or with a class, a static field of it. */
    static Object get(String name) {
        return get(GameCanvas.class, canvas, name);
    }

    static Object get(Class<?> type, Object object, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static Object dialog(String name) {
        return get(Dialog.class, null, name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
