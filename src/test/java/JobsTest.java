/*
 * Drives the running game through JUnit, one test per job, each starting from a point reached with
 * the GameDriver helpers (game, titleMenu, newGame, randomBattle, scriptedBattle, toCave). From
 * there each test presses keys and asserts on game fields, the static GameScreen arrays (party,
 * actors, battleSlots) and private fields read by name through get. Because those fields change on
 * the game's own loop, transient screens are caught with waitFor conditions that are polled until
 * they hold, and some conditions press keys themselves to move talks along. NAME_ASCENDING fixes
 * the run order, and the exit test's z prefix sorts it after every j test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of JOBS.md, each through the running game. Exit (J4) ends the MIDlet, so it
 * runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameDriver {

    @Test
    public void j01_start() throws Exception {
        // The start must show the logo sequence, state 10, before any key is pressed.
        game();
        assertEquals("the start shows the logo sequence", 10, startState);
        // The sequence may already have left state 10 by the time the test reads it, so timer and
        // state are put back to 10 inside paused, and the timer waits below see the sequence from
        // its beginning.
        if (g.gameState != 10) {
            // the first logo run is over; enter the sequence again where the start puts it
            paused(new Runnable() {
                public void run() {
                    g.timer = 10;
                    g.gameState = 10;
                }
            });
        }
        // A timer from 30 up to, but not including, 60 is the second logo's window.
        waitFor("second logo", new Condition() {
            public boolean holds() {
                return g.timer >= 30 && g.timer < 60;
            }
        });
        // A timer of exactly 60 is the sound prompt; the 300 ms sleep then shows that the state
        // stays at 10 while no key comes.
        waitFor("sound prompt", new Condition() {
            public boolean holds() {
                return g.timer == 60;
            }
        });
        sleep(300);
        assertEquals("the prompt waits for an answer", 10, g.gameState);
        // The left soft key answers yes: the logo screen (11) follows with music on, track 0
        // chosen and the logo image loaded.
        press(SOFT_LEFT);
        waitFor("logo screen", new Condition() {
            public boolean holds() {
                return g.gameState == 11;
            }
        });
        assertTrue(g.musicOn);
        assertEquals(0, g.lastMusic);
        assertNotNull(g.logoImage);
        // Putting the state back to 10 brings the prompt up again so the other answer can be
        // checked, and STAR then toggles music back on from the logo screen.
        paused(new Runnable() {
            public void run() {
                g.gameState = 10;
            }
        });
        press(SOFT_RIGHT);
        assertEquals(11, g.gameState);
        assertFalse("the right soft key turns music off", g.musicOn);
        press(STAR);
        assertTrue(g.musicOn);
    }

    @Test
    public void j02_titleMenu() throws Exception {
        titleMenu();
        // The title menu has four entries and opens on the first.
        assertEquals(4, g.menuOptions.length);
        assertEquals(0, g.menuIndex);
        press(DOWN);
        // DOWN from entry 0 lands on 1 only when a save exists; without one it skips to 2, so the
        // continue entry can only be chosen after a save.
        assertEquals(g.hasSave() ? 1 : 2, g.menuIndex);
        press(UP);
        assertEquals(0, g.menuIndex);
    }

    @Test
    public void j03_help() throws Exception {
        titleMenu();
        // Help is entry 2, so a second DOWN is needed when a save made the first DOWN stop on
        // entry 1.
        press(DOWN);
        if (g.menuIndex == 1) {
            press(DOWN);
        }
        // FIRE on help opens state 4 at page 0, which holds more than one line.
        press(FIRE);
        assertEquals(4, g.gameState);
        assertEquals(0, g.pageIndex);
        assertTrue(g.textLines.length > 1);
        press(RIGHT);
        assertEquals(1, g.pageIndex);
        assertEquals("keys page breaks at its line ends", 7, g.textLines.length);
        // Two LEFT presses from page 1 end on page 3 (1 to 0, then 0 wraps to 3), so LEFT on the
        // first page goes to the last.
        press(LEFT);
        press(LEFT);
        assertEquals(3, g.pageIndex);
        // Closing help from the title goes to state 6 and clears textLines; j12 and j16 show help
        // returning to 7 from battle and 12 from the map menu.
        press(SOFT_RIGHT);
        assertEquals(6, g.gameState);
        assertNull(g.textLines);
    }

    @Test
    public void j05_newGame() throws Exception {
        titleMenu();
        press(FIRE);
        // The loading screen (state 5) and the fade-in (scene mode 7, not fading out) last only a
        // few frames, so each poll ORs into these flags rather than waiting for each screen in
        // turn.
        final boolean[] seen = new boolean[2];
        waitFor("the map with control", new Condition() {
            public boolean holds() throws Exception {
                seen[0] |= g.gameState == 5;
                seen[1] |= sceneMode() == 7 && !g.fadingOut;
                // Scene mode 5 is a talk waiting for FIRE, so the condition presses through the
                // intro until state 3 with scene mode 4 gives control.
                if (sceneMode() == 5) {
                    press(FIRE);
                }
                return g.gameState == 3 && sceneMode() == 4;
            }
        });
        assertTrue("loading screen", seen[0]);
        assertTrue("fade in", seen[1]);
        // The new game starts on map 0 with two party members, at pixels 48, 64 (tile 3, 4 with
        // 16-pixel tiles).
        assertEquals(0, mapId());
        assertEquals("\u963f\u660e", GameScreen.party[0].name);
        assertNotNull(GameScreen.party[1]);
        assertEquals(48, player().getX());
        assertEquals(64, player().getY());
    }

    @Test
    public void j06_walk() throws Exception {
        newGame();
        // Holding RIGHT for 150 ms and releasing it still ends on a tile boundary: the wait needs
        // state 1 and an x divisible by 16.
        g.keyPressed(RIGHT);
        sleep(150);
        g.keyReleased(RIGHT);
        waitFor("stop on a tile", new Condition() {
            public boolean holds() {
                return player().state == 1 && player().getX() % 16 == 0;
            }
        });
        assertTrue(player().getX() > 48);
        assertEquals(3, player().direction);
        // a double tap runs until the wall stops it
        sleep(600);
        // teleport takes tile x, tile y and a direction; running right from tile 1 stops at x 352,
        // tile 22, where the wall is.
        teleport(1, 5, 3);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(3, player().state);
        waitFor("run stopped", new Condition() {
            public boolean holds() {
                return player().state == 1 && player().getX() % 16 == 0;
            }
        });
        assertEquals(22 * 16, player().getX());
        // blocked by the left wall
        teleport(1, 4, 2);
        tap(LEFT);
        sleep(300);
        assertEquals(16, player().getX());
        // the camera follows and clamps
        teleport(10, 8, 1);
        sleep(200);
        // the host may have resized the canvas to its full screen
        int width = ((Integer) get("screenWidth")).intValue();
        int height = ((Integer) get("screenHeight")).intValue();
        // The camera centres on the player's tile centre: at tile 10, 8 with a 176-pixel-wide
        // screen, cameraX = 160 + 8 - 88 = 80.
        assertEquals(160 + 8 - width / 2, g.cameraX);
        assertEquals(128 + 8 - height / 2, g.cameraY);
        teleport(21, 17, 1);
        sleep(200);
        // Near the bottom-right corner the camera clamps to 384 - width and 320 - height, which
        // makes the map 384 by 320 pixels, 24 by 20 tiles.
        assertEquals(384 - width, g.cameraX);
        assertEquals(320 - height, g.cameraY);
        // the pond animates between its two tiles
        teleport(15, 9, 1);
        sleep(200);
        // Converts the pond tile at 15, 11 to screen coordinates by subtracting the camera, then
        // samples its centre pixel for up to 3 s until it changes.
        int x = 15 * 16 + 8 - g.cameraX;
        int y = 11 * 16 + 8 - g.cameraY;
        int first = pixel(x, y);
        int other = first;
        long end = System.currentTimeMillis() + 3000;
        while (other == first && System.currentTimeMillis() < end) {
            sleep(50);
            other = pixel(x, y);
        }
        // Both samples must be one of the two pond colours, and the loop must have seen them
        // differ.
        assertTrue(first == 0x2850c8 || first == 0x5a8cf0);
        assertTrue(other == 0x2850c8 || other == 0x5a8cf0);
        assertTrue("animated tile changes", first != other);
    }

    @Test
    public void j07_talk() throws Exception {
        newGame();
        // Standing at tile 5, 4 facing direction 3 puts the player next to actor 1, and FIRE opens
        // its talk (scene mode 5).
        teleport(5, 4, 3);
        g.keyPressed(FIRE);
        waitFor("the talk", new Condition() {
            public boolean holds() throws Exception {
                return sceneMode() == 5;
            }
        });
        // Actor 1 shows emote 1 while it talks; once the choice menu (scene mode 8) is up, the
        // emote is back to 0.
        assertEquals(1, GameScreen.actors[1].emote);
        assertTrue("several pages", g.messageLineCount > 2);
        // The condition presses FIRE through every talk page until the two-option choice menu
        // appears.
        waitFor("choice menu", new Condition() {
            public boolean holds() throws Exception {
                if (sceneMode() == 5) {
                    press(FIRE);
                }
                return sceneMode() == 8;
            }
        });
        assertEquals(0, GameScreen.actors[1].emote);
        assertEquals(2, g.menuOptions.length);
        // DOWN then FIRE picks the second option, so the choice flag holds 2; the flag is the
        // 1-based option index.
        press(DOWN);
        press(FIRE);
        waitFor("the answer", new Condition() {
            public boolean holds() throws Exception {
                return sceneMode() == 5;
            }
        });
        assertEquals("\u90a3\u5c31\u591a\u4fdd\u91cd\u3002", g.messageLines[0]);
        assertEquals(2, g.getFlag("choice"));
        waitForControl();
        // After the talk, the second party slot carries the companion's name.
        assertEquals("\u96e8\u513f", GameScreen.party[1].name);
        // facing out of the map from its edge there is nothing to talk to
        teleport(0, 4, 2);
        press(FIRE);
        int frame = GameScreen.frameCounter;
        sleep(300);
        assertTrue("the loop goes on", GameScreen.frameCounter != frame);
        assertEquals(3, g.gameState);
    }

    @Test
    public void j08_stepOn() throws Exception {
        newGame();
        // Sets the choice flag to 1 directly, without going through j07's talk.
        g.savedFlags.put("choice", new Integer(1));
        // Stepping DOWN from tile 20, 16 fires a step event that fades out (scene mode 7 with
        // fadingOut) and moves to map 1.
        teleport(20, 16, 1);
        tap(DOWN);
        waitFor("fade out", new Condition() {
            public boolean holds() throws Exception {
                return sceneMode() == 7 && g.fadingOut;
            }
        });
        waitFor("map 1", new Condition() {
            public boolean holds() throws Exception {
                return mapId() == 1;
            }
        });
        waitForControl();
        // Arrival on map 1 is at pixels 80, 128, tile 5, 8, with track 5.
        assertEquals(80, player().getX());
        assertEquals(128, player().getY());
        assertEquals(5, g.lastMusic);
    }

    @Test
    public void j09_encounter() throws Exception {
        randomBattle();
        // The player stands (state 1) once the battle starts.
        assertEquals(1, player().state);
        int enemies = 0;
        // Slots 2 to 5 hold enemies; between one and four must be filled, each of type 1 to 3.
        for (int i = 2; i < 6; i++) {
            if (GameScreen.battleSlots[i] != null) {
                enemies++;
                int type = GameScreen.battleSlots[i].monsterType;
                assertTrue("type from the map's table", type >= 1 && type <= 3);
            }
        }
        assertTrue(enemies >= 1 && enemies <= 4);
        assertEquals(1, g.lastMusic);
        byte[][] triggers = (byte[][]) get("triggers");
        // The trigger cell at 0, 0 is set to -1 once it has started a battle, so it cannot start
        // another.
        assertEquals("the cell is spent", -1, triggers[0][0]);
    }

    @Test
    public void j10_battleTurns() throws Exception {
        randomBattle();
        // an enemy turn: the countdown, then confirm times a block
        waitFor("an enemy turn", 30000, new Condition() {
            public boolean holds() throws Exception {
                if (GameScreen.battleState == 1 && g.attackPhase == 0) {
                    missTurn();
                }
                return GameScreen.battleState == 2 && g.attackCountdown < 4;
            }
        });
        // Missing the confirm on an enemy turn still grades the block, as effect 4, 5 or 6.
        missTurn();
        assertTrue(g.effectType >= 4 && g.effectType <= 6);
        // a party turn: the keys pick the target, the bar grades the hit
        partyTurn();
        int first = ((Byte) get("targetSlot")).intValue();
        press(DOWN);
        // DOWN moves the target to whatever nextSlot gives for the first target, which must be a
        // living enemy (side 1).
        assertEquals(g.nextSlot(first), ((Byte) get("targetSlot")).intValue());
        final BattleUnit target = GameScreen.battleSlots[((Byte) get("targetSlot")).intValue()];
        assertTrue(target.side == 1 && !target.dead);
        final int hp = target.hp;
        press(FIRE);
        // FIRE starts the bar in phase 1 or 2; FIRE again once barPosition passes 60 grades the
        // hit as effect 1 to 3.
        assertTrue(g.attackPhase == 1 || g.attackPhase == 2);
        waitFor("bar in the hit range", new Condition() {
            public boolean holds() {
                return g.barPosition > 60;
            }
        });
        press(FIRE);
        assertTrue(g.effectType >= 1 && g.effectType <= 3);
        waitFor("hit lands", new Condition() {
            public boolean holds() {
                return GameScreen.battleState != 5;
            }
        });
        // When battle state 5 ends, the target has lost exactly damageValue; effect 3 deals 0.
        assertEquals(hp - g.damageValue, target.hp);
        if (g.effectType == 3) {
            assertEquals(0, g.damageValue);
        }
    }

    @Test
    public void j11_skillAndItem() throws Exception {
        randomBattle();
        fullBarTurn();
        // The hero's hp is set to 3 because the expected hp below has no maxHp clamp, so the heal
        // must fit under the cap.
        GameScreen.party[0].hp = 3;
        final BattleUnit member = active();
        final int item = member.item;
        final int count = g.getBagCount(item);
        // Key 3 chooses the item action (actionType 4) and enters target choice, battle state 10.
        press('3');
        assertEquals(10, GameScreen.battleState);
        assertEquals(4, g.actionType);
        press(FIRE);
        waitFor("item used", new Condition() {
            public boolean holds() {
                return GameScreen.battleState != 14 && GameScreen.battleState != 10;
            }
        });
        // Using the item takes one from the bag, heals by herbEffects[item][0] and spends the
        // user's skill points down to 0.
        assertEquals(count - 1, g.getBagCount(item));
        assertEquals(3 + GameScreen.herbEffects[item][0], GameScreen.party[0].hp);
        assertEquals(0, member.skillPoints);
        // the skill on the next full bar
        fullBarTurn();
        final BattleUnit caster = active();
        // Key 1 chooses the skill on the next full bar.
        press('1');
        assertEquals(10, GameScreen.battleState);
        final BattleUnit target = GameScreen.battleSlots[((Byte) get("targetSlot")).intValue()];
        final int hp = target.hp;
        press(FIRE);
        waitFor("skill applied", new Condition() {
            public boolean holds() {
                int state = GameScreen.battleState;
                return state != 9 && state != 10 && state != 11 && state != 12 && state != 14;
            }
        });
        // The skill changes hp by skillEffects[skill][1], capped at maxHp: with hp 10, a change of
        // 15 and a cap of 20, the result is 20.
        int change = GameScreen.skillEffects[caster.skill][1];
        assertEquals(Math.min(hp + change, target.maxHp), target.hp);
    }

    @Test
    public void j12_battleMenu() throws Exception {
        randomBattle();
        partyTurn();
        // The left soft key opens the battle menu (battle state 8); its first entry opens
        // equipment with openedFromMap false.
        press(SOFT_LEFT);
        assertEquals(8, GameScreen.battleState);
        press(FIRE);
        assertEquals("equipment screen", 8, g.gameState);
        assertFalse(g.openedFromMap);
        press(SOFT_RIGHT);
        assertEquals(7, g.gameState);
        // Menu entries in order are equipment, help and quit; closing each returns to state 7.
        press(DOWN);
        press(FIRE);
        assertEquals("help", 4, g.gameState);
        press(SOFT_RIGHT);
        assertEquals(7, g.gameState);
        press(DOWN);
        press(FIRE);
        assertEquals("quit dialog", 7, GameScreen.battleState);
        // The right soft key cancels the quit dialog back to battle state 1, and the left soft key
        // in the dialog confirms, ending at the logo screen (11).
        press(SOFT_RIGHT);
        assertEquals(1, GameScreen.battleState);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(11, g.gameState);
    }

    @Test
    public void j13_victory() throws Exception {
        randomBattle();
        partyTurn();
        final BattleUnit member = active();
        // Setting exp to 98 makes the victory's exp reach a level-up, worth 5 more maxHp and a
        // full heal.
        member.exp = 98;
        final int level = member.level;
        final int maxHp = member.maxHp;
        // Sums free bag space and the counts of items 1 to 3, so loot can only keep the total the
        // same or raise it.
        final int bag = g.bagSize + g.getBagCount(1) + g.getBagCount(2) + g.getBagCount(3);
        winBattle();
        waitFor("back on the map", new Condition() {
            public boolean holds() {
                return g.gameState == 3;
            }
        });
        assertEquals(level + 1, member.level);
        assertEquals(maxHp + 5, member.maxHp);
        assertEquals(member.maxHp, member.hp);
        assertEquals(4, g.lastMusic);
        assertTrue("loot only adds", g.bagSize + g.getBagCount(1) + g.getBagCount(2) + g.getBagCount(3) >= bag);
        // All enemy slots are cleared after the victory.
        for (int i = 2; i < 6; i++) {
            assertNull(GameScreen.battleSlots[i]);
        }
    }

    /** Lets the enemies hit a party on 1 hp until the battle is lost. */
    private void loseBattle() throws Exception {
        // Both party members go down to 1 hp, so a single enemy hit can knock each out.
        for (int i = 0; i < 2; i++) {
            GameScreen.party[i].hp = 1;
        }
        // Every party or enemy turn is missed until battle state 13 with result 3, the loss; 60 s
        // allows for many turns.
        waitFor("defeat", 60000, new Condition() {
            public boolean holds() throws Exception {
                if (GameScreen.battleState == 1 || GameScreen.battleState == 2) {
                    missTurn();
                }
                return GameScreen.battleState == 13 && g.battleResult == 3;
            }
        });
    }

    @Test
    public void j14_defeat() throws Exception {
        randomBattle();
        loseBattle();
        // A lost random battle goes through game over (13) to the logo screen (11) and clears the
        // party.
        waitFor("game over", new Condition() {
            public boolean holds() {
                return g.gameState == 13;
            }
        });
        waitFor("logo screen", new Condition() {
            public boolean holds() {
                return g.gameState == 11;
            }
        });
        assertNull(GameScreen.party[0]);
        // a scripted battle goes on at its lose line
        scriptedBattle();
        assertTrue(g.bossFight);
        loseBattle();
        waitFor("lose line", new Condition() {
            public boolean holds() throws Exception {
                return sceneMode() == 5;
            }
        });
        assertEquals(3, g.gameState);
        assertEquals("\u5b88\u536b\uff1a\u56de\u53bb\u518d\u7ec3\u7ec3\u5427\u3002", g.messageLines[0]);
        assertEquals(20, GameScreen.party[0].hp);
        assertFalse(GameScreen.party[0].dead);
    }

    @Test
    public void j15_scriptedBattleWon() throws Exception {
        scriptedBattle();
        assertTrue(g.bossFight);
        // The scripted battle places enemy types 2 and 1 in slots 2 and 3.
        assertEquals(2, GameScreen.battleSlots[2].monsterType);
        assertEquals(1, GameScreen.battleSlots[3].monsterType);
        winBattle();
        waitFor("win line", new Condition() {
            public boolean holds() throws Exception {
                return g.gameState == 3 && sceneMode() == 5;
            }
        });
        assertEquals("\u5b88\u536b\uff1a\u597d\u8eab\u624b\uff0c\u8fc7\u53bb\u5427\u3002", g.messageLines[0]);
        waitForControl();
        // Winning removes actor 1 and writes 6 into layer 0's cell at 5, 1.
        assertNull("the guard leaves", GameScreen.actors[1]);
        assertEquals(6, ((byte[][][]) get("mapLayers"))[0][5][1]);
    }

    @Test
    public void j16_mapMenu() throws Exception {
        newGame();
        // The left soft key on the map opens the map menu (state 12); UP from entry 0 wraps to 3,
        // and the right soft key closes it back to 3.
        press(SOFT_LEFT);
        assertEquals(12, g.gameState);
        assertEquals(4, g.menuOptions.length);
        press(UP);
        assertEquals(3, g.menuIndex);
        press(SOFT_RIGHT);
        assertEquals(3, g.gameState);
        press(SOFT_LEFT);
        // Entry 2 is help, which returns to the map menu.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("help", 4, g.gameState);
        press(SOFT_RIGHT);
        assertEquals(12, g.gameState);
        // Entry 3 is quit; its dialog is state 1, where the right soft key goes back to the map
        // and the left soft key confirms to the logo screen.
        press(DOWN);
        press(FIRE);
        assertEquals("quit dialog", 1, g.gameState);
        press(SOFT_RIGHT);
        assertEquals(3, g.gameState);
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(11, g.gameState);
    }

    @Test
    public void j17_equipment() throws Exception {
        newGame();
        press(SOFT_LEFT);
        press(FIRE);
        assertEquals(8, g.gameState);
        // Equipment opened from the map marks the selected member with action 5 and shows
        // describeState for it.
        assertTrue(g.openedFromMap);
        assertEquals(5, GameScreen.party[0].action);
        assertEquals(g.describeState(0), g.infoText);
        // RIGHT moves to member 1 and moves action 5 onto it.
        press(RIGHT);
        assertEquals(1, g.equipMember);
        assertEquals(0, GameScreen.party[0].action);
        assertEquals(5, GameScreen.party[1].action);
        press(DOWN);
        assertTrue(g.infoText.indexOf("\u4f24\u5bb3") >= 0);
        // RIGHT then DOWN moves between boxes; three more RIGHT steps stop on a skill slot holding
        // skill 9, and FIRE makes it the member's skill.
        press(RIGHT);
        assertEquals(1, g.equipBox);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(9, GameScreen.party[1].skills[g.selectedSkillSlot]);
        press(FIRE);
        assertEquals(9, GameScreen.party[1].skill);
        // A further DOWN and four RIGHT steps stop on a bag slot with item 3, and FIRE equips it.
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, g.bag[g.selectedBagSlot][0]);
        press(FIRE);
        assertEquals(3, GameScreen.party[1].item);
        // Closing returns to the map menu and clears the marker action.
        press(SOFT_RIGHT);
        assertEquals(12, g.gameState);
        assertEquals(0, GameScreen.party[1].action);
    }

    @Test
    public void j18_saveAndContinue() throws Exception {
        newGame();
        g.savedFlags.put("choice", new Integer(2));
        // Sets flag, skill, hp and position so that each can be checked after loading.
        GameScreen.party[1].learnSkill((byte) 8);
        GameScreen.party[0].hp = 17;
        teleport(7, 9, 2);
        g.timer = 60; // where the logo sequence leaves the shared counter
        press(SOFT_LEFT);
        press(DOWN);
        // Map menu entry 1 saves (state 9); timer values in (20, 40] show the wait message and
        // values above 40 the done message before state 3 returns.
        press(FIRE);
        assertEquals(9, g.gameState);
        final boolean[] seen = new boolean[2];
        waitFor("saved", new Condition() {
            public boolean holds() {
                seen[0] |= g.gameState == 9 && g.timer > 20 && g.timer <= 40;
                seen[1] |= g.gameState == 9 && g.timer > 40;
                return g.gameState == 3;
            }
        });
        assertTrue("wait message", seen[0]);
        assertTrue("done message", seen[1]);
        // The save is kept as a single record in this record store.
        RecordStore store = RecordStore.openRecordStore("xuanyuanDB", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        titleMenu();
        // With a save present, DOWN now stops on entry 1, continue.
        press(DOWN);
        assertEquals(1, g.menuIndex);
        press(FIRE);
        waitForControl();
        assertEquals(0, mapId());
        // Continue restores tile 7, 9, pixels 112 and 144, with direction 2, hp 17 and the 45
        // maxHp from j22.
        assertEquals(112, player().getX());
        assertEquals(144, player().getY());
        assertEquals(2, player().direction);
        assertEquals(17, GameScreen.party[0].hp);
        assertEquals(45, GameScreen.party[0].maxHp);
        assertEquals(4, GameScreen.party[1].skillCount);
        // The learned skill is the fourth, in slot 3, so skillCount 4 is saved and restored along
        // with it.
        assertEquals(8, GameScreen.party[1].skills[3]);
        assertEquals(3, g.getBagCount(1));
        assertEquals(2, g.getFlag("choice"));
    }

    @Test
    public void j19_musicAndHintKeys() throws Exception {
        titleMenu();
        boolean on = g.musicOn;
        // STAR toggles music both on the title and on the map; turning it off keeps track 4
        // selected.
        press(STAR);
        assertEquals(!on, g.musicOn);
        press(STAR);
        assertEquals(on, g.musicOn);
        newGame();
        press(STAR);
        assertFalse(g.musicOn);
        assertEquals("the track is kept", 4, g.lastMusic);
        press(STAR);
        assertTrue(g.musicOn);
        boolean hints = g.showBattleUi;
        // POUND toggles the battle hints and back.
        press(POUND);
        assertEquals(!hints, g.showBattleUi);
        press(POUND);
        assertEquals(hints, g.showBattleUi);
    }

    @Test
    public void j20_debugKeys() throws Exception {
        randomBattle();
        partyTurn();
        GameScreen.party[0].hp = 2;
        // Key 0 then 9 refills the hero's hp to maxHp.
        press('0');
        press('9');
        assertEquals(GameScreen.party[0].maxHp, GameScreen.party[0].hp);
        // Key 0 then 7 sets the hp of every enemy present to -1.
        press('0');
        press('7');
        for (int i = 2; i < 6; i++) {
            if (GameScreen.battleSlots[i] != null) {
                assertEquals(-1, GameScreen.battleSlots[i].hp);
            }
        }
    }

    @Test
    public void j21_hideAndShow() throws Exception {
        newGame();
        // The 150 ms sleep lets the loop settle after hideNotify before the frame counter is
        // sampled; it must then stay still for 300 ms.
        g.hideNotify();
        sleep(150);
        int frame = GameScreen.frameCounter;
        sleep(300);
        assertFalse(g.visible);
        assertEquals("the loop rests", frame, GameScreen.frameCounter);
        // After showNotify the loop runs again with music on and track 4 still chosen.
        g.showNotify();
        sleep(300);
        assertTrue(g.visible);
        assertTrue("the loop runs again", GameScreen.frameCounter != frame);
        assertEquals(4, g.lastMusic);
        assertTrue(g.musicOn);
    }

    @Test
    public void j22_storyScripts() throws Exception {
        newGame();
        // the intro: party, stats with equipment bonuses, bag, skills, flags
        BattleUnit hero = GameScreen.party[0];
        // The hero's stats are the base values plus the equipped items' bonuses: maxHp 40 + 5,
        // damage 3 + 1, strength 6 + 1.
        assertEquals(1, hero.level);
        assertEquals(40 + 5, hero.maxHp);
        assertEquals(3 + 1, hero.damage);
        assertEquals(6 + 1, hero.strength);
        assertEquals(1, hero.skill);
        assertEquals(4, hero.skillCount);
        assertEquals(3, g.getBagCount(1));
        assertEquals(0, g.getFlag("k0"));
        assertEquals(1, g.getFlag("k1"));
        // another weapon trades its bonus for the old one's
        final int weapon = hero.weapon;
        // Equipping weapon 3 and then the old weapon again must leave damage at 4, so each change
        // takes off the old bonus before adding the new one.
        paused(new Runnable() {
            public void run() {
                g.modifyStat((byte) 0, (byte) 14, (byte) 3, false);
                g.modifyStat((byte) 0, (byte) 14, (byte) weapon, false);
            }
        });
        assertEquals(3 + 1, hero.damage);
        // map 0's line 0: still, animated actors, the encounter table and music
        assertNotNull(GameScreen.actors[2]);
        assertEquals(99, GameScreen.actors[2].eventId);
        assertEquals(2, GameScreen.actors[1].eventId);
        int[] types = new int[4];
        // The ten entries of the encounter table count 5 of type 1, 3 of type 2 and 2 of type 3,
        // which weights the draws 5 : 3 : 2.
        for (int i = 0; i < 10; i++) {
            types[g.encounterTable[i]]++;
        }
        assertEquals(5, types[1]);
        assertEquals(3, types[2]);
        assertEquals(2, types[3]);
        assertEquals(4, g.lastMusic);
        // the merchant's scene: camera hold, walk, follow, switch, wait, talk
        teleport(8, 7, 1);
        tap(DOWN);
        final boolean[] seen = new boolean[4];
        waitFor("the scene's talk", new Condition() {
            public boolean holds() throws Exception {
                int mode = sceneMode();
                // The camera hold is scene mode 9 with the camera not following and fixed at 96,
                // 0.
                seen[0] |= mode == 9 && !g.cameraFollow && g.cameraX == 96 && g.cameraY == 0;
                seen[1] |= mode == 6;
                seen[2] |= g.focusActor == 2 && ((Integer) get("playerIndex")).intValue() == 2;
                seen[3] |= mode == 2;
                return mode == 5;
            }
        });
        assertTrue("camera hold", seen[0]);
        assertTrue("walk", seen[1]);
        assertTrue("switch", seen[2]);
        assertTrue("wait", seen[3]);
        // The merchant ends its walk at tile 12, x 192; once control returns, playerIndex is 0
        // again and the scene's step event is -1.
        assertEquals(12 * 16, GameScreen.actors[2].getX());
        waitForControl();
        assertEquals(0, ((Integer) get("playerIndex")).intValue());
        byte[][] stepEvents = (byte[][]) get("stepEvents");
        assertEquals("the scene is switched off", -1, stepEvents[0][2]);
    }

    @Test
    public void j23_gameEnd() throws Exception {
        toCave();
        // In the cave, stepping UP from tile 5, 2 starts the last talk, in which the companion
        // leaves the party.
        teleport(5, 2, 0);
        tap(UP);
        waitFor("the last talk", new Condition() {
            public boolean holds() throws Exception {
                return sceneMode() == 5;
            }
        });
        assertNull("the companion leaves", GameScreen.party[1]);
        assertNotNull(GameScreen.party[0]);
        // FIRE pages through the ending until game over (13), which clears the party before the
        // logo screen.
        waitFor("game over", new Condition() {
            public boolean holds() throws Exception {
                if (sceneMode() == 5) {
                    press(FIRE);
                }
                return g.gameState == 13;
            }
        });
        assertNull(GameScreen.party[0]);
        waitFor("logo screen", new Condition() {
            public boolean holds() {
                return g.gameState == 11;
            }
        });
    }

    @Test
    public void z_j04_exit() throws Exception {
        titleMenu();
        // UP from entry 0 wraps to entry 3, exit.
        press(UP);
        assertEquals(3, g.menuIndex);
        // The loop thread is taken before FIRE, so its end can be awaited after the exit.
        final Thread loop = (Thread) get("gameThread");
        press(FIRE);
        waitFor("the loop ends", new Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        // Once the loop has ended, the MIDlet has no context left in the emulator bridge.
        assertNull("the MIDlet is destroyed", org.microemu.MIDletBridge.getMIDletContext(Main.instance));
    }
}
