/*
 * Checks game rules against the single live game that GameDriver starts, so the tests share its
 * state and each one first moves it to a known screen. Map tests press keys with real pauses and
 * poll with waitFor until the loop has acted on them. Rule tests set up BattleUnits, bag rows,
 * flags or slots by hand, call one GameScreen method, and compare the result with a worked number.
 * Changes made while the loop runs go through paused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on. Tests that call GameScreen's methods directly do so while the game
 * sits on its title menu, where the loop touches none of the state they change.
 */
public class GameRulesTest extends GameDriver {

    /**
     * The readers and wrapText keep nothing in the instance, so one loader serves every test.
     */
    private static final ResourceLoader loader = new ResourceLoader();

    private static void stopOnTile() throws Exception {
        // MapActor.move carries a standing actor on to a tile boundary, so both coordinates end up
        // as multiples of 16.
        waitFor("stop on a tile", () -> player().state == 1 && player().getX() % 16 == 0 && player().getY() % 16 == 0);
    }

    @Test
    public void collisionAndCornerNudge() throws Exception {
        newGame();
        // 4 px left of the sign's column: nudged left into the open lane, then on up to the wall
        paused(() -> {
            player().setX(36);
            player().setY(48);
            player().setDirection(0);
        });
        // The key stays held, so walking goes on until the release below; within the first 100 ms
        // the nudge has already moved x from 36 to 32.
        g.keyPressed(UP);
        sleep(100);
        assertEquals(32, player().getX());
        // Row 1 (y 16) is as far up as the lane goes.
        waitFor("the top wall", () -> player().getY() == 16);
        g.keyReleased(UP);
        stopOnTile();
        assertEquals(16, player().getY());
        // 12 px into the sign's column: nudged right, where the sign blocks
        paused(() -> {
            player().setX(44);
            player().setY(48);
        });
        // Held for 300 ms, yet y must stay 48 because the sign stops any step up after the nudge
        // to x 48.
        g.keyPressed(UP);
        sleep(300);
        g.keyReleased(UP);
        stopOnTile();
        assertEquals(48, player().getX());
        assertEquals(48, player().getY());
    }

    @Test
    public void eventCellFiresOncePerEntry() throws Exception {
        newGame();
        // Column 20, row 16, facing down: the next step lands on the door cell, as in toCave.
        teleport(20, 16, 1);
        tap(DOWN);
        // sceneMode 5 shows message pages, the mode that waitForControl turns with FIRE.
        waitFor("the door's line", () -> sceneMode() == 5);
        assertEquals("\u5148\u53bb\u548c\u8001\u4eba\u8c08\u8c08\u5427\u3002", g.messageLines[0]);
        waitForControl();
        sleep(500);
        // Half a second standing on the cell must not fire it again. mapId also stays 0, while
        // toCave, which sets the choice flag first, leaves through the same step onto map 1.
        assertEquals("standing on it does not fire again", 4, sceneMode());
        assertEquals(0, mapId());
        tap(LEFT);
        // One tap left moves one tile, to column 19 (x 304).
        waitFor("off the door", () -> player().state == 1 && player().getX() == 19 * 16);
        assertEquals(4, sceneMode());
        tap(RIGHT);
        waitFor("fires on the next entry", () -> sceneMode() == 5);
    }

    @Test
    public void doubleTapRuns() throws Exception {
        newGame();
        teleport(1, 5, 3);
        tap(RIGHT);
        // The wait lets the first tap age, so the next press counts as a new one rather than a
        // double tap.
        sleep(600);
        stopOnTile();
        g.keyPressed(RIGHT);
        sleep(100);
        assertEquals("a slow second press walks", 2, player().state);
        g.keyReleased(RIGHT);
        sleep(100);
        // The second press comes about 100 ms after the release, quick enough to count as a double
        // tap.
        g.keyPressed(RIGHT);
        sleep(100);
        g.keyReleased(RIGHT);
        assertEquals("a quick second press runs", 3, player().state);
        sleep(100);
        assertEquals("running goes on after the release", 3, player().state);
        // A further tap ends the run; stopping before column 22 shows the run did not go on
        // unchecked.
        tap(RIGHT);
        stopOnTile();
        assertTrue(player().getX() < 22 * 16);
    }

    @Test
    public void gaugeGradesAndDamage() throws Exception {
        titleMenu();
        BattleUnit a = new BattleUnit("a", 0);
        BattleUnit t = new BattleUnit(1);
        a.strength = 24;
        a.intelligence = 2;
        a.agility = 2;
        t.strength = 4;
        t.intelligence = 0;
        // These stats give a gauge 6 wide at 72. Each case below keeps it centred on 75: 72 + 6 /
        // 2 and 73 + 4 / 2.
        g.computeGauge(a, t, true);
        assertEquals(6, g.gaugeWidth);
        assertEquals(72, g.gaugeOffset);
        a.strength = 12;
        g.computeGauge(a, t, true);
        assertEquals(4, g.gaugeWidth);
        assertEquals(73, g.gaugeOffset);
        a.strength = 10;
        g.computeGauge(a, t, true);
        assertEquals(2, g.gaugeWidth);
        g.computeGauge(a, t, false);
        assertEquals("a block measures the defender", 2, g.gaugeWidth);
        // Each row is bar position, party grade, block grade. With the gauge at 73 and width 4,
        // positions 73 to 77 grade 1 or 4; 78, 25 and 125 grade 2 or 5; 24 and 126 grade 3 or 6.
        // So a block grade is always the party grade plus 3.
        int[][] grades = {{75, 1, 4}, {73, 1, 4}, {77, 1, 4}, {78, 2, 5}, {25, 2, 5}, {125, 2, 5}, {24, 3, 6}, {126, 3, 6}};
        g.gaugeOffset = 73;
        g.gaugeWidth = 4;
        for (int[] grade : grades) {
            g.barPosition = grade[0];
            g.setGaugeState(true);
            assertEquals("party at " + grade[0], grade[1], g.effectType);
            g.setGaugeState(false);
            assertEquals("block at " + grade[0], grade[2], g.effectType);
        }
        // base damage 10 + 8 / 2 + 6 / 3 = 16
        a.damage = 10;
        a.strength = 8;
        a.intelligence = 6;
        // applyDamage finds attacker and target through activeSlot and targetSlot, set just below.
        GameScreen.battleSlots[0] = a;
        GameScreen.battleSlots[2] = t;
        set("activeSlot", new Byte((byte) 0));
        set("targetSlot", new Byte((byte) 2));
        // Each row is grade, bar position, damage. Against base 16, grade 1 doubles it to 32,
        // grade 2 gives 8 at both positions, grades 3 and 4 give 0, grade 5 gives 8 at 36 but 1 at
        // 72, and grade 6 at 10 gives 10.
        int[][] damages = {{1, 36, 32}, {2, 36, 8}, {2, 110, 8}, {3, 75, 0}, {4, 75, 0}, {5, 36, 8}, {5, 72, 1}, {6, 10, 10}};
        for (int[] d : damages) {
            g.effectType = (byte) d[0];
            g.barPosition = d[1];
            g.applyDamage(true);
            assertEquals("grade " + d[0] + " at " + d[1], d[2], g.damageValue);
            // Every graded hit leaves the battle in state 5.
            assertEquals(5, GameScreen.battleState);
        }
    }

    @Test
    public void turnOrderByActionPoints() throws Exception {
        titleMenu();
        BattleUnit slow = new BattleUnit("s", 0);
        BattleUnit fast = new BattleUnit(1);
        BattleUnit dead = new BattleUnit(1);
        slow.actionSpeed = 1;
        fast.actionSpeed = 3;
        dead.actionSpeed = 50;
        dead.dead = true;
        slow.skillSpeed = 2;
        BattleUnit[] slots = GameScreen.battleSlots;
        // All six slots are cleared so that only these three units take part.
        for (int i = 0; i < 6; i++) {
            slots[i] = null;
        }
        slots[0] = slow;
        slots[2] = fast;
        slots[3] = dead;
        set("chargeThreshold", new Integer(12));
        set("skillThreshold", new Integer(30));
        int[] turns = new int[6];
        // Speeds 1 and 3 against threshold 12 share 16 turns 4 to 12, the same 1 : 3 ratio.
        for (int i = 0; i < 16; i++) {
            g.advanceCharge();
            turns[((Byte) get("activeSlot")).intValue()]++;
        }
        assertEquals(4, turns[0]);
        assertEquals(12, turns[2]);
        assertEquals("the dead do not act", 0, turns[3]);
        assertEquals("the skill bar is capped", 30, slow.skillPoints);
        assertEquals("enemies fill no skill bar", 0, fast.skillPoints);
        // the surplus is kept toward the next turn
        set("activeSlot", new Byte((byte) 1));
        fast.actionPoints = 20;
        g.advanceCharge();
        assertEquals(2, ((Byte) get("activeSlot")).intValue());
        assertEquals(8, fast.actionPoints);
    }

    @Test
    public void resultsAndLevelUp() throws Exception {
        titleMenu();
        BattleUnit m = new BattleUnit("m", 0);
        GameScreen.party[0] = m;
        m.level = 4;
        m.maxHp = 40;
        m.hp = 10;
        m.strength = 5;
        m.exp = 90;
        m.expGain = 15;
        // A gain of 15 from 90 crosses one level: level 5 with 6 left over, maxHp 40 to 45 with hp
        // refilled, strength 5 to 6.
        g.levelUp(0);
        assertEquals(5, m.level);
        assertEquals(6, m.exp);
        assertEquals(45, m.maxHp);
        assertEquals(45, m.hp);
        assertEquals(6, m.strength);
        m.expGain = 5;
        // 6 + 5 = 11 stays below the next level.
        g.levelUp(0);
        assertEquals(5, m.level);
        assertEquals(11, m.exp);
        m.level = 17;
        m.exp = 95;
        m.expGain = 10;
        m.hp = 42;
        // At level 17 the level does not rise and exp stops at 99.
        g.levelUp(0);
        assertEquals(17, m.level);
        assertEquals(99, m.exp);
        assertEquals("hp stays within maxHp", 45, m.hp);
        // experience for each fallen enemy goes to the unit that acted, from 1 to 99
        m.level = 4;
        m.expGain = 0;
        BattleUnit strong = new BattleUnit(8);
        BattleUnit weak = new BattleUnit(2);
        BattleUnit alive = new BattleUnit(1);
        strong.hp = 0;
        weak.level = 2;
        m.level = 5;
        BattleUnit[] slots = GameScreen.battleSlots;
        slots[0] = m;
        slots[1] = null;
        slots[2] = weak;
        slots[3] = alive;
        slots[4] = null;
        slots[5] = null;
        weak.hp = 0;
        set("activeSlot", new Byte((byte) 0));
        set("livingPlayerCount", new Byte((byte) 1));
        set("enemyCount", new Byte((byte) 2));
        set("chargeThreshold", new Integer(10));
        g.checkDeaths();
        assertEquals("gain below 1 is raised to 1", 1, m.expGain);
        strong.level = 8;
        m.level = 4;
        slots[2] = strong;
        slots[3] = alive;
        alive.hp = 0;
        set("activeSlot", new Byte((byte) 0));
        g.checkDeaths();
        // The gain adds up across calls: the 1 from before, 13 for the fallen strong enemy, and 1
        // for the other fallen one.
        assertEquals(1 + 13 + 1, m.expGain);
        assertEquals("victory", 0, g.battleResult);
        // loot: type 1 drops nothing, type 8 drops item 6 or nothing
        for (int i = 0; i < 50; i++) {
            // The drop is random, so 50 draws check that no other value turns up.
            assertEquals(-1, g.randomDrop(1));
            int drop = g.randomDrop(8);
            assertTrue(drop == -1 || drop == 6);
        }
        GameScreen.party[0] = null;
    }

    @Test
    public void bagMergeCapAndRemoval() throws Exception {
        titleMenu();
        g.clearBag();
        g.addItem(0, 0);
        // Counts for the same id merge: 3 + 2 gives one row of 5, so the bag has two rows.
        g.addItem(1, 3);
        g.addItem(1, 2);
        assertEquals(2, g.bagSize);
        assertEquals(5, g.getBagCount(1));
        g.addItem(1, 97);
        assertEquals("capped at 99", 99, g.getBagCount(1));
        g.addItem(2, 1);
        g.addItem(0, 0);
        assertEquals("item 0 never merges", 4, g.bagSize);
        // With 4 rows, stepping back from -1 gives 2, the same arithmetic as cycleSkill: (-1 + 4 -
        // 1) % 4 = 2.
        assertEquals(3, g.cycleBag(-1, false) + 1);
        assertEquals(0, g.cycleBag(3, true));
        BattleUnit m = new BattleUnit("m", 0);
        m.item = 2;
        GameScreen.party[0] = m;
        // Removing the only unit of item 2 drops its row and unequips it from the member; the item
        // 0 row behind it moves up into row 2.
        g.removeItem(2, 1);
        assertEquals("a used-up row goes", 3, g.bagSize);
        assertEquals("and is unequipped", 0, m.item);
        assertEquals(0, g.bag[2][0]);
        // The capped row of 99 loses 10, leaving 89.
        g.removeItem(1, 10);
        assertEquals(89, g.getBagCount(1));
        GameScreen.party[0] = null;
        // the last row of a full bag is used up
        g.clearBag();
        // Ten rows, ids 0 to 9, fill the bag here, so the row removed next is the last one.
        for (int id = 0; id < 10; id++) {
            g.addItem(id, 1);
        }
        g.removeItem(9, 1);
        assertEquals(9, g.bagSize);
        assertEquals(1, g.getBagCount(8));
    }

    @Test
    public void saveAndReloadEveryField() throws Exception {
        titleMenu();
        final byte[][] stats = new byte[2][];
        final byte[][] bag = new byte[3][];
        // Paused so the loop cannot touch the party, bag or map while they are written and read
        // back.
        paused(() -> {
            try {
                for (int i = 0; i < 2; i++) {
                    BattleUnit m = new BattleUnit("\u7532" + i, i);
                    m.setAction(1 + i);
                    // Values are listed in the order of the assignments below, so the comparison
                    // after reloading can rebuild the same array.
                    byte[] v = {(byte) (33 + i), 7, 11, 12, 13, 14, 15, 16, 17, 50, 2, 3, 4, 11, 19, (byte) (42 + i)};
                    m.hp = v[0];
                    m.level = v[1];
                    m.strength = v[2];
                    m.agility = v[3];
                    m.intelligence = v[4];
                    m.damage = v[5];
                    m.attribute8 = v[6];
                    m.attribute9 = v[7];
                    m.attribute10 = v[8];
                    m.maxHp = v[9];
                    m.skill = v[10];
                    m.item = v[11];
                    m.weapon = v[12];
                    m.armor = v[13];
                    m.accessory = v[14];
                    m.exp = v[15];
                    // With skill 0 from init, each member ends with three skills.
                    m.learnSkill((byte) 2);
                    m.learnSkill((byte) (5 + i));
                    stats[i] = v;
                    GameScreen.party[i] = m;
                }
                g.clearBag();
                g.addItem(0, 0);
                g.addItem(3, 4);
                g.addItem(7, 99);
                for (int i = 0; i < 3; i++) {
                    bag[i] = new byte[]{g.bag[i][0], g.bag[i][1]};
                }
                g.savedFlags.clear();
                g.savedFlags.put("a", new Integer(5));
                g.savedFlags.put("b", new Integer(-3));
                MapActor p = new MapActor("npc_0");
                p.setX(7 * 16);
                p.setY(9 * 16);
                p.setDirection(2);
                GameScreen.actors[0] = p;
                set("mapId", new Byte((byte) 1));
                g.writeSaveData();
                // resetGame and clearing the flags wipe the live values, so every assertion below
                // checks what readSaveData restored.
                g.resetGame();
                g.savedFlags.clear();
                g.readSaveData();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals(1, mapId());
        // The saved position is in tiles: x 112 / 16 = 7 and y 144 / 16 = 9.
        assertEquals(7, g.savedX);
        assertEquals(9, g.savedY);
        assertEquals(2, g.savedFace);
        for (int i = 0; i < 2; i++) {
            BattleUnit m = GameScreen.party[i];
            assertEquals("\u7532" + i, m.name);
            assertEquals(i, m.slot);
            assertEquals(1 + i, m.action);
            byte[] v = {m.hp, m.level, m.strength, m.agility, m.intelligence, m.damage, m.attribute8, m.attribute9,
                    m.attribute10, m.maxHp, m.skill, m.item, m.weapon, m.armor, m.accessory, m.exp};
            assertArrayEquals(stats[i], v);
            assertEquals(3, m.skillCount);
            assertArrayEquals(new byte[]{0, 2, (byte) (5 + i)}, new byte[]{m.skills[0], m.skills[1], m.skills[2]});
            // Speeds are not stored but derived again: agility 12 gives 13.
            assertEquals("speeds follow the stats", m.agility + 1, m.actionSpeed);
        }
        assertEquals(3, g.bagSize);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(bag[i], g.bag[i]);
        }
        assertEquals(2, g.savedFlags.size());
        assertEquals(5, g.getFlag("a"));
        assertEquals(-3, g.getFlag("b"));
    }

    @Test
    public void flagsCompareAndSkip() throws Exception {
        titleMenu();
        // setFlag is private, so it is called through reflection.
        Method setFlag = GameScreen.class.getDeclaredMethod("setFlag", String.class, int.class, boolean.class, boolean.class);
        setFlag.setAccessible(true);
        g.savedFlags.clear();
        g.sessionFlags.clear();
        assertEquals("never set", -1, g.getFlag("x"));
        setFlag.invoke(g, "x", 3, false, false);
        // With the third argument true the value is added: 3 + 2 = 5.
        setFlag.invoke(g, "x", 2, true, false);
        assertEquals(5, g.getFlag("x"));
        setFlag.invoke(g, "x", 7, true, true);
        assertEquals("the saved table wins", 7, g.getFlag("x"));
        setFlag.invoke(g, "y", 7, false, false);
        // x is 5 and y is 7 here.
        g.compareFlags("x", "y", false);
        assertFalse("equal runs the block", (Boolean) get("skipScript"));
        // An unset flag reads -1, so 5 against -1 is unequal and the block is skipped.
        g.compareFlags("x", "none", false);
        assertTrue((Boolean) get("skipScript"));
        g.compareFlags("x", "none", true);
        assertFalse("greater runs the block", (Boolean) get("skipScript"));
        // 5 against 7 is not greater, so the block is skipped.
        g.compareFlags("x", "y", true);
        assertTrue("less or equal skips it", (Boolean) get("skipScript"));
        set("skipScript", Boolean.FALSE);
    }

    @Test
    public void choiceMenuLeadsToItsLine() throws Exception {
        newGame();
        int herbs = g.getBagCount(3);
        // Column 5, row 4, facing right, so FIRE talks to the character there.
        teleport(5, 4, 3);
        g.keyPressed(FIRE);
        waitFor("choice menu", () -> {
            if (sceneMode() == 5) {
                press(FIRE);
            }
            // sceneMode 8 is the choice menu, entered after the talk pages.
            return sceneMode() == 8;
        });
        assertEquals(0, g.menuIndex);
        // Two presses of UP from the first entry select the answer that sets choice to 1 and gives
        // one item 3.
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("the answer", () -> sceneMode() == 5);
        assertEquals("\u62ff\u7740\u8fd9\u682a\u8089\u829d\u8349\u5427\u3002", g.messageLines[0]);
        assertEquals(1, g.getFlag("choice"));
        assertEquals(herbs + 1, g.getBagCount(3));
    }

    @Test
    public void loaderReaders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 0xff 0xfe read as two bytes is 65534; 0 1 2 3 is 0x010203; four bytes ff ff ff fe
        // overflow the int sign bit to -2.
        out.write(new byte[]{(byte) 0xff, (byte) 0xfe, 0, 1, 2, 3, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe});
        out.writeUTF("\u5929\u5251 ok");
        // Byte 0 reads as false, 5 as true, and -7 comes back as a signed byte.
        out.write(new byte[]{0, 5, -7});
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        assertEquals(65534, loader.readInt(in, 2));
        assertEquals(0x010203, loader.readInt(in, 4));
        assertEquals(-2, loader.readInt(in, 4));
        assertEquals("\u5929\u5251 ok", loader.readString(in));
        assertFalse(loader.readBoolean(in));
        assertTrue(loader.readBoolean(in));
        assertEquals(-7, ResourceLoader.readByte(in));
        // An empty part between two separators is kept.
        assertArrayEquals(new String[]{"a", "b", "", "c"}, ResourceLoader.split("a|b||c", '|'));
        assertArrayEquals(new String[]{"abc"}, ResourceLoader.split("abc", '|'));
        // the script stream skips exactly
        InputStream script = loader.openStream("/0.gs");
        InputStream plain = GameRulesTest.class.getResourceAsStream("/0.gs");
        byte[] all = new byte[4096];
        int n = 0;
        for (int r; (r = plain.read(all, n, all.length - n)) > 0; ) {
            n += r;
        }
        // The stream is fully in memory, so one skip covers the whole count and the next read is
        // byte n - 10.
        assertEquals(n - 10, script.skip(n - 10));
        assertEquals(all[n - 10] & 0xff, script.read());
        // getResourceAsStream gives null for a missing file; the read then fails, and openStream
        // catches that and returns null.
        assertNull(loader.openStream("/missing.gs"));
        boolean[] ends = new boolean[2];
        // Over 1000 draws both 0 and 9 must appear, which shows the range is inclusive at both
        // ends.
        for (int i = 0; i < 1000; i++) {
            int r = ResourceLoader.random(0, 9);
            assertTrue(r >= 0 && r <= 9);
            ends[0] |= r == 0;
            ends[1] |= r == 9;
        }
        assertTrue("both ends are drawn", ends[0] && ends[1]);
    }

    @Test
    public void wrapText() throws Exception {
        game();
        javax.microedition.lcdui.Font font = GameScreen.font;
        // The width fits "ab cd " exactly, so adding "e" overflows and the break falls after the
        // last space, index 5.
        int width = font.stringWidth("ab cd ");
        assertArrayEquals("breaks after a space", new String[]{"ab cd ", "ef gh"},
                loader.wrapText("ab cd ef gh", font, width, " "));
        assertArrayEquals("a newline always breaks", new String[]{"ab", "cd"}, loader.wrapText("ab\ncd", font, 500, " "));
        String chinese = "\u56db\u5927\u4e16\u5bb6\u4e3a\u4e89\u593a\u5929\u5251\u795e\u5175\u800c\u5f15\u53d1\u8fde\u4e32"
                + "\u60ca\u9669\u6545\u4e8b\u4e3b\u4eba\u516c\u56e0\u593a\u5ae1\u4e4b\u4e89";
        // The text holds none of the break characters, so each line breaks before the character
        // that does not fit.
        String[] lines = loader.wrapText(chinese, font, 140, " ,.?!\n");
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue("line " + i + " fits", font.stringWidth(lines[i]) <= 140);
            joined.append(lines[i]);
        }
        // Joining the lines gives the text back, so wrapping loses no character.
        assertEquals("no break character: any character breaks", chinese, joined.toString());
    }

    @Test
    public void skillAndItemNotEquipped() throws Exception {
        randomBattle();
        fullBarTurn();
        BattleUnit member = active();
        // Skill 0 and item 0 count as nothing equipped.
        member.skill = 0;
        member.item = 0;
        // The number keys act on a party turn: '1' tries the equipped skill and '3' the equipped
        // item.
        press('1');
        assertEquals(14, GameScreen.battleState);
        assertEquals("\u4f60\u6ca1\u6709\u88c5\u5907\u6280\u80fd!", g.messageText);
        waitFor("back to the turn", () -> GameScreen.battleState == 1);
        press('3');
        assertEquals("\u4f60\u6ca1\u6709\u88c5\u5907\u9053\u5177!", g.messageText);
        waitFor("back to the turn", () -> GameScreen.battleState == 1);
        // The refused keys leave canUseSkill set, so the turn is not spent.
        assertTrue(g.canUseSkill);
    }

    /** Uses the equipped skill of the member whose turn it is once its effect has been applied. */
    private static BattleUnit useSkill(int skill) throws Exception {
        fullBarTurn();
        BattleUnit member = active();
        member.skill = (byte) skill;
        press('1');
        waitFor("skill applied", () -> {
            int state = GameScreen.battleState;
            // States 9 to 12 and 14 are passed through while the skill plays out or a message
            // shows.
            return state != 9 && state != 10 && state != 11 && state != 12 && state != 14;
        });
        return member;
    }

    @Test
    public void skillSwapAndAllTargets() throws Exception {
        randomBattle();
        useSkill(8);
        assertEquals("swapped", 1, GameScreen.party[0].position);
        assertEquals(0, GameScreen.party[1].position);
        // After the swap party[0] stands at x 143 and party[1] at 124.
        assertEquals(143, GameScreen.party[0].screenX);
        assertEquals(124, GameScreen.party[1].screenX);
        paused(() -> g.swapPositions());
        assertEquals("a second swap trades back", 0, GameScreen.party[0].position);
        assertEquals(124, GameScreen.party[0].screenX);
        assertEquals(143, GameScreen.party[1].screenX);
        // Enemies sit in slots 2 to 5; dead or empty slots are recorded as 0 and skipped below.
        int[] hp = new int[6];
        fullBarTurn();
        for (int i = 2; i < 6; i++) {
            hp[i] = GameScreen.battleSlots[i] == null || GameScreen.battleSlots[i].dead ? 0 : GameScreen.battleSlots[i].hp;
        }
        useSkill(2);
        for (int i = 2; i < 6; i++) {
            if (hp[i] != 0) {
                assertEquals("every enemy is hit", hp[i] - 12, GameScreen.battleSlots[i].hp);
            }
        }
        // a scripted battle with empty slots before its enemies
        paused(() -> g.startBossFight(99, 1, 99, 1, 0, 1));
        int full = GameScreen.battleSlots[3].hp;
        useSkill(2);
        // With slots 2 and 4 left empty, both enemies still take the 12.
        assertEquals(full - 12, GameScreen.battleSlots[3].hp);
        assertEquals(full - 12, GameScreen.battleSlots[5].hp);
    }

    @Test
    public void escapeRefusedInScriptedBattle() throws Exception {
        scriptedBattle();
        fullBarTurn();
        active().skill = 9;
        // Skill 9 is refused in a scripted battle with a message, and gameState stays 7.
        press('1');
        assertEquals("\u4e0d\u80fd\u4f7f\u7528", g.messageText);
        waitFor("back to the turn", () -> GameScreen.battleState == 1);
        assertEquals(7, g.gameState);
        // a random battle lets the party escape
        randomBattle();
        useSkill(9);
        // In a random battle skill 9 gets the party away, back to the map (gameState 3).
        assertEquals(3, g.gameState);
    }

    @Test
    public void continueSteppedOverWithoutSave() throws Exception {
        game();
        try {
            // Deleting the record store means no save exists for this test.
            RecordStore.deleteRecordStore("xuanyuanDB");
        } catch (Exception ex) {
            // no store yet
        }
        newGame();
        titleMenu();
        // With no save, DOWN from New game skips entry 1 and lands on entry 2.
        press(DOWN);
        assertEquals(2, g.menuIndex);
        press(UP);
        assertEquals(0, g.menuIndex);
    }
}
