/*
 * Checks the menus reached from the main menu: language, options, levels, scores, about, and the
 * Menu class's own selection and scrolling rules. Most tests open a screen by id with
 * Menu.screenFor and act through Phone.press, reading the labels from each item's first wrapped
 * line. Screen 42 is the levels menu, 36 the options, 37 the scores and 38 the about screen, as
 * the labels asserted here show. Tests that change GameMain's progress arrays reset them, because
 * one emulator and one GameMain serve every test class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /**
   * Only the first wrapped line is compared, so labels must fit on one line.
   */
  private static String label(Menu menu, int item) {
    return menu.itemAt(item).text.lines[0];
  }

  /**
   * Shows the screen, selects the item and fires it with key 7, then returns whatever menu is
   * current after the action.
   */
  private static Menu choose(int screen, int item) {
    ScreenManager.show(Menu.screenFor(screen), false);
    Phone.menu().select(item);
    Phone.press(7);
    return Phone.menu();
  }

  @Test
  public void firstLaunchSavesTheLanguageAndEndsOnTheMainMenu() throws Exception {
    // Phone.start chose English, the first entry, so record "l" holds 0; it also turned sound off.
    assertEquals(0, ScreenManager.loadRecord("l")[0]);
    assertEquals("Levels", label(Phone.mainMenu, 0));
    assertFalse(SoundManager.isEnabled());
  }

  @Test
  public void theLanguageMenuPreselectsTheDeviceLocale() {
    // Read before any key was pressed, under the de-DE locale that Phone.start sets.
    assertEquals(1, Phone.firstLanguageSelection);
  }

  @Test
  public void theOptionsSwitchSoundAndItsLabel() throws Exception {
    // Item 1 toggles sound, and its label swaps between strings 24 and 25. Turning sound on also
    // makes resource 27 load as a byte array.
    Menu options = choose(36, 1);
    assertTrue(SoundManager.isEnabled());
    assertEquals(Resources.getString(24), label(options, 1));
    assertTrue(Resources.load(27) instanceof byte[]);
    options = choose(36, 1);
    assertFalse(SoundManager.isEnabled());
    assertEquals(Resources.getString(25), label(options, 1));
  }

  @Test
  public void theLevelsMenuLocksLabelsAndOpensTheBonusLevel() {
    // With unlockedLevel 1 only levels 0 and 1 are enabled, and the selection starts on
    // selectedLevel. Level 0's label pairs its best score with its target, 300/450.
    GameMain.unlockedLevel = 1;
    GameMain.selectedLevel = 1;
    GameMain.levelScores[0] = 300;
    Menu levels = Menu.screenFor(42);
    assertEquals(7, levels.size());
    assertEquals("Level 1  300/450", label(levels, 0));
    assertTrue(levels.itemAt(1).enabled);
    assertFalse(levels.itemAt(2).enabled);
    assertFalse(levels.itemAt(6).enabled);
    assertEquals(1, levels.selected);
    // The bonus item (6) is enabled only once levels 0 to 5 have all reached their targets, and
    // its label shows the bonus score alone.
    for (int i = 0; i < 6; i++) {
      GameMain.levelScores[i] = GameMain.levelTargets[i];
    }
    GameMain.levelScores[6] = 70;
    levels = Menu.screenFor(42);
    assertTrue(levels.itemAt(6).enabled);
    assertEquals("Bonus  70", label(levels, 6));
    GameMain.unlockedLevel = 0;
    GameMain.selectedLevel = 0;
    for (int i = 0; i < 7; i++) {
      GameMain.levelScores[i] = 0;
    }
  }

  @Test
  public void scoresSumLevelsZeroToFiveAndAboutShowsTheVersion() {
    // The total sums levels 0 to 5 only: 100 + 20 = 120. The bonus score 7 is listed separately.
    GameMain.levelScores[0] = 100;
    GameMain.levelScores[5] = 20;
    GameMain.levelScores[6] = 7;
    Menu scores = Menu.screenFor(37);
    assertEquals(2, scores.size());
    assertEquals("Total 120", label(scores, 0));
    assertEquals("Bonus 7", label(scores, 1));
    Menu about = Menu.screenFor(38);
    // The version is the last wrapped line of the about text.
    assertEquals("Version 1.13", about.itemAt(0).text.lines[about.itemAt(0).text.lines.length - 1]);
    GameMain.levelScores[0] = 0;
    GameMain.levelScores[5] = 0;
    GameMain.levelScores[6] = 0;
  }

  @Test
  public void resetProgressClearsScoresAndIsDisabledUntilALevelIsDone() throws Exception {
    // At this point nothing is unlocked, so the reset item is disabled. Raising unlockedLevel
    // enables it, and choosing it clears both memory and record "j".
    assertFalse(Menu.screenFor(36).itemAt(0).enabled);
    GameMain.unlockedLevel = 3;
    GameMain.levelScores[2] = 999;
    Menu options = choose(36, 0);
    assertEquals(0, GameMain.unlockedLevel);
    assertEquals(0, GameMain.levelScores[2]);
    assertEquals(0, ScreenManager.loadRecord("j")[0]);
    assertFalse(options.itemAt(0).enabled);
  }

  @Test
  public void menusSkipDisabledItemsAndKeepTheSelectionOnRemoval() {
    Menu menu = new Menu();
    for (int i = 0; i < 4; i++) {
      menu.addItem(new MenuItem("item " + i, -1, menu));
    }
    // selectNext skips the disabled item 1 and stops on item 2.
    menu.itemAt(1).enabled = false;
    menu.selectNext();
    assertEquals(2, menu.selected);
    // Removing an item before the selection moves the index back by one, so it still points at
    // "item 2".
    menu.removeItem(0);
    assertEquals(1, menu.selected);
    assertEquals("item 2", label(menu, 1));
    // Removing the selected last item leaves the selection on the new last item, index 1.
    menu.select(2);
    menu.removeItem(2);
    assertEquals(1, menu.selected);
    MenuItem answer = new MenuItem("answer", -1, menu);
    answer.indent = 16;
    // Adding the indented item moves the selection to it, index 2.
    menu.addItem(answer);
    assertEquals(2, menu.selected);
  }

  @Test
  public void onlyATextTallerThanItsBoxScrollsPastItsEnds() throws Exception {
    Field scroll = Menu.class.getDeclaredField("scroll");
    scroll.setAccessible(true);
    int[] screens = {36, 40};
    int[] scrolled = new int[2];
    for (int i = 0; i < 2; i++) {
      ScreenManager.show(Menu.screenFor(screens[i]), false);
      // Five down presses then three up presses try to scroll past both ends of each screen's
      // text.
      for (int key = 0; key < 8; key++) {
        Phone.press(key < 5 ? 2 : 1);
      }
      scrolled[i] = scroll.getInt(Phone.menu());
    }
    // The options text fits its box, so scroll stays 0; screen 40's taller text must keep a
    // positive offset.
    assertEquals(0, scrolled[0]);
    assertTrue(scrolled[1] > 0);
  }

  @Test
  public void aTimedLoadingScreenPostsItsEventOncePerPeriod() throws Exception {
    Vector events = (Vector) Phone.get(ScreenManager.class, "events");
    // A timed loading screen posts its event to ScreenManager's events vector each time the
    // elapsed time reaches the period.
    LoadingScreen screen = LoadingScreen.createTimed(0, 0xff0000);
    screen.event = 14;
    screen.setPeriod(3000);
    // 2999 ms is one short of the 3000 ms period, so nothing is posted. The next 1 ms completes
    // it, and a further 3000 ms posts a second copy.
    screen.update(2999);
    assertTrue(events.isEmpty());
    screen.update(1);
    assertEquals(new Integer(14), events.elementAt(0));
    screen.update(3000);
    assertEquals(2, events.size());
    // One frame lets ScreenManager handle the queued events, which must end on a menu.
    Phone.frames(1);
    assertNotNull(Phone.menu());
  }

  @Test
  public void pauseAndResumeInAMenuComeBackToTheSameScreen() throws Exception {
    Menu options = Menu.screenFor(36);
    ScreenManager.show(options, false);
    ((RMIDlet) ScreenManager.midlet).pauseApp();
    // Pausing clears the current screen and startApp shows the same menu object again.
    assertEquals(null, ScreenManager.current());
    ((RMIDlet) ScreenManager.midlet).startApp();
    assertEquals(options, ScreenManager.current());
  }
}
