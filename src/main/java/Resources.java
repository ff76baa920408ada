/*
 * Loads numbered resources from /res once and caches them. Text resources become their lines, and
 * parsing registers the strings, sprites, animations and language rows they declare in shared
 * static tables. load picks the file, parse fills the tables, and the getters and draw methods
 * read them. unload drops the cached object together with the sprites and animations its id
 * declared, but keeps its strings. queue and commit defer loads, and setLanguage picks the files
 * for 21 and 22.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Loads the numbered resources under /res. A text resource (id.txt, or id_lang.txt for the
 * strings 21 and 22) is read line by line: "s first last width height anchorX anchorY colour"
 * declares sprites, "a first last frames width height anchorX anchorY colour weaponX weaponY"
 * animations, "t id text" a string and "l name|locale|key|title" a language row; the loaded object
 * is its lines. Any other resource (id.bin, id.mid) loads as its bytes. Sprites and animations
 * stand while the resource that declares them is loaded; art is a flat rectangle of its colour.
 */
public final class Resources {

  /**
   * It is replaced only when a parsed file has 'l' rows; each row is its '|' parts.
   */
  public static String[][] menuTable;
  private static final Hashtable loaded = new Hashtable();
  private static final Hashtable sprites = new Hashtable();
  private static final Hashtable animations = new Hashtable();
  private static final Hashtable strings = new Hashtable();
  /**
   * Ids queued for commit are loaded in queue order.
   */
  private static final Vector pending = new Vector();
  private static int language = 0;

  public static synchronized void queue(int id) {
    pending.addElement(new Integer(id));
  }

  public static synchronized void commit() {
    for (int i = 0; i < pending.size(); i++) {
      load(((Integer) pending.elementAt(i)).intValue());
    }
    pending.removeAllElements();
  }

  public static synchronized Object load(int id) {
    // A cached resource is returned as is, so setLanguage has no effect on a loaded 21 or 22 until
    // it is unloaded.
    Object res = loaded.get(new Integer(id));
    if (res != null) {
      return res;
    }
    byte[] data = read(id == 21 || id == 22 ? id + "_" + language + ".txt" : id + ".txt");
    if (data != null) {
      res = parse(id, data);
    } else if ((data = read(id + ".bin")) != null || (data = read(id + ".mid")) != null) {
      res = data;
    } else {
      return null;
    }
    loaded.put(new Integer(id), res);
    return res;
  }

  public static synchronized void unload(int id) {
    loaded.remove(new Integer(id));
    removeOwned(sprites, id);
    removeOwned(animations, id);
  }

  public static synchronized void setLanguage(int lang) {
    language = lang;
  }

  public static String getString(int id) {
    return (String) strings.get(new Integer(id));
  }

  public static String getFormatted(int id, String[] args) {
    String text = getString(id);
    for (int i = 0; i < args.length; i++) {
      // Each index replaces only the first {i} in the text, so "{0} of {1}" with "3" and "5" gives
      // "3 of 5".
      int at = text.indexOf("{" + i + "}");
      if (at >= 0) {
        text = text.substring(0, at) + args[i] + text.substring(at + 3);
      }
    }
    return text;
  }

  /** k: 0 width, 1 height, 2 anchor x, 3 anchor y; 0 for a sprite that is not loaded. */
  public static int spriteInfo(int id, int k) {
    int[] info = (int[]) sprites.get(new Integer(id));
    return info == null ? 0 : info[k];
  }

  public static void drawSprite(int x, int y, int id, Graphics g) {
    draw(x, y, (int[]) sprites.get(new Integer(id)), g);
  }

  public static int frameCount(int anim) {
    int[] info = (int[]) animations.get(new Integer(anim));
    // An animation that is not loaded counts as 1 frame.
    return info == null ? 1 : info[6];
  }

  public static void drawFrame(int x, int y, int anim, int frame, Graphics g) {
    draw(x, y, (int[]) animations.get(new Integer(anim)), g);
  }

  /** [0] and [1] are the offset where a weapon animation attaches to this frame. */
  public static short[] getFrameInfo(int anim, int frame) {
    int[] info = (int[]) animations.get(new Integer(anim));
    // Unknown animations give a zero offset.
    return info == null ? new short[2] : new short[]{(short) info[7], (short) info[8]};
  }

  private static void draw(int x, int y, int[] info, Graphics g) {
    if (info != null) {
      // the caller's colour is kept: the back buffer fills uncovered strips with it
      int color = g.getColor();
      g.setColor(info[4]);
      g.fillRect(x - info[2], y - info[3], info[0], info[1]);
      g.setColor(color);
    }
  }

  private static void removeOwned(Hashtable table, int owner) {
    Vector keys = new Vector();
    // Keys are gathered first so the table is not changed while its keys are enumerated; index 5
    // of every info array is its owner id.
    for (java.util.Enumeration e = table.keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      if (((int[]) table.get(key))[5] == owner) {
        keys.addElement(key);
      }
    }
    for (int i = 0; i < keys.size(); i++) {
      table.remove(keys.elementAt(i));
    }
  }

  private static byte[] read(String name) {
    InputStream in = Resources.class.getResourceAsStream("/res/" + name);
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  private static String[] parse(int id, byte[] data) {
    String text;
    try {
      // Text is read as UTF-8, falling back to the platform encoding if that charset is
      // unsupported.
      text = new String(data, "UTF-8");
    } catch (Exception e) {
      text = new String(data);
    }
    Vector lines = new Vector();
    Vector languages = new Vector();
    for (int start = 0, end; start < text.length(); start = end + 1) {
      if ((end = text.indexOf('\n', start)) < 0) {
        end = text.length();
      }
      // Lines end at '\n', and trim also removes a trailing '\r' and indentation; every line is
      // kept, whether it is parsed or not.
      String line = text.substring(start, end).trim();
      lines.addElement(line);
      if (line.startsWith("t ")) {
        // The id runs from index 2 to the next space, and the rest of the line is the text.
        int space = line.indexOf(' ', 2);
        StringBuffer value = new StringBuffer(line.substring(space + 1));
        for (int i = 0; i < value.length() - 1; i++) {
          if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
            // Deleting the backslash moves the n to index i, where it becomes the newline.
            value.deleteCharAt(i);
            value.setCharAt(i, '\n');
          }
        }
        // All resources share one string table, so a later id overwrites an earlier one with the
        // same number.
        strings.put(Integer.valueOf(line.substring(2, space)), value.toString());
      } else if (line.startsWith("l ")) {
        languages.addElement(split(line.substring(2), '|'));
      } else if (line.startsWith("s ") || line.startsWith("a ")) {
        int[] v = numbers(line);
        boolean anim = line.charAt(0) == 'a';
        // Sprite info is width, height, anchor x, anchor y, colour and owner; animations append
        // frame count, weapon x and weapon y, so indexes 0 to 5 mean the same in both.
        int[] info = anim ? new int[]{v[3], v[4], v[5], v[6], v[7], id, v[2], v[8], v[9]}
            : new int[]{v[2], v[3], v[4], v[5], v[6], id};
        // One array is shared by every id in the range: "s 3 5 ..." registers 3, 4 and 5 with the
        // same info.
        for (int i = v[0]; i <= v[1]; i++) {
          (anim ? animations : sprites).put(new Integer(i), info);
        }
      }
    }
    if (languages.size() > 0) {
      menuTable = new String[languages.size()][];
      languages.copyInto(menuTable);
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** The whole numbers after a line's keyword; a number may be written in hex as 0x.... */
  static int[] numbers(String line) {
    String[] words = split(line.substring(2), ' ');
    int[] v = new int[words.length];
    for (int i = 0; i < words.length; i++) {
      // A malformed word throws NumberFormatException, which leaves the caller.
      v[i] = words[i].startsWith("0x") ? Integer.parseInt(words[i].substring(2), 16) : Integer.parseInt(words[i]);
    }
    return v;
  }

  static String[] split(String text, char separator) {
    Vector parts = new Vector();
    // start runs up to the length, so a trailing separator gives an empty last part: "a|b|" splits
    // into a, b and an empty string.
    for (int start = 0, end; start <= text.length(); start = end + 1) {
      if ((end = text.indexOf(separator, start)) < 0) {
        end = text.length();
      }
      // With ' ' empty parts are dropped, so repeated spaces count as one: "1  2" gives 1 and 2.
      if (end > start || separator != ' ') {
        parts.addElement(text.substring(start, end));
      }
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }
}
