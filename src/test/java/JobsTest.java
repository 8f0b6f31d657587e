/*
 * End-to-end tests that start the MIDlet headless through Phone, drive it with key presses and
 * frame waits, and assert on GameCanvas and Sprite statics read by reflection. The states awaited
 * follow the test comments: 29 is the yes/no prompt with pendingMsg as its question, 5 the main
 * menu, 11 play, 12 pause, 15 help, 19 the dialogue box, 20 a path script and 31 the attack flash.
 * Record stores are deleted before each test, so progress starts empty, and each test's game loop
 * is halted after it. Progress survives only a restart made within the same test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test a job of the game, each played on the phone as a player plays it. */
public class JobsTest {
    /**
     * Set to null once the MIDlet has ended by itself, so stop does not halt it a second time.
     */
    private Phone phone;

    @Before
    public void clearRecords() {
        Phone.clearRecords();
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.halt();
        }
    }

    private int player(String field) throws Exception {
        // Positions read this way are 8.8 fixed point, so callers shift right by 8 to get pixels.
        return ((Number) phone.field(phone.get("Sprite", "player"), field)).intValue();
    }

    /** The enemy (kind 6) not yet beaten, or null. */
    private Object enemy() throws Exception {
        Object[] objects = (Object[]) phone.get("GameCanvas", "objects");
        // Only the first objectsAlive entries of the pool are live; entries past them are ignored.
        for (int k = 0; k < phone.num("GameCanvas", "objectsAlive"); k++) {
            // State 16 is the beaten state, as the fight in the walking test asserts.
            if (((Number) phone.field(objects[k], "kind")).intValue() == 6
                    && ((Number) phone.field(objects[k], "state")).intValue() != 16) {
                return objects[k];
            }
        }
        return null;
    }

    /**
     * Walks right until the player's x passes the given pixel, or play ends: dialogue is paged
     * with any key, a path script runs to its end, and an enemy close ahead is attacked until
     * beaten.
     */
    private void walkTo(int x) throws Exception {
        // The walk is capped at 600 steps and stops as soon as the state leaves play, dialogue,
        // script or flash, for example at level clear (14).
        for (int i = 0; i < 600 && player("posX") >> 8 < x && (phone.state() == 11
                || phone.state() == 19 || phone.state() == 20 || phone.state() == 31); i++) {
            Object enemy = enemy();
            if (phone.state() == 20) {
                // A running path script is left to play out, four frames a step.
                phone.frames(4);
            } else if (phone.state() == 19) {
                // Waits eight frames before each page of dialogue is turned with fire.
                phone.frames(8);
                phone.press(Phone.FIRE);
            } else if (enemy != null && Math.abs(((Number) phone.field(enemy, "posX")).intValue()
                    - player("posX")) < 24 << 8) {
                phone.press(Phone.FIRE);
            } else {
                // Right is held for two frames a step, so the x bound is checked often.
                phone.hold(Phone.RIGHT);
                phone.frames(2);
                phone.release(Phone.RIGHT);
            }
        }
    }

    private void menuTo(int item) throws Exception {
        // Only down is pressed; the menu wraps, so any row that down can land on is reached.
        while (phone.num("GameCanvas", "menuSel") != item) {
            phone.press(Phone.DOWN);
        }
    }

    @Test
    public void startUpShowsSplashTitlePromptLoadingAndMenu() throws Exception {
        phone = Phone.start();
        assertEquals(0, phone.state());
        // The splash (0) leads to state 1 and then to the sound prompt (29), whose question is
        // message 25.
        phone.await(1, 10);
        phone.await(29, 10);
        assertEquals(25, phone.num("GameCanvas", "pendingMsg"));
        // The left soft key answers yes, turning sound on.
        phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
        phone.await(5, 20);
        // the loading bar ran to its end
        assertEquals(100, phone.num("GameCanvas", "progress"));
        // With sound on, the menu starts track 6.
        assertEquals(6, phone.num("GameCanvas", "musicId"));
    }

    @Test
    public void mainMenuMovesSkipsContinueAndTogglesSound() throws Exception {
        phone = Phone.start().toMenu(true);
        // With no level unlocked, down from row 0 skips continue (row 1) to row 2, and up from row
        // 0 wraps to row 6, the last of seven rows.
        phone.press(Phone.DOWN);
        assertEquals(2, phone.num("GameCanvas", "menuSel"));
        phone.press(Phone.UP);
        assertEquals(0, phone.num("GameCanvas", "menuSel"));
        phone.press(Phone.UP);
        assertEquals(6, phone.num("GameCanvas", "menuSel"));
        menuTo(2);
        // Fire on row 2 toggles sound, here to off.
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
        phone.frames(2);
        byte[] text = (byte[]) phone.get("GameCanvas", "textData");
        short[] ends = (short[]) phone.get("GameCanvas", "textOffsets");
        // The sound row ends with the "off" label (entry 103) copied over its tail.
        int offLength = ends[103] - ends[102];
        for (int k = 1; k <= offLength; k++) {
            assertEquals(text[ends[103] - k], text[ends[97] - k]);
        }
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
    }

    @Test
    public void newGameConfirmsOverSavedProgressThenStoryHeroAndPlay() throws Exception {
        phone = Phone.start().toMenu(false);
        // A best level above 0 is saved progress, so new game first asks to confirm overwriting it
        // (message 26).
        phone.set("GameCanvas", "bestLevel", Integer.valueOf(1));
        phone.press(Phone.FIRE);
        assertEquals(29, phone.state());
        assertEquals(26, phone.num("GameCanvas", "pendingMsg"));
        phone.press(Phone.LEFT_SOFT);
        phone.await(18, 5);
        Object speaker = phone.get("Sprite", "speaker");
        // The speaker's alertLevel serves as the story's page number, and one fire press after ten
        // frames advances it by one.
        int page = ((Number) phone.field(speaker, "alertLevel")).intValue();
        phone.frames(10);
        phone.press(Phone.FIRE);
        assertEquals(page + 1, ((Number) phone.field(speaker, "alertLevel")).intValue());
        // The right soft key skips the story (18) to state 16, then again to the hero choice (3).
        phone.press(Phone.RIGHT_SOFT);
        phone.await(16, 5);
        phone.press(Phone.RIGHT_SOFT);
        phone.await(3, 5);
        // Right moves the hero choice from 0 to 1.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("Sprite", "heroIndex"));
        phone.press(Phone.FIRE);
        // Fire starts loading (10) and then play (11) on level 0.
        phone.await(10, 5);
        phone.await(11, 20);
        phone.frames(3);
        assertEquals(0, phone.num("GameCanvas", "levelIndex"));
        assertEquals(1, player("cycle"));
    }

    @Test
    public void playWalksJumpsScoresFightsTalksAndLeaves() throws Exception {
        phone = Phone.start().toMenu(false);
        phone.toPlay();
        int x = player("posX");
        int camX = phone.num("GameCanvas", "camX");
        // Walking to x 160 passes the pickup at x 150, and both the player and the camera move
        // right.
        walkTo(160);
        assertTrue(player("posX") > x);
        assertTrue(phone.num("GameCanvas", "camX") > camX);
        // the pickup at x 150 scored
        assertEquals(1, phone.num("Sprite", "score"));
        // Up starts a jump (mode 1), and the player is back in mode 0 within 20 frames.
        phone.press(Phone.UP);
        assertEquals(1, player("mode"));
        phone.frames(20);
        assertEquals(0, player("mode"));
        // the enemy behind comes at the player and hurts it
        int energy = player("energy");
        // Left is held for up to 300 frames, until the enemy's contact lowers the player's energy.
        phone.hold(Phone.LEFT);
        for (int i = 0; i < 300 && player("energy") == energy; i++) {
            phone.frames(1);
        }
        phone.release(Phone.LEFT);
        assertTrue(player("energy") < energy);
        // attacking it flashes the screen (state 31) and beats it
        Object enemy = enemy();
        boolean flashed = false;
        for (int i = 0; i < 150 && enemy() != null; i++) {
            // The subtraction happens before the shift, giving the distance in pixels; beyond 20
            // pixels the player walks towards the enemy, and within it attacks.
            int away = ((Number) phone.field(enemy, "posX")).intValue() - player("posX") >> 8;
            int key = Math.abs(away) > 20 ? (away < 0 ? Phone.LEFT : Phone.RIGHT) : Phone.FIRE;
            phone.hold(key);
            phone.frames(2);
            // The flash is sampled after both the held and the released frames of each step.
            flashed |= phone.state() == 31;
            phone.release(key);
            phone.frames(2);
            flashed |= phone.state() == 31;
        }
        assertTrue(flashed);
        assertEquals(16, ((Number) phone.field(enemy, "state")).intValue());
        // the talker opens the dialogue box, any key pages it and it closes
        phone.hold(Phone.RIGHT);
        phone.await(19, 20);
        phone.release(Phone.RIGHT);
        // Two pages of dialogue, each turned with fire after eight frames, bring play (11) back.
        phone.frames(8);
        phone.press(Phone.FIRE);
        phone.frames(8);
        phone.press(Phone.FIRE);
        phone.await(11, 5);
        // walking on, the trigger starts its path script: the camera pans away from the player
        phone.hold(Phone.RIGHT);
        phone.await(20, 20);
        phone.release(Phone.RIGHT);
        camX = phone.num("GameCanvas", "camX");
        // Over 12 frames the camera moves on right while the player, standing still, is already
        // left of the view's edge.
        phone.frames(12);
        assertTrue(phone.num("GameCanvas", "camX") > camX);
        assertTrue(player("posX") >> 8 < camX);
        // the right soft key ends it: the exit was turned, and play goes on
        phone.press(Phone.RIGHT_SOFT);
        phone.await(11, 5);
        // Slot 4's object now faces left once the script has ended.
        assertEquals(Boolean.TRUE, phone.field(phone.call("GameCanvas", "objectAt", 4), "facingLeft"));
        // the player is free to move, and walking back past the trigger does not start it again
        for (int key : new int[] {Phone.RIGHT, Phone.LEFT}) {
            // Right must pass x 470 and left must drop below x 420; the loop gives up after 80
            // frames.
            int past = key == Phone.RIGHT ? 470 : 420;
            phone.hold(key);
            // The loop runs while the player is not yet past the mark in the direction walked, and
            // asserts play (11) on every frame, so the trigger must not fire again.
            for (int i = 0; i < 80 && (player("posX") >> 8 < past) == (key == Phone.RIGHT); i++) {
                phone.frames(1);
                assertEquals(11, phone.state());
            }
            phone.release(key);
            // After walking right the player is at or beyond 470, and after walking left it is
            // below 420.
            assertEquals(key == Phone.LEFT, player("posX") >> 8 < past);
        }
        // the exit ends the level
        walkTo(700);
        phone.await(14, 20);
    }

    @Test
    public void levelClearSavesTheBestLevelAndTheLastLevelEndsTheGame() throws Exception {
        phone = Phone.start().toMenu(false);
        phone.toPlay();
        // Clearing level 0 goes to level clear (14) and then loading (10), which saves best level
        // 1 both in memory and in record 1.
        walkTo(700);
        phone.await(14, 30);
        phone.await(10, 10);
        assertEquals(1, phone.num("GameCanvas", "bestLevel"));
        assertEquals(1, savedLevel());
        phone.await(11, 20);
        // Jumping to level index 7, the eighth and last, means clearing it ends the game.
        phone.set("GameCanvas", "levelIndex", Integer.valueOf(7));
        phone.frames(2);
        walkTo(700);
        phone.await(14, 30);
        // After the last level, states 16 and 18 are skipped with the right soft key to reach 6,
        // which returns to the main menu by itself within 120 seconds.
        phone.await(16, 10);
        phone.press(Phone.RIGHT_SOFT);
        phone.await(18, 5);
        phone.press(Phone.RIGHT_SOFT);
        phone.await(6, 5);
        phone.await(5, 120);
    }

    private int savedLevel() throws Exception {
        // Opens store "TS" without creating it; the first byte of record 1 is the saved best
        // level.
        Object store = phone.type("javax.microedition.rms.RecordStore")
                .getMethod("openRecordStore", String.class, boolean.class)
                .invoke(null, "TS", Boolean.FALSE);
        byte[] record = (byte[]) store.getClass().getMethod("getRecord", int.class)
                .invoke(store, 1);
        store.getClass().getMethod("closeRecordStore").invoke(store);
        return record[0];
    }

    @Test
    public void continueListsUnlockedLevelsAndPlaysThePickedOne() throws Exception {
        phone = Phone.start().toMenu(false);
        // With best level 2, down from row 0 lands on continue (row 1), which opens the level list
        // (17).
        phone.set("GameCanvas", "bestLevel", Integer.valueOf(2));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("GameCanvas", "menuSel"));
        phone.press(Phone.FIRE);
        phone.await(17, 5);
        // Up from the list's first row wraps to row 2, the highest unlocked level, which is then
        // played after the hero choice.
        phone.press(Phone.UP);
        assertEquals(2, phone.num("GameCanvas", "menuSel"));
        phone.press(Phone.FIRE);
        phone.await(3, 5);
        phone.press(Phone.FIRE);
        phone.await(11, 20);
        assertEquals(2, phone.num("GameCanvas", "levelIndex"));
    }

    @Test
    public void pauseResumesWhereThePlayWasAndOffersItsRows() throws Exception {
        phone = Phone.start().toMenu(false);
        phone.toPlay();
        phone.hold(Phone.RIGHT);
        phone.frames(5);
        phone.release(Phone.RIGHT);
        phone.frames(3);
        int x = player("posX");
        Object canvas = phone.get("GloftTOSP", "canvas");
        // hideNotify, as sent when the phone hides the canvas, pauses the game (12), and the
        // player's position stays fixed while paused.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(12, phone.state());
        phone.frames(5);
        assertEquals(x, player("posX"));
        // Fire on pause row 0 resumes play, and the left soft key pauses it again.
        phone.press(Phone.FIRE);
        assertEquals(11, phone.state());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(12, phone.state());
        // Pause row 1 toggles sound, from off to on.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
        // Pause row 3 asks message 28; the right soft key answers no and stays paused, and a
        // second right soft key resumes play.
        menuTo(3);
        phone.press(Phone.FIRE);
        assertEquals(28, phone.num("GameCanvas", "pendingMsg"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, phone.state());
        assertEquals(x, player("posX"));
        // hidden in the talker's dialogue, then left for the main menu: in the next game the
        // pause key's pause resumes that game's play, not the old dialogue
        phone.hold(Phone.RIGHT);
        phone.await(19, 20);
        phone.release(Phone.RIGHT);
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        menuTo(4);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.await(5, 5);
        phone.toPlay();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(12, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.frames(2);
        assertEquals(11, phone.state());
    }

    @Test
    public void helpOpensFromTheMenuAndFromPauseAndBackReturns() throws Exception {
        phone = Phone.start().toMenu(false);
        // Help is row 4 on the main menu and row 2 on pause; back returns to whichever of the two
        // states opened it.
        menuTo(4);
        phone.press(Phone.FIRE);
        assertEquals(15, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, phone.state());
        phone.toPlay();
        phone.press(Phone.LEFT_SOFT);
        menuTo(2);
        phone.press(Phone.FIRE);
        assertEquals(15, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, phone.state());
    }

    @Test
    public void aboutScrollsHaltsAtItsMarksAndBackReturns() throws Exception {
        phone = Phone.start().toMenu(false);
        menuTo(5);
        phone.press(Phone.FIRE);
        assertEquals(6, phone.state());
        int halted = 0;
        // textResume becomes non-zero once the scrolling text halts at a mark; the wait is capped
        // at 200 frames.
        for (int i = 0; i < 200 && halted == 0; i++) {
            halted = phone.num("GameCanvas", "textResume");
            phone.frames(1);
        }
        assertTrue(halted > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, phone.state());
    }

    @Test
    public void moreGamesOpensTheStandInMenuAndBackReturns() throws Exception {
        phone = Phone.start().toMenu(false);
        menuTo(3);
        phone.frames(2);
        phone.press(Phone.FIRE);
        assertEquals(40, phone.state());
        // Down in this menu moves its own selection to 1, and the right soft key returns to the
        // main menu.
        Object menu = phone.get("GameCanvas", "textMenu");
        phone.press(Phone.DOWN);
        assertEquals(1, ((Number) phone.field(menu, "selected")).intValue());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, phone.state());
    }

    @Test
    public void exitAsksThenNoReturnsAndYesEndsTheMidlet() throws Exception {
        phone = Phone.start().toMenu(false);
        menuTo(6);
        phone.press(Phone.FIRE);
        // Exit asks message 27; no returns to the menu, and yes ends the MIDlet, which the canvas
        // field turning null shows.
        assertEquals(29, phone.state());
        assertEquals(27, phone.num("GameCanvas", "pendingMsg"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, phone.state());
        phone.press(Phone.FIRE);
        phone.hold(Phone.LEFT_SOFT);
        for (int i = 0; i < 100 && phone.get("GloftTOSP", "canvas") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(phone.get("GloftTOSP", "canvas"));
        phone = null;
    }

    @Test
    public void unlockCodeOpensAllEightLevels() throws Exception {
        phone = Phone.start().toMenu(false);
        // The digit keys 1, 9, 7, 3 typed on the main menu unlock all levels, and the level list
        // then wraps up to index 7.
        for (int key : new int[] {'1', '9', '7', '3'}) {
            phone.press(key);
        }
        assertEquals(8, phone.num("GameCanvas", "bestLevel"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await(17, 5);
        phone.press(Phone.UP);
        assertEquals(7, phone.num("GameCanvas", "menuSel"));
    }

    @Test
    public void musicPlaysOnlyWhileSoundIsOn() throws Exception {
        phone = Phone.start().toMenu(false);
        // With sound off no track plays and the sounds array is never made, so the game is
        // restarted with sound on to check track 6.
        assertEquals(-1, phone.num("GameCanvas", "musicId"));
        assertNull(phone.get("GameCanvas", "sounds"));
        phone.halt();
        phone = Phone.start().toMenu(true);
        assertEquals(6, phone.num("GameCanvas", "musicId"));
        Object[] sounds = (Object[]) phone.get("GameCanvas", "sounds");
        assertNotNull(sounds[6]);
        // sound off: opening help, which plays track 7 with sound on, leaves the track unchanged
        menuTo(2);
        phone.press(Phone.FIRE);
        menuTo(4);
        phone.press(Phone.FIRE);
        assertEquals(15, phone.state());
        assertEquals(6, phone.num("GameCanvas", "musicId"));
    }

    @Test
    public void savedProgressSurvivesARestart() throws Exception {
        phone = Phone.start().toMenu(false);
        phone.toPlay();
        walkTo(700);
        // The loop is halted after loading (10) has saved level 1; the file-backed record store
        // keeps it for the restarted game.
        phone.await(10, 40);
        phone.halt();
        phone = Phone.start().toMenu(false);
        phone.await(5, 1);
        assertEquals(1, phone.num("GameCanvas", "bestLevel"));
    }
}
