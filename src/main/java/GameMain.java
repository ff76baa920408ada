import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameMain {

  // text strings resource index
  // numbers manually assigned to constant for fixed text
  private static final int STRING_BACK = 6;
  private static final int STRING_SOUND_OFF = 24;
  private static final int STRING_SOUND_ON = 25;
  private static final int STRING_FIRST_LEVEL = 27;
  private static final int STRING_TOTAL = 36;
  private static final int STRING_BONUS = 33;
  private static final int STRING_ABOUT = 34;
  // matches resource file
  private static final int SPLASH_SOUND = 0;
  private static final int SPLASH_LOGO = 259;

  private static int savedLanguage = -1; // saved index into menuTable, -1 if none saved
  private static String[][] menuTable = null; // menu entries loaded from resource 20

  private static int phase = 1; // progress of the startup sequence in runStage (4, then 5)
  /**
   * 1 at start, 4 while the sound choice is awaited, 5 once it is made, 6 during the intro, 7 when
   * the intro ends.
   */
  private static int loadState = 1;
  private static Object lock = new Object(); // syncronization lock between loading thread and main thread
  private static int introStep = -1; // initial intro loading sequence step

  private boolean paused = false;
  private boolean active = true; // can music be played, midlet activated
  private int pendingMusic = -1; // music to be played when activated, if >=0
  private BaseScreen pendingScreen = null; // screen need to be shown after next activation
  public int screenState = 1; // 1 while loading, 2 in menus, 3 in game
  // set once the session has been started; cleared when a new level is chosen or the data is reset
  public static boolean sessionStarted = false;
  public static GameSession session = null; // current game session
  private static short dataPos; // read/write position in the record buffer
  public static int menuColor = 0;
  public static short[] sinTable = new short[360]; // one scaled sine value per degree
  public static Random random = new Random(); // our Random instance used in the most of operations
  private static long seed = 0L;
  private boolean initialized = false; // set once preloadAssets has run
  public static byte unlockedLevel = 0;
  public static byte selectedLevel = 0;
  public static short[] levelScores = new short[8];
  public static int menuWidth;

  public static short[] levelLabelIds = {STRING_FIRST_LEVEL, 28, 29, 30, 31, 32, 33};

  public static short[] levelTargets = {450, 1300, 2400, 1300, 800, 450, 0};

  public GameMain() {
    initSinTable();
  }

  private static void initSinTable() {
    // The rotation recurrence steps about one degree (1/57 radian), so entries come close to 360
    // times the sine: entry 1 is 6 and entry 90 is near 360.
    int k = 20520, m = 0;
    for (int s = 0; s < 360; ) {
      int v = m / 57;
      k -= v;
      m += k / 57;
      sinTable[s++] = (short) v;
    }
  }

  public static int randomInRange(int numFrom, int numTo, Random rand) {
    // Only the shared random uses its own nextInt; any other Random argument draws from the seeded
    // generator instead.
    int i = (rand == random) ? rand.nextInt() : nextRandom();
    // The unsigned shift keeps the value non-negative; bounds are inclusive in either order, so
    // (3, 1) yields 1 to 3.
    return numFrom > numTo ? (i >>> 1) % ((numFrom - numTo) + 1) + numTo : (i >>> 1) % ((numTo - numFrom) + 1) + numFrom;
  }

  private static int nextRandom() {
    // This is a 48-bit linear congruential step with the multiplier and increment of
    // java.util.Random, returning the top 32 bits.
    return (int) ((seed = (seed * 0x5deece66dL + 0xbL) & 0xffffffffffffL) >>> 16);
  }

  public static final void setSeed(long value) {
    // The seed is scrambled as java.util.Random.setSeed does, so equal seeds give the sequence
    // nextInt would give.
    seed = (value ^ 0x5deece66dL) & 0xffffffffffffL;
  }

  /**
  * Builds the menu listing the entries of menuTable.
  * Preselects the given entry or, if -1, the entry matching the device locale.
  * @param initItem entry index that is to be shown selected, or -1
  * @return created menu structure
  * @see #menuTable
  */
  private static Menu buildMenu(int initItem) {
    if (menuTable == null) {
      // Resource 20 fills this table; it is kept here and detached from Resources so it loads only
      // once.
      Resources.menuTable = new String[6][];
      Resources.load(20);
      menuTable = Resources.menuTable;
      Resources.menuTable = null;
    }
    Menu menuMain = new Menu();
    menuMain.setTitle(menuTable[initItem == -1 ? 0 : initItem][3], -1);
    menuMain.addEntry(0, menuTable[initItem == -1 ? 0 : initItem][2], -2, -1, true);
    if (initItem >= 0) {
      menuMain.addEntry(1, Resources.getString(STRING_BACK), -3, 36, true);
    }
    // one item per menuTable entry
    for (int i = 0, l = menuTable.length; i < l; i++) {
      MenuItem mi = new MenuItem(menuTable[i][0], -1, menuMain);
      mi.event = 2;
      menuMain.addItem(mi);
    }
    if (initItem == -1) {
      String userLocale;
      if ((userLocale = System.getProperty("microedition.locale")) != null) {
        // Only the language code is compared, so en-US matches a row whose locale starts with en.
        if (userLocale.length() > 2) {
          userLocale = userLocale.substring(0, 2);
        }
        for (int i = 0; i < menuTable.length; i++)
          if (menuTable[i][1].startsWith(userLocale)) {
            initItem = i;
          }
      }
    }
    if (initItem != -1) {
      menuMain.select(initItem);
    }
    return menuMain;
  }

  /**
  * Handles application lifecycle stages: 1 first start, 2 pause, 3 resume, 4 stop all sounds.
  * @param state stage constant
  * @see ScreenManager#setState(int)
  */
  public final void runStage(int state) {
    switch (state) {
      // first start
      case 1:
        SoundManager.setEnabled(false);
        try {
          // Record l holds one byte, the saved entry; any read failure counts as nothing saved.
          savedLanguage = ScreenManager.loadRecord("l")[0];
        } catch (Exception e) {
          savedLanguage = -1;
        }
        // Event 1 opens the choice menu; event 3 reloads with the saved entry.
        ScreenManager.postEvent(savedLanguage == -1 ? 1 : 3, this);
        menuWidth = 110;
        Resources.queue(11);
        Resources.queue(18);
        Resources.commit();
        synchronized (lock) {
          phase = 4;
          // If the sound choice came earlier, the intro showed only a plain loading screen; event
          // 6 now moves it on to the splash screens.
          if (loadState >= 5) {
            ScreenManager.postEvent(6, this);
          }
        }
        Resources.load(17);
        Menu.listener = this;
        loadSaveData(); // load game or default data
        loadMenuResources();
        // wait until the sound choice has been made
        synchronized (lock) {
          while (loadState <= 4) {
            try {
              lock.wait();
            } catch (InterruptedException ignored) {
            }
          }
        }
        // Without sound, the preload waits until sound is switched on by event 0.
        if (SoundManager.isEnabled()) {
          preloadAssets();
        }
        synchronized (lock) {
          phase = 5;
          // wait until the intro screens are done
          while (loadState < 7)
            try {
              lock.wait();
            } catch (InterruptedException ignored) {
            }
          goToScreen(null);
          Resources.unload(11);
        }
        break;
      // resume
      case 3:
        active = true;
        if (pendingMusic != -1) {
          SoundManager.play(pendingMusic, -1);
        }
        // This is set only when pausing during loading; that flow then picks the screen itself.
        if (paused) {
          return;
        }
        if (screenState == 3) {
          // The session was ended on pause, so event 8 leaves for the menu.
          ScreenManager.postEvent(8, this);
        }
        else if (ScreenManager.current() == null) {
          goToScreen(pendingScreen);
          pendingScreen = null;
        }
        break;
      // pause
      case 2:
        active = false;
        if (screenState == 1) {
          paused = true;
          return;
        }
        paused = false;
        if (screenState == 3) {
          GameSession.pause();
          pendingScreen = null;
        } else {
          pendingScreen = ScreenManager.current();
        }
        ScreenManager.show(null, false);
        SoundManager.stop();
        break;
      case 4:
        SoundManager.stopAll();
        break;
    }
  }

  /**
  * Handles a command from a menu, a menu item or a screen.
  * @param eventId command identifier
  * @param source menu or menu item that sent the command, or another object
  */
  public final void handleEvent(int eventId, Object source) {
    Menu m = null;
    if (source instanceof Menu) {
      m = (Menu) source;
    } else if (source instanceof MenuItem) {
      m = ((MenuItem) source).menu;
    }
    switch (eventId) {
      // toggle sound
      case 0:
        SoundManager.setEnabled(!SoundManager.isEnabled());
        if (m != null) {
          // update sound label in option menu
          MenuItem item = m.itemAt(1);
          // The label names the action, so it shows the off text while sound is on.
          item.setText(Resources.getString(SoundManager.isEnabled() ? STRING_SOUND_OFF : STRING_SOUND_ON), item.text.iconId);
        }
        if (SoundManager.isEnabled()) {
          ScreenManager.show(LoadingScreen.create(-1), true);
          preloadAssets();
          SoundManager.play(23, -1);
          ScreenManager.show(m, true);
        }
        break;
      case 1:
        ScreenManager.show(buildMenu(savedLanguage), true);
        break;
      // entry chosen: save it, then reload the resources
      case 2:
        // One byte is stored; save failures are ignored and the new entry still applies.
        savedLanguage = m.selected;
        try {
          ScreenManager.saveRecord(new byte[]{(byte) savedLanguage}, "l");
        } catch (Exception ignored) {
        }
      case 3:
        ScreenManager.show(LoadingScreen.create(-1), true);
        Resources.setLanguage(savedLanguage);
        // Resources 21 and 22 are unloaded first so they are read anew in the new language.
        Resources.unload(21);
        Resources.load(21);
        Resources.unload(22);
        Resources.load(22);
        if (phase == 5) {
          ScreenManager.show(Menu.screenFor(36), true);
        } else {
          // During startup, loadState 4 keeps runStage waiting until event 4 or 5 arrives.
          synchronized (lock) {
            loadState = 4;
            ScreenManager.show(Menu.screenFor(39), true);
          }
        }
        break;

      // leave the game for a menu
      case 8:
      case 15:
      case 19:
      case 20:
        screenState = 1;
        ScreenManager.show(LoadingScreen.create(-1), true);
        SoundManager.stopAll();
        // Level assets are unloaded and garbage is collected before resource 18 is queued again.
        clearCaches();
        System.gc();
        loadMenuResources();
        if (eventId == 15 || eventId == 19) {
          goToScreen(Menu.screenFor(42));
        } else if (eventId == 20) {
          goToScreen(Menu.screenFor(41));
        } else {
          goToScreen(null);
        }
        break;
      // reset data and setup corresponding menu screen to be shown
      case 11:
        ScreenManager.show(LoadingScreen.create(-1), true);
        resetSaveData();
        sessionStarted = false;
        ScreenManager.show(Menu.screenFor(36), true);
        break;
      // start or continue a level
      case 9:
      case 12: {
        screenState = 1;
        int newSelection;
        // new level selected from menu
        if (eventId == 9) {
          // A level chosen from the menu always starts a new session; event 12 continues
          // GameSession.levelIndex.
          sessionStarted = false;
          newSelection = m.selected;
        } else {
          newSelection = GameSession.levelIndex;
        }
        enterLevel(newSelection);
        startGame(newSelection);
        break;
      }
      // sound choice made, then continue with the intro screens
      case 5:
      case 4:
        synchronized (lock) {
          // Event 4 means sound on and 5 means off; notify wakes runStage, then execution falls
          // into case 6.
          SoundManager.setEnabled(eventId == 4);
          loadState = 5;
          lock.notify();
          // Starting at 0 when runStage is already at phase 4 skips the plain loading step.
          introStep = phase == 4 ? 0 : -1;
        }
      case 6:
        // Each event 6 advances one step: 0 is a plain looping screen, 1 a timed SPLASH_SOUND
        // screen with period 3000, and 2 a looping SPLASH_LOGO screen with period 6000.
        if (introStep < 2) {
          loadState = 6;
          introStep++;
          int[] gfx = {-1, SPLASH_SOUND, SPLASH_LOGO};
          int[] bars = {7605760, 7605760, 7605760};
          int[] timeouts = {0, 3000, 6000};
          LoadingScreen s = introStep == 1 ? LoadingScreen.createTimed(gfx[introStep], bars[introStep]) : LoadingScreen.createLooping(gfx[introStep], bars[introStep]);
          if (introStep > 0) {
            s.event = 6;
            s.looping = true;
            s.setPeriod(timeouts[introStep]);
          }
          ScreenManager.show(s, true);
          break;
        }
        // intro done: stop the loading screen and wake the startup thread
        if (ScreenManager.current() instanceof LoadingScreen) {
          ((LoadingScreen) ScreenManager.current()).event = -1;
        }
        synchronized (lock) {
          loadState = 7;
          // Notify only while runStage is in its final wait; otherwise its loop sees 7 by itself.
          if (phase == 5) {
            lock.notify();
          }
        }
        break;
      case 13:
        ScreenManager.show(LoadingScreen.create(-1), true);
        ScreenManager.show(Menu.screenFor(40), true);
        break;
      case 18:
        if (GameSession.lastMusic > -1) {
          SoundManager.play(GameSession.lastMusic, -1);
        }
        break;
      case 14:
        break;
      // exit
      case 7:
        ScreenManager.destroy();
        break;
    }
  }

  public static void updateMenu(Menu menu, int stage) {
    MenuItem item;
    if (stage == 0) {
      menuColor = menu.getColor(5);
      if (!sessionStarted) {
        menu.removeItem(0);
      }
    }
    if (stage == 1) {
      // update sound label depending on the sound state
      item = menu.itemAt(1); // 1 is sound item index in option menu
      item.setText(Resources.getString(SoundManager.isEnabled() ? STRING_SOUND_OFF : STRING_SOUND_ON), item.text.iconId);
      // The first option stays disabled until unlockedLevel rises above 0.
      if (unlockedLevel == 0) {
        menu.itemAt(0).enabled = false;
      }
    }
    // main levels menu level item initialization (depending on passed levels and scores)
    if (stage == 7) {
      // Items above the unlocked level are disabled; unlocked ones show label, score and target,
      // as in 300/450.
      for (int i = unlockedLevel + 1; i < 6; i++) {
        menu.itemAt(i).enabled = false;
      }
      for (int i = 0; i <= unlockedLevel; i++) {
        item = menu.itemAt(i);
        item.text = new TextBlock(Resources.getString(levelLabelIds[i]) + "  " + levelScores[i] + "/" + levelTargets[i],
            item.text.totalWidth, item.text.align, item.text.iconId);
      }
      boolean unlocked = true;
      // The item before last is disabled unless each of levels 0 to 5 reached its target.
      for (int i = 0; i < 6; i++) {
        if (levelScores[i] < levelTargets[i]) {
          menu.itemAt(menu.size() - 2).enabled = false;
          unlocked = false;
          break;
        }
      }
      if (unlocked) {
        // levelLabelIds has seven entries, so this needs a menu of at most eight items.
        int i = menu.size() - 2;
        item = menu.itemAt(i);
        item.text = new TextBlock(Resources.getString(levelLabelIds[i]) + "  " + levelScores[i],
            item.text.totalWidth, item.text.align, item.text.iconId);
      }
      menu.removeItem(menu.size() - 1);
    }
    if (stage == 2) {
      int l = 0;
      for (int i = 0; i < 6; i++) {
        l += levelScores[i];
      }
      short bs = levelScores[6];
      item = menu.itemAt(0);
      item.text = new TextBlock(Resources.getString(STRING_TOTAL) + " " + l, item.text.totalWidth, item.text.align, item.text.iconId);
      item = menu.itemAt(1);
      item.text = new TextBlock(Resources.getString(STRING_BONUS) + " " + bs, item.text.totalWidth, item.text.align, item.text.iconId);
      menu.removeItem(2);
    }
    if (stage == 6) {
      item = new MenuItem(Resources.getFormatted(STRING_ABOUT, new String[]{"1.13"}), -1, menu);
      menu.removeItem(0);
      menu.insertItem(item, 0);
    }
    if (stage == 7) {
      menu.select(selectedLevel);
    } else {
      menu.refresh();
    }
  }

  /** Fill specified graphics boundaries with particular image tiles.
  * @param x target area left X component
  * @param y target area top Y component
  * @param width target area width
  * @param height target area height
  * @param iconId id of image to be drawn
  * @param g graphics instance to be filled
  */
  public static void tileArea(int x, int y, int width, int height, int iconId, Graphics g) {
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
    // The clip cuts tiles at the area edges and is restored afterwards.
    g.setClip(x, y, width, height);
    int iconWidth = Resources.spriteInfo(iconId, 0);
    int iconHeight = Resources.spriteInfo(iconId, 1);
    int ty = y;
    while (true) {
      for (int tx = x; tx < x + width; tx += iconWidth) {
        Resources.drawSprite(tx, ty, iconId, g);
      }
      // At least one row is always drawn; height 50 with 20 pixel tiles draws rows at 0, 20 and
      // 40.
      if (ty + iconHeight >= y + height) {
        break;
      }
      ty += iconHeight;
    }
    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }

  // loads a fixed set of assets once
  private void preloadAssets() {
    if (initialized) {
      return;
    }
    initialized = true;
    Resources.queue(27);
    Resources.queue(24);
    Resources.queue(25);
    Resources.queue(23);
    Resources.queue(26);
    Resources.commit();
  }

  /**
  * Load initial or existing save data.
  */
  private static void loadSaveData() {
    try {
      dataPos = 0;
      // Record j holds one byte for the unlocked level, then eight big-endian shorts, 17 bytes in
      // all.
      byte[] bd = ScreenManager.loadRecord("j");
      unlockedLevel = bd[dataPos++];
      selectedLevel = unlockedLevel;
      for (int i = 0; i <= 7; i++) {
        levelScores[i] = readShort(bd);
      }
    } catch (Exception ignored) {
      // no usable record: start with default data
      resetSaveData();
    }
  }

  // reset progress and scores to their defaults and save them
  private static void resetSaveData() {
    unlockedLevel = 0;
    selectedLevel = 0;
    for (int i = 0; i < 7; i++) {
      levelScores[i] = 0;
    }
    levelScores[7] = -1;
    saveData();
  }

  private static int unsignedByte(byte b) {
    return b & 255;
  }

  private static short readShort(byte data[])
  {
    // Masking stops the low byte's sign from filling the high bits; bytes 0x01 0xC2 read as 450.
    return (short)(unsignedByte(data[dataPos++]) << 8 | unsignedByte(data[dataPos++]));
  }

  private static void writeShort(byte data[], int value)
  {
    // High byte first, matching readShort; dataPos is shared, so callers reset it to 0 first.
    data[dataPos++] = (byte)(value >> 8 & 255);
    data[dataPos++] = (byte)(value & 255);
  }

  // save current data to the storage
  public static void saveData() {
    byte bd[] = new byte[2 * 8 + 1];
    dataPos = 0;
    bd[dataPos++] = unlockedLevel;
    for (int i = 0; i < 8; i++) {
      writeShort(bd, levelScores[i]);
    }
    try {
      ScreenManager.saveRecord(bd, "j");
    } catch (Exception ignored) {
    }
  }

  private void goToScreen(BaseScreen scr) {
    // play the menu music now, or once the app is active again
    if (active) {
      pendingMusic = -1;
      SoundManager.play(23, -1);
    } else {
      pendingMusic = 23;
    }
    if (scr == null) {
      ScreenManager.show(Menu.screenFor(35), true);
    } else {
      ScreenManager.show(scr, true);
    }
    screenState = 2;
    paused = false;
  }

  // start game with loaded or created data
  private void startGame(int mode) {
    // sessionStarted tells a new session from a continued one.
    if (!sessionStarted) {
      GameSession.startLevel(mode);
      sessionStarted = true;
    } else {
      GameSession.resume();
    }
    if (active) {
      ScreenManager.postEvent(18, session);
    }
    // A pause during loading sends event 8, returning to the menu instead of the game.
    if (paused) {
      ScreenManager.postEvent(8, this);
      return;
    }
    ScreenManager.show(session, true);
    screenState = 3;
  }

  private static void loadMenuResources() {
    Resources.queue(18);
    Resources.commit();
  }

  private static void unloadMenuResources() {
    Resources.unload(18);
  }

  private static void loadLevel(int mode) {
    if (!sessionStarted) {
      GameSession.loadLevelData(mode);
    }
  }

  private static void loadLevelAssets(int mode) {
    int i;
    if (mode == 7) {
      Resources.queue(-2);
      Resources.queue(12);
      Resources.queue(-7);
    } else {
      for (i = 0; i < GameSession.levelAssetIds.length; i++) {
        // Bit i of assetMask selects levelAssetIds[i], so mask 5 picks entries 0 and 2; 1 << i is an
        // int shift, so only 32 entries get distinct bits.
        if ((GameSession.assetMask & 1 << i) != 0) {
          Resources.queue(GameSession.levelAssetIds[i]);
        }
      }
    }
    Resources.commit();
  }

  private static void clearCaches() {
    int i;
    GameSession.backGraphics = null;
    GameSession.backBuffer = null;
    for (i = 0; i < GameSession.levelAssetIds.length; i++) {
      Resources.unload(GameSession.levelAssetIds[i]);
    }
  }

  private void enterLevel(int mode)
  {
    ScreenManager.show(LoadingScreen.create(-1), true);
    SoundManager.stopAll();
    unloadMenuResources();
    System.gc();
    if (session == null) {
      session = new GameSession();
    }
    loadLevel(mode);
    loadLevelAssets(mode);
  }
}
