import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once a JVM in MicroEmulator's headless host and drives its GameScreen with
 * the key codes the emulator sends.
 */
public class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35;

    public interface Condition {
        boolean holds() throws Exception;
    }

    static GameScreen g;

    /** gameState seen right after the host returned from startApp. */
    static int startState = -1;

    public static synchronized GameScreen game() {
        if (g == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--appclassloader", "system", "Main"});
            g = Main.instance.screen;
            startState = g.gameState;
        }
        return g;
    }

    public static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(g, value);
    }

    public static int sceneMode() throws Exception {
        return ((Integer) get("sceneMode")).intValue();
    }

    public static int mapId() throws Exception {
        return ((Byte) get("mapId")).intValue();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, 15000, c);
    }

    public static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (gameState " + g.gameState + ", sceneMode " + sceneMode()
                        + ", battleState " + GameScreen.battleState + ")");
            }
            sleep(10);
        }
    }

    /** Presses a key and gives the loop a few frames to take it. */
    public static void press(int key) {
        g.keyPressed(key);
        sleep(200);
    }

    /** Presses and releases a key the way a short tap does. */
    public static void tap(int key) {
        g.keyPressed(key);
        sleep(100);
        g.keyReleased(key);
        sleep(100);
    }

    /** Runs a change while the host has the canvas hidden, so the loop does not run meanwhile. */
    public static void paused(Runnable r) {
        g.hideNotify();
        sleep(150);
        try {
            r.run();
        } finally {
            g.showNotify();
        }
    }

    /** From any screen to the title menu, the way the quit dialog does. */
    public static void titleMenu() throws Exception {
        game();
        if (g.gameState == 10) {
            waitFor("sound prompt", new Condition() {
                public boolean holds() {
                    return g.timer == 60;
                }
            });
            press(SOFT_LEFT);
        } else {
            paused(new Runnable() {
                public void run() {
                    try {
                        set("sceneMode", new Integer(3));
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    g.clearCaches();
                    g.showLogo();
                }
            });
        }
        waitFor("logo screen", new Condition() {
            public boolean holds() {
                return g.gameState == 11;
            }
        });
        press(FIRE);
        waitFor("title menu", new Condition() {
            public boolean holds() {
                return g.gameState == 6;
            }
        });
    }

    /** Waits until the player has control on a map, turning talk pages on the way. */
    public static void waitForControl() throws Exception {
        waitFor("control on the map", new Condition() {
            public boolean holds() throws Exception {
                if (sceneMode() == 5) {
                    press(FIRE);
                }
                return g.gameState == 3 && sceneMode() == 4;
            }
        });
    }

    /** Title menu, New game, through the intro onto map 0. */
    public static void newGame() throws Exception {
        titleMenu();
        press(FIRE);
        waitForControl();
    }

    /** Puts the player at a tile, facing a direction, while the loop rests. */
    public static void teleport(final int col, final int row, final int direction) {
        paused(new Runnable() {
            public void run() {
                MapActor p = GameScreen.actors[0];
                p.setX(col * 16);
                p.setY(row * 16);
                p.setDirection(direction);
                p.state = 1;
            }
        });
    }

    public static MapActor player() {
        return GameScreen.actors[0];
    }

    /** New game, then through the door of map 0 onto map 1. */
    public static void toCave() throws Exception {
        newGame();
        g.savedFlags.put("choice", new Integer(1));
        teleport(20, 16, 1);
        tap(DOWN);
        waitFor("map 1", new Condition() {
            public boolean holds() throws Exception {
                return mapId() == 1;
            }
        });
        waitForControl();
    }

    /**
     * Confirms to start the timing bar and confirms again once it is back near its start, where
     * every grade is a miss: no damage for the party, a missed block on an enemy turn.
     */
    public static void missTurn() throws Exception {
        press(FIRE);
        waitFor("bar near its start", new Condition() {
            public boolean holds() {
                return g.attackPhase == 2 && g.barPosition <= 20 || g.attackPhase == 0;
            }
        });
        if (g.attackPhase == 2) {
            g.keyPressed(FIRE);
        }
        waitFor("turn resolved", new Condition() {
            public boolean holds() {
                return g.attackPhase == 0;
            }
        });
    }

    /** Misses enemy turns until a party member's turn. */
    public static void partyTurn() throws Exception {
        waitFor("a party turn", 30000, new Condition() {
            public boolean holds() throws Exception {
                if (GameScreen.battleState == 2) {
                    missTurn();
                }
                return GameScreen.battleState == 1 && g.attackPhase == 0;
            }
        });
    }

    /** New game, onto map 1, and talk to the guard into the scripted battle. */
    public static void scriptedBattle() throws Exception {
        toCave();
        teleport(5, 4, 0);
        press(FIRE);
        waitFor("scripted battle", new Condition() {
            public boolean holds() throws Exception {
                if (sceneMode() == 5) {
                    press(FIRE);
                }
                return g.gameState == 7 && (GameScreen.battleState == 1 || GameScreen.battleState == 2);
            }
        });
    }

    /** The unit whose turn it is. */
    public static BattleUnit active() throws Exception {
        return GameScreen.battleSlots[((Byte) get("activeSlot")).intValue()];
    }

    /** A party turn with a full skill bar. */
    public static void fullBarTurn() throws Exception {
        while (true) {
            for (int i = 0; i < 2; i++) {
                GameScreen.party[i].skillPoints = ((Integer) get("skillThreshold")).intValue();
            }
            partyTurn();
            if (g.canUseSkill) {
                return;
            }
            missTurn();
        }
    }

    /** Starts a random battle from the encounter cells of map 0. */
    public static void randomBattle() throws Exception {
        newGame();
        teleport(5, 12, 1);
        tap(DOWN);
        waitFor("battle", new Condition() {
            public boolean holds() {
                return g.gameState == 7 && (GameScreen.battleState == 1 || GameScreen.battleState == 2);
            }
        });
    }

    /** On a party turn, knocks out every enemy with the debug keys and lands a hit to end it. */
    public static void winBattle() throws Exception {
        partyTurn();
        press('0');
        press('7');
        press(FIRE);
        press(FIRE);
        waitFor("victory", new Condition() {
            public boolean holds() {
                return g.battleResult != 3 && g.gameState == 7 && GameScreen.battleState == 13;
            }
        });
    }

    /** RGB of a screen pixel, painted now. */
    public static int pixel(int x, int y) {
        Image img = Image.createImage(176, 208);
        g.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
