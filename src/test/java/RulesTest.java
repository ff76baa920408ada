/*
 * Checks rules that need no playing: the save record format, text wrapping and the seeded random
 * range. The emulator is started so that record stores and fonts exist. Each test restores the
 * GameMain progress it changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void saveDataRoundTripsThroughRecordJ() throws Exception {
    GameMain.unlockedLevel = 4;
    GameMain.levelScores[0] = 450;
    GameMain.levelScores[7] = -1;
    GameMain.saveData();
    byte[] record = ScreenManager.loadRecord("j");
    // 17 bytes fit one byte for the unlocked level plus two for each of the eight scores. 450 is
    // written big-endian as 0x01, 0xC2.
    assertEquals(17, record.length);
    assertArrayEquals(new byte[]{4, 0x01, (byte) 0xC2}, new byte[]{record[0], record[1], record[2]});
    GameMain.unlockedLevel = 0;
    GameMain.levelScores[0] = 0;
    GameMain.levelScores[7] = 0;
    // loadSaveData is private, so it is called by reflection after clearing memory. It must
    // restore the scores, including -1, and set selectedLevel to the unlocked level.
    Method load = GameMain.class.getDeclaredMethod("loadSaveData");
    load.setAccessible(true);
    load.invoke(null);
    assertEquals(4, GameMain.unlockedLevel);
    assertEquals(4, GameMain.selectedLevel);
    assertEquals(450, GameMain.levelScores[0]);
    assertEquals(-1, GameMain.levelScores[7]);
    // resetSaveData clears the record so later tests start without progress.
    Method reset = GameMain.class.getDeclaredMethod("resetSaveData");
    reset.setAccessible(true);
    reset.invoke(null);
  }

  @Test
  public void textBlocksWrapAtSpacesAndHyphensAndCutLongWords() {
    // One pixel wider than "aaa bbb" fits two words but not the third, so the break falls at the
    // last space.
    int width = TextBlock.smallFont.stringWidth("aaa bbb") + 1;
    assertArrayEquals(new String[]{"aaa bbb", "ccc"}, new TextBlock("aaa bbb ccc", width, 0).lines);
    assertArrayEquals(new String[]{"aaa", "bbb"}, new TextBlock("aaa\nbbb", 200, 0).lines);
    // A hyphen is a break point that stays on the first line, both when wrapping and before a
    // newline.
    assertArrayEquals(new String[]{"aaa-", "bb"}, new TextBlock("aaa-bb", TextBlock.smallFont.stringWidth("aaa-b") + 1, 0).lines);
    assertArrayEquals(new String[]{"aaa-", "bb"}, new TextBlock("aaa-\nbb", 200, 0).lines);
    // A word wider than the box is cut into pieces whose concatenation gives back the whole word.
    String[] cut = new TextBlock("abcdefghij", TextBlock.smallFont.stringWidth("abcde") + 1, 0).lines;
    assertTrue(cut.length > 1);
    assertEquals("abcdefghij", cut[0] + cut[1] + (cut.length > 2 ? cut[2] : ""));
    // align keeps the value passed in, and totalWidth is the widest line's width.
    assertEquals(512, new TextBlock("aaa", 200, 512).align);
    assertEquals(TextBlock.smallFont.stringWidth("aaa"), new TextBlock("aaa", 200, 512).totalWidth);
  }

  @Test
  public void randomInRangeKeepsBoundsInEitherOrderAndFollowsItsSeed() {
    // Bounds given in either order must still bound the result.
    for (int i = 0; i < 200; i++) {
      int up = GameMain.randomInRange(1, 3, GameMain.random);
      int down = GameMain.randomInRange(3, 1, GameMain.random);
      assertTrue(up >= 1 && up <= 3 && down >= 1 && down <= 3);
    }
    // After setSeed(42), results follow a Random seeded with 42 even though a fresh Random is
    // passed: (nextInt() >>> 1) % 1001 covers 0 to 1000.
    GameMain.setSeed(42);
    Random same = new Random(42);
    for (int i = 0; i < 5; i++) {
      assertEquals((same.nextInt() >>> 1) % 1001, GameMain.randomInRange(0, 1000, new Random()));
    }
  }
}
