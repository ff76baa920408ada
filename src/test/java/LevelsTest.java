/*
 * Drives whole levels through the emulated phone to check scoring, saving, death, retries, pausing
 * and the cheat menu. Each test starts from Phone.playLevelZero or the levels menu and advances
 * the game with Phone.press and Phone.frames. It reads and writes GameSession's private static
 * fields by reflection to force positions, health and scores. Phone.start runs once for the class,
 * so GameMain state such as unlockedLevel stays shared between tests, and the tests reset it
 * themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelsTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /**
   * Every GameSession field the tests touch is static, so Phone.get reads it with a null instance.
   */
  private static Object field(String name) throws Exception {
    return Phone.get(GameSession.class, name);
  }

  /**
   * The score is stored as a Short, so it is widened here to compare with int literals.
   */
  private static int score() throws Exception {
    return ((Short) field("score")).intValue();
  }

  /**
   * Leaves the card round that follows the hints; one frame lets the session act on the key.
   */
  private static void skipCardRound() {
    Phone.press(13);
    Phone.frames(1);
  }

  @Test
  public void levelZeroIsPlayedToItsEndAndItsBestScoreAndUnlockAreSaved() throws Exception {
    // Starts from no unlocked level, so that the save after the level must raise it to 1.
    GameMain.unlockedLevel = 0;
    Phone.playLevelZero();
    Phone.answer(0, 1);
    Phone.answer(1, 2);
    Phone.answer(2, 1);
    Phone.frames(30);
    // Three answered cards and 30 settling frames must leave exactly 150 points.
    assertEquals(150, score());
    ((byte[]) field("nodeBits"))[2] |= 1;
    ((short[]) field("playerX"))[0] = (short) (9.5 * 512);
    ((short[]) field("playerY"))[0] = (short) (7.5 * 512);
    // Setting bit 0 of nodeBits[2] and moving the player takes it to the level's end. Coordinates
    // are shorts in 512ths, so 9.5 and 7.5 become 4864 and 3840. Two frames let the session detect
    // this and raise gameOverFlag.
    Phone.frames(2);
    assertTrue((Boolean) field("gameOverFlag"));
    Phone.press(15);
    Phone.frames(1);
    // Seven items is the size of the levels menu, which is where confirming the game-over screen
    // must lead.
    assertEquals(7, Phone.menu().size());
    // Record "j" holds the unlocked level in byte 0 and level 0's best score as a big-endian short
    // in bytes 1 and 2, so 150 is stored as 0x00, 0x96.
    byte[] record = ScreenManager.loadRecord("j");
    assertEquals(1, record[0]);
    assertEquals(150, (record[1] & 255) << 8 | record[2] & 255);
    assertTrue(Phone.menu().itemAt(1).enabled);
  }

  @Test
  public void deathRetriesForAHundredPointsOrLeavesTheLevel() throws Exception {
    Phone.playLevelZero();
    skipCardRound();
    short[] health = (short[]) field("playerHealth");
    // Round 0 can afford a retry and round 1 cannot. Health 1 and enemies placed 400 units to the
    // player's right, with 100 lives each, make death come quickly.
    for (int round = 0; round < 2; round++) {
      Phone.set(GameSession.class, "score", (short) (round == 0 ? 130 : 20));
      health[0] = 1;
      health[1] = 1;
      java.util.Arrays.fill((byte[]) field("actorLives"), (byte) 100);
      short[] actorX = (short[]) field("actorX");
      for (int actor = 0; actor < actorX.length; actor++) {
        actorX[actor] = (short) (((short[]) field("playerX"))[0] + 400);
        ((short[]) field("actorY"))[actor] = ((short[]) field("playerY"))[0];
      }
      // Death is awaited for at most 1500 frames. Any new card round (scriptState 3) is skipped so
      // it cannot hold the level up.
      for (int i = 0; i < 1500 && !(Boolean) field("deathFlag"); i++) {
        Phone.frames(1);
        if (((Byte) field("scriptState")).intValue() == 3) {
          skipCardRound();
        }
      }
      // The dialog is read before confirming: its first item must show string 69.
      int before = score();
      assertEquals(Resources.getString(69), String.join(" ", GameSession.menu.itemAt(0).text.lines));
      Phone.press(15);
      Phone.frames(1);
      // With 130 points a retry costs 100, leaving 30, and restores health to 100 while staying in
      // the same session.
      if (round == 0) {
        assertEquals(before - 100, score());
        assertEquals(100, health[0]);
        assertTrue(ScreenManager.current() instanceof GameSession);
      }
    }
    // After round 1 only 20 points remain, below the 100 a retry costs, so confirming leaves to a
    // menu and clears sessionStarted.
    assertTrue(ScreenManager.current() instanceof Menu);
    assertFalse(GameMain.sessionStarted);
  }

  @Test
  public void levelFourPitEndsTheGameAgainAfterEachRetry() throws Exception {
    // Unlocking level 4 enables item 4 of the levels menu (screen 42), so selecting it and firing
    // starts that level.
    GameMain.unlockedLevel = 4;
    ScreenManager.show(Menu.screenFor(42), false);
    Phone.menu().select(4);
    Phone.press(7);
    Phone.frames(2);
    Phone.press(15);
    // Placing the player at 10.5 and 3 cells, 5376 and 1536 in 512ths, must kill it in two frames
    // on every retry. The score is reset to 150 each round so a retry is always affordable.
    for (int round = 0; round < 2; round++) {
      Phone.set(GameSession.class, "score", (short) 150);
      ((short[]) field("playerX"))[0] = (short) (10.5 * 512);
      ((short[]) field("playerY"))[0] = (short) (3 * 512);
      Phone.frames(2);
      assertTrue((Boolean) field("deathFlag"));
      assertEquals(Resources.getString(68), String.join(" ", GameSession.menu.itemAt(0).text.lines));
      Phone.press(15);
      Phone.frames(2);
      // deathFlag must be cleared after the retry, or round 1 could not show that the pit kills
      // again.
      assertFalse((Boolean) field("deathFlag"));
    }
  }

  @Test
  public void pauseGoesToTheMainMenuAndContinueResumesTheSession() throws Exception {
    // Key 5 leaves the session for the main menu, whose first item is string 10; selecting it and
    // firing must return the very same session object.
    GameSession session = Phone.playLevelZero();
    skipCardRound();
    Phone.press(5);
    Phone.frames(1);
    Menu main = Phone.menu();
    assertEquals(Resources.getString(10), main.itemAt(0).text.lines[0]);
    main.select(0);
    Phone.press(7);
    assertTrue(ScreenManager.current() == session);
    ((RMIDlet) ScreenManager.midlet).pauseApp();
    ((RMIDlet) ScreenManager.midlet).startApp();
    // Pausing and restarting the app during a session shows the same menu again after one frame,
    // instead of resuming play.
    Phone.frames(1);
    assertEquals(Resources.getString(10), Phone.menu().itemAt(0).text.lines[0]);
  }

  @Test
  public void theLeftSoftKeyDialogResumesOrLeavesTheLevel() throws Exception {
    Phone.playLevelZero();
    skipCardRound();
    // Key 6 opens the dialog. Moving down to its second item and confirming resumes play with
    // scriptState -1, and confirming its first item leaves to a menu.
    Phone.press(6);
    Phone.press(2);
    Phone.press(15);
    assertTrue(ScreenManager.current() instanceof GameSession);
    assertEquals(-1, ((Byte) field("scriptState")).intValue());
    Phone.press(6);
    Phone.press(15);
    Phone.frames(1);
    assertTrue(ScreenManager.current() instanceof Menu);
  }

  @Test
  public void theCheatMenuAddsPointsTogglesInvincibilityAndOpensEveryLevel() throws Exception {
    Phone.playLevelZero();
    skipCardRound();
    int before = score();
    // The six-key sequence opens the cheat menu (scriptState 31) each time. Item i is reached with
    // i down presses: 0 adds points, 1 sets invincibility, 2 unlocks every level.
    for (int item = 0; item < 3; item++) {
      for (int key : new int[]{13, 17, 12, 14, 16, 16}) {
        Phone.press(key);
      }
      assertEquals(31, ((Byte) field("scriptState")).intValue());
      for (int down = 0; down < item; down++) {
        Phone.press(2);
      }
      Phone.press(15);
    }
    // Only one item adds points, so the score rises by exactly 100.
    assertEquals(before + 100, score());
    assertTrue((Boolean) field("invincible"));
    // Unlocking everything raises unlockedLevel to 5, fills level 3's score up to its target and
    // saves 5 to record "j" at once.
    assertEquals(5, GameMain.unlockedLevel);
    assertEquals(GameMain.levelTargets[3], GameMain.levelScores[3]);
    assertEquals(5, ScreenManager.loadRecord("j")[0]);
    Phone.press(6);
    Phone.press(15);
    Phone.frames(1);
    // The global progress is put back so the other tests see a fresh game.
    GameMain.unlockedLevel = 0;
    GameMain.selectedLevel = 0;
  }
}
