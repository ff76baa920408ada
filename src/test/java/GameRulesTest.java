/*
 * JUnit tests that play level 0 of GameSession through the Phone helper. They check its rules by
 * reading and writing its private static fields by name and calling its private static methods by
 * reflection. Each test starts the level, clears it with quiet, places players, actors or
 * entities, runs frames or key presses, and reads fields back. leave then returns to a Menu.
 * Positions are fixed point with 512 per cell, so x 1792 is cell 3.5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of GameSession, played on level 0 with its state set through reflection. */
public class GameRulesTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /**
   * The tests write into the arrays that f, s and b return in order to change the game's state
   * directly.
   */
  private static Object f(String name) throws Exception {
    return Phone.get(GameSession.class, name);
  }

  private static void set(String name, Object value) throws Exception {
    Phone.set(GameSession.class, name, value);
  }

  private static int i(String name) throws Exception {
    return ((Number) f(name)).intValue();
  }

  private static short[] s(String name) throws Exception {
    return (short[]) f(name);
  }

  private static byte[] b(String name) throws Exception {
    return (byte[]) f(name);
  }

  private static void call(String name, Object... args) throws Exception {
    // The first declared method with that name is used, whatever its parameters, and the null
    // target means it must be static.
    for (Method m : GameSession.class.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        m.invoke(null, args);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Starts level 0 from the levels menu, passes its hints and leaves its card round unanswered. */
  private static void playLevelZero() throws Exception {
    Phone.playLevelZero();
    Phone.press(13);
    Phone.frames(1);
  }

  /** No node armed, no actor or entity left, no script; player 1 at (3.5, 4.5) facing +x. */
  private static void quiet() throws Exception {
    // State 5 counts as gone for actors and entities, as the kill checks below also expect.
    Arrays.fill(b("nodeBits"), (byte) 0);
    Arrays.fill(b("actorStates"), (byte) 5);
    Arrays.fill(b("entityKinds"), (byte) 5);
    set("currentNodeId", -1);
    set("scriptState", (byte) -1);
    place("player", 0, 1792, 2304, 0);
    place("player", 1, 1280, 3840, 0);
    b("facing")[0] = 1;
  }

  /** Puts player/actor/entity k at x, y; an actor also gets a state (6: stunned for timer ms). */
  private static void place(String what, int k, int x, int y, int state) throws Exception {
    s(what + "X")[k] = (short) x;
    s(what + "Y")[k] = (short) y;
    if (what.equals("actor")) {
      b("actorStates")[k] = (byte) state;
      ((int[]) f("actorTimers"))[k] = 100000;
      b("actorLives")[k] = 1;
    }
  }

  private static void leave() throws Exception {
    set("currentNodeId", -1);
    set("scriptState", (byte) -1);
    // Keys 6 then 15, with one frame to act, must leave a Menu current.
    Phone.press(6);
    Phone.press(15);
    Phone.frames(1);
    assertTrue(ScreenManager.current() instanceof Menu);
  }

  private static int score() throws Exception {
    return i("score");
  }

  private static void hold(int key, int frames) {
    // The key stays down for the given frames; the extra frame handles the release so it does not
    // leak into the next step.
    ScreenManager.queueKey(key);
    Phone.frames(frames);
    ScreenManager.queueKey(-key);
    Phone.frames(1);
  }

  /**
   * Runs node 0 as a card round on true 0, false 10, true 1, false 11 with the given setup, then a
   * command giving 1 point; a failed round branches to node 2, which gives 7.
   */
  private static void round(int setup) throws Exception {
    assertEquals(-1, i("currentNodeId"));
    ((short[][]) f("nodeScripts"))[0] = new short[]{2, 3, 32, 10, 33, 11, -1, -1, (short) setup, 0, 2, 17, 6, 1};
    ((short[][]) f("nodeScripts"))[2] = new short[]{1, 17, 6, 7};
    // startScript and runScript start node 0 directly, outside the trigger checks.
    call("startScript", (short) 0);
    call("runScript");
  }

  /** Moves to a card and picks answer 1 or 2; returns the matches. */
  private static int answer(int card, int choice) throws Exception {
    Phone.answer(card, choice);
    return i("matchCount");
  }

  private static int outcome() throws Exception {
    // 27 frames let the round's result and its score settle before the score is read.
    Phone.frames(27);
    return score();
  }

  @Test
  public void cardRoundsCountMatchesFailStrictRoundsAndHalveTheRewardOnRepeats() throws Exception {
    playLevelZero();
    quiet();
    int score = score();
    // first try: a wrong answer at 0 stays 0 and later takes a match back; 1 of 2 fails and branches
    round(2);
    assertEquals(0, answer(0, 2));
    assertEquals(1, answer(1, 2));
    assertEquals(0, answer(2, 2));
    assertEquals(1, answer(3, 2));
    // The failure branches to node 2, worth 7, without the command's point.
    assertEquals(score += 7, outcome());
    // second try: half of 100, then the script goes on
    round(2);
    assertEquals(1, answer(0, 1));
    assertEquals(2, answer(1, 2));
    // 50 is half of 100, plus 1 from the command after the round.
    assertEquals(score += 50 + 1, outcome());
    // strict rounds fail at the first wrong answer, with cards left
    round(2 | 32);
    answer(0, 2);
    // roundResult 2 marks the failed round.
    assertEquals(2, i("roundResult"));
    assertEquals(score += 7, outcome());
    round(2 | 32);
    answer(1, 1);
    assertEquals(score += 7, outcome());
    // the extra card counts one of 3 in advance; a third try after failures pays nothing
    set("hasExtraCard", true);
    round(3);
    // With the extra card, a round needing 3 starts at 1 match.
    assertEquals(1, i("matchCount"));
    answer(0, 1);
    assertEquals(3, answer(1, 2));
    assertEquals(score += 1, outcome());
    // not when only one is needed; a new first try pays 50
    round(1);
    // With one match needed, the extra card adds nothing.
    assertEquals(0, i("matchCount"));
    answer(0, 1);
    assertEquals(score += 50 + 1, outcome());
    leave();
  }

  private static int trigger(boolean counter, int value) throws Exception {
    set("currentNodeId", -1);
    call("checkTriggers", counter, value);
    int node = i("currentNodeId");
    set("currentNodeId", -1);
    return node;
  }

  @Test
  public void triggerBitsChooseWhoFiresANodeAndCounterNodesFollowKills() throws Exception {
    playLevelZero();
    quiet();
    byte[] bits = b("nodeBits");
    // node 2, cell (9, 7): bits, player 1 in it, player 2 in it, fires
    int[][] cases = {{5, 1, 0, 1}, {5, 1, 0, 1}, {5, 0, 1, 0}, {9, 0, 1, 1}, {9, 1, 0, 0}, {1, 1, 0, 0},
        {1, 0, 1, 0}, {1, 1, 1, 1}, {4, 1, 1, 0}, {21, 1, 0, 1}, {21, 1, 0, 0}, {21, 0, 0, 0}, {21, 1, 0, 1}};
    // Rows run in order and node state carries from one row to the next, so a repeated row can
    // expect a different result, as the four 21 rows do.
    for (int[] c : cases) {
      bits[2] = (byte) c[0];
      for (int side = 0; side < 2; side++) {
        // "In the cell" means (9.5, 7.5), that is 4864 and 3840; otherwise the player sits at (2.5
        // + 2 * side, 2.5). Only the previous positions are set.
        s("prevPlayerX")[side] = (short) (c[1 + side] == 1 ? 4864 : 1280 + 1024 * side);
        s("prevPlayerY")[side] = (short) (c[1 + side] == 1 ? 3840 : 1280);
      }
      assertEquals(Arrays.toString(c), c[3] == 1 ? 2 : -1, trigger(false, -1));
    }
    // node 1 (armed) tests a counter; node 2 stays armed with player 1 in it
    bits[1] = 3;
    bits[2] = 5;
    short[] kills = s("killCounts");
    // kills, nodeY, nodeTarget, value, fires
    int[][] counters = {{1, 1, 2, 9, 0}, {3, 1, 2, 9, 0}, {2, 1, 2, 9, 1}, {2, 0, 1, 0, 0}, {2, 0, 1, 1, 1}};
    // Rows with nodeY 1 fire only when kills[0] equals nodeTarget 2, whatever the value; rows with
    // nodeY 0 fire when the value equals nodeTarget 1.
    for (int[] c : counters) {
      kills[0] = (short) c[0];
      s("nodeY")[1] = (short) c[1];
      s("nodeTarget")[1] = (short) c[2];
      assertEquals(Arrays.toString(c), c[4] == 1 ? 1 : -1, trigger(true, c[3]));
    }
    leave();
  }

  @Test
  public void wallsAndActorsStopPlayersAndAPushedBlockStopsAtAWall() throws Exception {
    playLevelZero();
    quiet();
    short[] px = s("playerX");
    place("player", 0, 1792, 2816, 0);
    // Key 14 is digit 4: after 30 frames of moving left, the player ends 128 + 1 px right of the
    // wall edge at x 1024.
    hold(14, 30);
    assertEquals(1024 + 128 + 1, px[0]);
    place("actor", 0, 3000, 2816, 7);
    // Moving right with key 16 stops at 3000 - 128 - 1 - 128 = 2743, 1 px plus 128 on each side
    // short of the actor.
    hold(16, 60);
    assertEquals(3000 - 128 - 1 - 128, px[0]);
    b("actorStates")[0] = 5;
    place("entity", 9, 3584, 2816, 0);
    b("entityKinds")[9] = 4;
    // The block at x 3584 is pushed until it is 256 + 1 px short of the edge at 5120, and the
    // player stays behind it on the same row.
    hold(16, 70);
    assertEquals(5120 - 1 - 256, s("entityX")[9]);
    assertEquals(2816, s("entityY")[9]);
    assertTrue(px[0] > 4000 && px[0] + 128 < 5120 - 1 - 512);
    assertEquals(2816, s("playerY")[0]);
    leave();
  }

  private static int shown() throws Exception {
    int shown = 0;
    for (int d = 6; d >= 0; d--) {
      // Digit d sits in scoreDigits[d] times 1000 with the highest at 6, so the seven digits
      // rebuild the shown number.
      shown = shown * 10 + s("scoreDigits")[d] / 1000;
    }
    return shown;
  }

  @Test
  public void theScoreRollsUpDropsAtOnceAndFloatingTextsUseSixSlotsForASecond() throws Exception {
    playLevelZero();
    quiet();
    short[] texts = s("floatTexts");
    Arrays.fill(texts, (short) -1);
    Short zero = (short) 0;
    call("addScore", (short) 100, zero, zero);
    assertEquals(100, score());
    assertEquals(0, shown());
    // The first slot's five values start with 1000, the second the text lasts, and hold the value
    // 100 at index 3.
    assertArrayEquals(new short[]{1000, 0, 0, 100, 1}, Arrays.copyOf(texts, 5));
    int frames = 0;
    // at most one digit changes a frame
    for (; frames < 200 && shown() != 100; frames++) {
      Phone.frames(1);
      assertTrue(shown() <= 100);
    }
    assertEquals(100, shown());
    // Rolling from 0 to 100 takes at least 100 frames.
    assertTrue(frames >= 100);
    call("addScore", (short) -12, zero, zero);
    // A loss shows at once: 100 - 12 = 88, with no roll-down.
    assertEquals(88, shown());
    call("addScore", (short) -100, zero, zero);
    // 88 - 100 stops at 0.
    assertEquals(0, score());
    assertEquals(0, shown());
    Arrays.fill(texts, (short) -1);
    for (int k = 0; k < 7; k++) {
      call("addFloatingText", 80 + k, zero, zero);
    }
    call("addScore", (short) 10, zero, zero);
    assertEquals(10, score());
    // Seven texts and a score text fill only six slots, and the first six, 80 to 85, keep theirs.
    for (int slot = 0; slot < 6; slot++) {
      assertEquals(80 + slot, texts[slot * 5 + 3]);
      assertEquals(0, texts[slot * 5 + 4]);
    }
    Phone.frames(24);
    // 24 frames of 40 ms leave 1000 - 960 = 40 on slot 5's timer, and one more frame ends every
    // slot.
    assertEquals(40, texts[25]);
    Phone.frames(1);
    for (int slot = 0; slot < 6; slot++) {
      assertTrue(texts[slot * 5] <= 0);
    }
    call("addFloatingText", 99, zero, zero);
    // The freed slot 0 takes the next text.
    assertEquals(99, texts[3]);
    leave();
  }

  @Test
  public void attacksAndThrownBlocksKnockActorsBackAndKillsPayWithTheBlockBonus() throws Exception {
    playLevelZero();
    quiet();
    byte[] lives = b("actorLives");
    short[] ax = s("actorX");
    // Actor 2 is the boss on level 0, with four times its kind's default lives.
    assertEquals(2, i("bossIndex"));
    assertEquals(4 * b("actorLivesDef")[b("actorKinds")[2]], lives[2]);
    int score = score();
    // the first player attacks a stunned actor of kind 3 in front of it
    place("actor", 0, 2192, 2304, 6);
    Phone.frames(30);
    assertEquals(5, b("actorStates")[0]);
    // The kill knocks the actor 1280 to 1430 px further along x and keeps its y.
    assertTrue(ax[0] >= 2192 + 1280 && ax[0] < 2192 + 1280 + 150);
    assertEquals(2304, s("actorY")[0]);
    assertEquals(score += 5, score());
    assertEquals(1, s("killCounts")[0]);
    // with the bonus pickup a blow takes two of the boss's four lives; it lives on, stunned
    set("hasBonus", true);
    place("actor", 2, 2192, 2304, 6);
    lives[2] = 4;
    Phone.frames(30);
    // With the bonus, two of four lives go, and the boss stays stunned with no score.
    assertEquals(2, lives[2]);
    assertEquals(6, b("actorStates")[2]);
    assertTrue(ax[2] >= 2192 + 1280);
    assertEquals(score, score());
    b("actorStates")[2] = 5;
    // a thrown block that kills one gives no bonus
    b("entityKinds")[9] = 4;
    set("heldEntity", (short) 9);
    place("actor", 0, 2900, 2304, 6);
    // Key 15 sends the held block, which ends as kind 5 once it has hit.
    Phone.press(15);
    Phone.frames(40);
    assertEquals(5, b("entityKinds")[9]);
    assertEquals(score += 5, score());
    // the next kills three in a row: 5 + 5 + 10 * 10 for the boss, and a bonus of 10 + 20
    place("actor", 0, 2900, 2304, 6);
    place("actor", 1, 3400, 2304, 6);
    place("actor", 2, 3900, 2304, 6);
    b("entityKinds")[9] = 4;
    set("heldEntity", (short) 9);
    Phone.press(15);
    Phone.frames(60);
    assertEquals(5, b("entityKinds")[9]);
    // 5 + 5 + 10 * 10 = 110 for the kills plus a bonus of 10 + 20 makes 140; the kill count
    // reaches 5, and the boss ends 128 + 1 px short of the edge at 5120.
    assertEquals(score + 140, score());
    assertEquals(5, s("killCounts")[0]);
    assertEquals(-1, i("bossIndex"));
    assertEquals(5120 - 1 - 128, ax[2]);
    leave();
  }

  /** Appends big-endian values: b one byte, h two, i four. */
  private static void put(ByteArrayOutputStream out, String format, int... values) {
    for (int k = 0; k < values.length; k++) {
      // shift starts at 0 for b, 8 for h and 24 for i, and write keeps the low 8 bits, so put(o,
      // "h", 300) writes 1 then 44.
      for (int shift = 8 * (1 << "bhi".indexOf(format.charAt(k))) - 8; shift >= 0; shift -= 8) {
        out.write(values[k] >> shift);
      }
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void theLoaderClosesSceneRangesEndsActorListsAtKindSevenAndShiftsPositions() throws Exception {
    playLevelZero();
    leave();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    put(o, "bhhhbhihhhhhb", 2, 2, 6, 3, 0, 3, 5, 2, 100, 200, 300, 400, 1);
    // scene 0: an entity, two actors, an outline of two segments, a rectangle and a kill counter
    put(o, "ibbhhhhhb", 11, 3, 1, -1, 1, 100, 200, 313, 4);
    put(o, "hbhhbbbhhbbb", 2, 1, 0, -512, 3, 7, 0, 1000, 1000, 2, 4, 0);
    put(o, "hbbbbhbbh", 2, 0, 0, 4, 0, 637, 4, 3, 637);
    put(o, "hbhhhhbbhbhh", 2, 5, 100, 200, 300, 400, 2, 1, 3, 17, 6, 25);
    put(o, "bhhhhbbh", 3, -512, 0, 1, 2, 1, 4, 1);
    // scene 1: an entity, four actor slots of which one is the boss, then the end marker
    put(o, "ibbhhhhhb", 12, 4, 1, -1, 1, -512, 0, 391, 4);
    put(o, "hbhhbbbb", 4, 2, 2000, 0, 1, 4, 7, 0);
    put(o, "hbbbbhhbhhhhb", 1, 1, 2, 9, 2, 638, 1, 3, -512, 0, 0, 2, 0);
    // Bytes put into Resources' cache under 34 make load(34) return them without a file; the next
    // check shows that loadLevelData(6) reads them and unloads 34.
    Hashtable loaded = (Hashtable) Phone.get(Resources.class, "loaded");
    loaded.put(new Integer(34), o.toByteArray());
    GameSession.loadLevelData(6);
    assertTrue(loaded.get(new Integer(34)) == null);
    assertArrayEquals(new short[][]{{0, 0, 0, 0, 0}, {1, 2, 2, 0, 2}, {2, 6, 3, 0, 3}}, (short[][]) f("sceneRanges"));
    assertEquals(7, i("actorCount"));
    // Written positions come back 512 higher: 100 becomes 612, and -512 becomes 0.
    assertArrayEquals(new short[]{612, 812}, s("playerX"));
    assertArrayEquals(new short[]{712, 912}, s("playerY"));
    assertArrayEquals(new short[]{612, 0}, s("entityX"));
    assertArrayEquals(new short[]{712, 512}, s("entityY"));
    assertArrayEquals(new short[]{512, 1512, 2512}, Arrays.copyOf(s("actorX"), 3));
    assertArrayEquals(new short[]{0, 1512, 512}, Arrays.copyOf(s("actorY"), 3));
    assertArrayEquals(new byte[]{7, 4, 4, 5, 5, 5}, Arrays.copyOf(b("actorStates"), 6));
    assertArrayEquals(new byte[]{1, 0, 2, 7, 7, 7}, Arrays.copyOf(b("actorKinds"), 6));
    assertArrayEquals(new byte[]{1, 1, 8}, Arrays.copyOf(b("actorLives"), 3));
    assertArrayEquals(new short[]{512, 512, 2560, 512, 2560, 512, 2560, 2048, 1024, 1536, 5120, 1536}, s("segments"));
    assertArrayEquals(new short[]{612, 0, 0}, s("nodeFlags"));
    assertArrayEquals(new short[]{712, 512, 512}, s("nodeX"));
    assertArrayEquals(new short[]{812, 1, 0}, s("nodeY"));
    assertArrayEquals(new short[]{912, 2, 2}, s("nodeTarget"));
    assertArrayEquals(new short[][]{{2, 1, 3, 17, 6, 25}, {1, 4, 1}, {0}}, (short[][]) f("nodeScripts"));
    assertArrayEquals(new short[]{0, 0}, s("killCounts"));
  }
}
