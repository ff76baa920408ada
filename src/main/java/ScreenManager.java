/*
 * Owns the MIDP canvas, the single current screen, and two queues that other threads fill: events
 * through postEvent and keys through the canvas key callbacks. setState(1) builds the game and the
 * canvas and starts the frame-loop thread. Each frame the loop drains events into
 * GameMain.handleEvent, then keys into the current screen, then updates, repaints and sleeps.
 * paint centres the game's area on the display and draws the soft-key labels over it. Saved data
 * lives in record 1 of a named record store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and its frame loop. The loop hands queued events to GameMain.handleEvent
 * and queued keys to the current screen, updates it and paints it, about every 40 ms. Keys become
 * numbers: 1 up, 2 down, 3 left, 4 right, 7 fire, 10 + n for the digit n, 5 the right soft key and
 * 6 the left one.
 */
public final class ScreenManager extends Canvas implements Runnable {

  public static MIDlet midlet;
  private static ScreenManager canvas;
  private static GameMain game;
  private static BaseScreen screen;
  private static final Vector events = new Vector(); // event id and source, in pairs
  private static final Vector keys = new Vector(); // key number, negative when released
  static boolean running; // the frame loop goes on while set
  private static boolean destroyed;

  public static void setState(int state) {
    if (state == 1) {
      game = new GameMain();
      canvas = new ScreenManager();
      canvas.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(canvas);
      running = true;
      // The frame loop runs on its own thread, so setState returns while the game runs.
      new Thread(canvas).start();
      // runStage(1) waits for the sound choice, which the frame loop delivers.
      new Thread() {
        public void run() {
          game.runStage(1);
        }
      }.start();
    } else {
      // Other states run on the caller's thread, and state 3 makes the canvas current again.
      game.runStage(state);
      if (state == 3) {
        Display.getDisplay(midlet).setCurrent(canvas);
      }
    }
  }

  public static void destroy() {
    // Only the first call runs stage 4 and stops the loop.
    if (destroyed) {
      return;
    }
    destroyed = true;
    game.runStage(4);
    running = false;
    midlet.notifyDestroyed();
  }

  /** Makes scr the current screen; null shows nothing. now paints it before returning. */
  public static void show(BaseScreen scr, boolean now) {
    screen = scr;
    if (now && canvas != null) {
      // serviceRepaints waits for the paint, so the screen is on the display when show returns.
      canvas.repaint();
      canvas.serviceRepaints();
    }
  }

  public static BaseScreen current() {
    return screen;
  }

  public static void postEvent(int id, Object source) {
    synchronized (events) {
      // Id and source are added under one lock, so pairs never interleave.
      events.addElement(new Integer(id));
      events.addElement(source);
    }
  }

  public static byte[] loadRecord(String name) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(name, false);
    try {
      // Only record 1 is read; the store is opened without creating it, so a missing store throws
      // RecordStoreNotFoundException.
      return rs.getRecord(1);
    } finally {
      rs.closeRecordStore();
    }
  }

  public static void saveRecord(byte[] data, String name) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(name, true);
    try {
      // The first save adds record 1, and later saves overwrite it.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    } finally {
      rs.closeRecordStore();
    }
  }

  public void run() {
    long last = System.currentTimeMillis();
    while (running) {
      long now = System.currentTimeMillis();
      // elapsed is the real time since the last step, so a 70 ms frame passes 70.
      step((int) (now - last));
      last = now;
      repaint();
      serviceRepaints();
      try {
        // The sleep tops each frame up to 40 ms and is at least 1 ms, so even a slow frame yields.
        Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - now)));
      } catch (InterruptedException ignored) {
      }
    }
  }

  /** One frame: the queued events, then the queued keys, then the current screen's update. */
  static void step(int elapsed) {
    while (true) {
      int id;
      Object source;
      // The lock is held only while one pair is taken, so handleEvent may post more events, which
      // this same loop then handles.
      synchronized (events) {
        if (events.isEmpty()) {
          break;
        }
        id = ((Integer) events.elementAt(0)).intValue();
        source = events.elementAt(1);
        events.removeElementAt(0);
        events.removeElementAt(0);
      }
      game.handleEvent(id, source);
    }
    while (true) {
      int key;
      synchronized (keys) {
        if (keys.isEmpty()) {
          break;
        }
        key = ((Integer) keys.elementAt(0)).intValue();
        keys.removeElementAt(0);
      }
      if (screen != null) {
        // Releases arrive as negatives, and 0 is never queued.
        if (key > 0) {
          screen.keyPressed(key);
        } else {
          screen.keyReleased(-key);
        }
      }
    }
    if (screen != null) {
      screen.update(elapsed);
    }
  }

  protected void paint(Graphics g) {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    BaseScreen s = screen;
    if (s == null) {
      return;
    }
    // The game draws a 130 x 130 screen, centred on the phone's.
    int dx = (getWidth() - BaseScreen.screenWidth) / 2;
    // With a 176 x 208 display, dx is 23 and dy 39; the translation is undone at the end.
    int dy = (getHeight() - BaseScreen.screenHeight) / 2;
    g.translate(dx, dy);
    s.paint(g);
    // The screen may have narrowed the clip, as Menu.draw does, so the clip is reset before the
    // labels are drawn on top.
    g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(0xffffff);
    if (s.labels[0] != null) {
      g.drawString(s.labels[0], 2, BaseScreen.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
    }
    if (s.labels[1] != null) {
      g.drawString(s.labels[1], BaseScreen.screenWidth - 2, BaseScreen.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }
    g.translate(-dx, -dy);
  }

  protected void keyPressed(int keyCode) {
    queueKey(keyNumber(keyCode));
  }

  protected void keyReleased(int keyCode) {
    queueKey(-keyNumber(keyCode));
  }

  static void queueKey(int key) {
    if (key != 0) {
      synchronized (keys) {
        keys.addElement(new Integer(key));
      }
    }
  }

  private int keyNumber(int keyCode) {
    // Digit keys map to 10 to 19 before game actions are checked, so they never arrive as
    // directions or fire.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return 10 + keyCode - KEY_NUM0;
    }
    // Raw code -6 gives 6, the left soft key, and -7 gives 5, the right one.
    if (keyCode == -6) {
      return 6;
    }
    if (keyCode == -7) {
      return 5;
    }
    int action;
    try {
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
    switch (action) {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 3;
      case RIGHT:
        return 4;
      case FIRE:
        return 7;
      default:
        return 0;
    }
  }
}
