/*
 * Test harness shared by every test class: it boots RMIDlet once in a headless emulator and then
 * drives the game synchronously. After start the emulator's own frame loop is stopped, so the game
 * moves only when press or frames calls ScreenManager.step with 40 ms. press queues a key's press
 * and release before stepping, and get and set reach private static fields by reflection. start
 * must run before any other method, and every test class calls it in its BeforeClass.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Starts RMIDlet once in MicroEmulator's headless device, as the phone does, then stops the frame
 * loop so that the tests drive it frame by frame. The first launch is taken to the main menu with
 * English chosen and sound off.
 */
final class Phone {

  /**
   * The language menu's selected index before any key press, kept for MenusTest.
   */
  static int firstLanguageSelection = -1;
  static Menu mainMenu;
  private static boolean started;

  /**
   * Synchronized with a started flag, so test classes calling start share one emulator and one
   * launch.
   */
  static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    started = true;
    // The locale is set before launch so the language menu's preselection can be checked.
    System.setProperty("microedition.locale", "de-DE");
    org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "RMIDlet"});
    waitFor("language menu", new Check() {
      public boolean ok() {
        return ScreenManager.current() instanceof Menu;
      }
    });
    // Stops the emulator's own frame loop. The 200 ms sleep gives it time to finish its current
    // frame before the tests step by hand.
    ScreenManager.running = false;
    Thread.sleep(200);
    firstLanguageSelection = menu().selected;
    press(1); // up to English
    press(6); // the left soft key chooses it
    press(2); // sound: down to Off, and fire
    press(7);
    toMainMenu();
    mainMenu = menu();
  }

  /** Steps the intro screens until the start-up thread has shown the main menu. */
  static void toMainMenu() throws Exception {
    waitFor("main menu", new Check() {
      public boolean ok() {
        // Each check advances the intro by 3000 ms, so timed screens expire. The main menu is
        // recognised by color 5 being 0x304080 and having at least six items.
        ScreenManager.step(3000);
        return ScreenManager.current() instanceof Menu && menu().getColor(5) == 0x304080 && menu().size() >= 6;
      }
    });
  }

  /** Chooses level 0 in the levels menu and passes its three hints to its first card round. */
  static GameSession playLevelZero() {
    // Screen 42 is the levels menu and item 0 is level 0. Two frames let the session reach its
    // hints, and each of the three is confirmed with key 15 and one frame.
    ScreenManager.show(Menu.screenFor(42), false);
    menu().select(0);
    press(7);
    assertTrue(ScreenManager.current() instanceof GameSession);
    frames(2);
    for (int hint = 0; hint < 3; hint++) {
      press(15);
      frames(1);
    }
    return (GameSession) ScreenManager.current();
  }

  /** Moves from the first card to card i and answers it: 1 (true) or 2 (false). */
  static void answer(int card, int choice) {
    // Each down press gets a frame so the session moves the card cursor before the next key.
    for (int i = 0; i < card; i++) {
      press(2);
      frames(1);
    }
    press(15);
    // Key 15 opens the card's choice, which starts on true. One down press switches to false
    // before key 15 confirms.
    if (choice == 2) {
      press(2);
    }
    press(15);
  }

  static Menu menu() {
    return (Menu) ScreenManager.current();
  }

  /**
   * The negative code is the release of the same key, so each call is a full press handled within
   * one 40 ms step.
   */
  static void press(int key) {
    ScreenManager.queueKey(key);
    ScreenManager.queueKey(-key);
    ScreenManager.step(40);
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      ScreenManager.step(40);
    }
  }

  static Object get(Class c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static void set(Class c, String name, Object value) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  interface Check {
    boolean ok() throws Exception;
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 seconds, then checks once more so a timeout fails
   * with the description.
   */
  static void waitFor(String what, Check check) throws Exception {
    for (int i = 0; i < 200 && !check.ok(); i++) {
      Thread.sleep(50);
    }
    assertTrue("waiting for " + what, check.ok());
  }
}
