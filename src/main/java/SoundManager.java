/*
 * Keeps one realized MMAPI player per sound id, cached after first use, and tracks the one that is
 * playing so each play stops it first. Sounds stay off until setEnabled(true), and stopAll closes
 * and forgets every player.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound resources 23 to 27 (MIDI) through MMAPI players, one at a time.
 */
public final class SoundManager {

  private static boolean enabled;
  private static final Hashtable players = new Hashtable();
  private static Player current;

  public static void setEnabled(boolean on) {
    enabled = on;
    if (!on) {
      stop();
    }
  }

  public static boolean isEnabled() {
    return enabled;
  }

  /** Plays sound resource id, loops times in all (-1 for ever); nothing while disabled. */
  public static void play(int id, int loops) {
    if (!enabled) {
      return;
    }
    stop();
    try {
      Player p = (Player) players.get(new Integer(id));
      if (p == null) {
        // The player is cached only after realize succeeds, so a failure leaves nothing cached and
        // the next play tries again.
        p = Manager.createPlayer(new ByteArrayInputStream((byte[]) Resources.load(id)), "audio/midi");
        p.realize();
        players.put(new Integer(id), p);
      }
      p.setLoopCount(loops);
      p.start();
      current = p;
    } catch (Exception e) {
      // no sound device: the game goes on silent
    }
  }

  public static void stop() {
    if (current != null) {
      try {
        current.stop();
      } catch (Exception ignored) {
      }
      current = null;
    }
  }

  public static void stopAll() {
    stop();
    // The cache is emptied too, so later plays create new players.
    for (Enumeration e = players.elements(); e.hasMoreElements(); ) {
      ((Player) e.nextElement()).close();
    }
    players.clear();
  }
}
