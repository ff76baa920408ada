/*
 * Builds menus from text resource 17 or by hand, keeps a list of MenuItems with a selection and a
 * scroll offset, and turns keys into item choices, soft-key commands or screen changes. screenFor
 * fills a Menu through addEntry, addItem and setColor. layout keeps the selected item inside the
 * box whenever the selection, scroll or size changes. draw paints the list inside the box, and
 * paint wraps it in a full screen with the title. Chosen items go to the static listener or open
 * another Menu built by screenFor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list of items: a whole screen with a title and soft-key entries, or the dialog box that
 * GameSession draws with draw(g, x, y). Metrics: 12 width, 13 height. Colours: 5 selection bar,
 * 12 text, 13 background and text shadow, 15 selected text, 16 disabled text, 17 title.
 */
public final class Menu extends BaseScreen {

  public static GameMain listener; // receives the events of chosen items and entries
  public int selected = 0;
  private final Vector items = new Vector();
  private TextBlock title;
  private final int[][] entries = new int[2][]; // per soft key: command, target, enabled
  /**
   * The array is sized 20 so slot numbers index it directly; the constructor sets 120 x 90, which
   * MenuItem texts wrap against until paint resizes the box.
   */
  private final int[] metrics = new int[20];
  private final int[] colors = new int[20];
  private int scroll = 0; // pixels of the list scrolled above the box

  public Menu() {
    metrics[12] = 120;
    metrics[13] = 90;
    colors[5] = 0x304080;
    colors[12] = 0xe0e0e0;
    colors[13] = 0;
    colors[15] = 0xffffff;
    colors[16] = 0x646464;
    colors[17] = 0xffd804;
  }

  /**
   * Builds screen id from the "m id stage title" block of resource 17: "e key label command
   * target" soft-key entries, "i text event screen [icon]" items and "c slot colour" colours.
   */
  public static Menu screenFor(int id) {
    String[] lines = (String[]) Resources.load(17);
    Menu menu = new Menu();
    int stage = -1;
    boolean inside = false;
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // Outside the wanted block only "m " lines matter; blank lines, one-character lines and
      // lines starting with '#' are always skipped.
      if (line.length() < 2 || line.charAt(0) == '#' || !(inside || line.startsWith("m "))) {
        continue;
      }
      // v holds the numbers after the keyword, so on an 'm' line v[0] is the id, v[1] the stage
      // and v[2] the title string, negative for none.
      int[] v = Resources.numbers(line);
      switch (line.charAt(0)) {
        case 'm':
          if (inside) {
            // The next 'm' line ends the wanted block, and moving i past the end leaves the loop.
            i = lines.length;
          } else if (v[0] == id) {
            inside = true;
            stage = v[1];
            menu.setTitle(v[2] < 0 ? null : Resources.getString(v[2]), -1);
          }
          break;
        case 'e':
          menu.addEntry(v[0], Resources.getString(v[1]), v[2], v[3], true);
          break;
        case 'i':
          // The icon is optional: a line with only three numbers gives -1.
          MenuItem item = new MenuItem(Resources.getString(v[0]), v.length > 3 ? v[3] : -1, menu);
          item.event = v[1];
          item.target = v[2];
          menu.addItem(item);
          break;
        case 'c':
          menu.setColor(v[0], v[1]);
          break;
      }
    }
    // A block with a stage hands the menu to GameMain.updateMenu instead of refreshing it here.
    if (stage >= 0) {
      GameMain.updateMenu(menu, stage);
    } else {
      menu.refresh();
    }
    return menu;
  }

  public void setTitle(String text, int iconId) {
    title = text == null ? null : new TextBlock(text, screenWidth - 8, 2 | 64, iconId);
  }

  /** key 0 is the left soft key, 1 the right; command -2 chooses the selected item, -3 shows target. */
  public void addEntry(int key, String label, int command, int target, boolean enabled) {
    setLabel(label, key);
    // enabled is stored as 1 or 0, and keyPressed ignores an entry whose flag is 0.
    entries[key] = new int[]{command, target, enabled ? 1 : 0};
  }

  public void addItem(MenuItem item) {
    insertItem(item, items.size());
  }

  /** An indented item after unindented ones takes the selection: it is the first choice. */
  public void insertItem(MenuItem item, int i) {
    items.insertElementAt(item, i);
    // Only the first indented item moves the selection: once the selected item is indented, later
    // indented items leave it where it is.
    if (item.indent > 0 && selected < size() && itemAt(selected).indent == 0) {
      selected = i;
    }
  }

  public MenuItem itemAt(int i) {
    return (MenuItem) items.elementAt(i);
  }

  public int size() {
    return items.size();
  }

  /** Selects item i and brings it into view. */
  public void select(int i) {
    selected = i;
    layout();
  }

  public void selectPrevious() {
    // Disabled items are skipped; with no enabled item above, the key scrolls the box instead.
    for (int i = selected - 1; i >= 0; i--) {
      if (itemAt(i).enabled) {
        select(i);
        return;
      }
    }
    scrollBy(-10);
  }

  public void selectNext() {
    for (int i = selected + 1; i < size(); i++) {
      if (itemAt(i).enabled) {
        select(i);
        return;
      }
    }
    scrollBy(10);
  }

  /** Past the first or last item, a text taller than the box scrolls. */
  private void scrollBy(int pixels) {
    // Scrolling applies only when the list is taller than the box, and layout then clamps it to
    // the selected item.
    if (getContentHeight() > getHeight()) {
      scroll += pixels;
    }
    layout();
  }

  /** Removes item i. */
  public void removeItem(int i) {
    items.removeElementAt(i);
    // A selection after the removed item shifts down with its item, and one past the new end moves
    // back by one; 0 stays 0.
    if (selected > i || selected >= size()) {
      selected = Math.max(0, selected - 1);
    }
  }

  public void refresh() {
    // A disabled selection moves to the next enabled item, or stays if there is none.
    if (selected < size() && !itemAt(selected).enabled) {
      selectNext();
    }
    layout();
  }

  public void clear() {
    items.removeAllElements();
    selected = 0;
    scroll = 0;
  }

  public void setMetric(int i, int v) {
    metrics[i] = v;
  }

  public void setColor(int i, int v) {
    colors[i] = v;
  }

  public int getColor(int i) {
    return colors[i];
  }

  public int getContentHeight() {
    int height = 0;
    for (int i = 0; i < size(); i++) {
      // Each item takes its text height plus 2 px, 1 above and 1 below, matching draw.
      height += itemAt(i).text.totalHeight + 2;
    }
    return height;
  }

  /** Scrolls the list so that the selected item lies within the box, or fills it when taller. */
  public void layout() {
    int top = 0;
    for (int i = 0; i < selected && i < size(); i++) {
      top += itemAt(i).text.totalHeight + 2;
    }
    int bottom = top + (selected < size() ? itemAt(selected).text.totalHeight + 2 : 0);
    // The item is in view when scroll lies between its top and its bottom less the box height.
    scroll = Math.max(Math.min(scroll, Math.max(top, bottom - getHeight())), Math.min(top, bottom - getHeight()));
  }

  public int getWidth() {
    return metrics[12];
  }

  public int getHeight() {
    return metrics[13];
  }

  public void draw(Graphics g, int x, int y) {
    // The clip is left set on return; ScreenManager resets it before drawing the labels.
    g.setClip(x, y, getWidth(), getHeight());
    int top = y - scroll;
    for (int i = 0; i < size(); i++) {
      MenuItem item = itemAt(i);
      int color = colors[12];
      // A single item gets no selection bar.
      if (i == selected && size() > 1) {
        g.setColor(colors[5]);
        g.fillRect(x, top, getWidth(), item.text.totalHeight + 2);
        color = colors[15];
      }
      if (!item.enabled) {
        color = colors[16];
      }
      // Indented items start at indent + 2 px, others at 10 px.
      item.text.draw(g, x + (item.indent > 0 ? item.indent + 2 : 10), top + 1, color, colors[13]);
      top += item.text.totalHeight + 2;
    }
  }

  public void paint(Graphics g) {
    g.setColor(colors[13]);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int top = 4;
    if (title != null) {
      title.draw(g, 4, top, colors[17], colors[13]);
      top += title.totalHeight + 4;
    }
    // The box fills the screen below the title, 5 px in from each side, leaving 16 px at the
    // bottom where ScreenManager draws the soft-key labels; layout runs again for the new height.
    metrics[12] = screenWidth - 10;
    metrics[13] = screenHeight - 16 - top;
    layout();
    draw(g, 5, top);
  }

  public void keyPressed(int key) {
    switch (key) {
      // Keys are ScreenManager numbers: up or digit 2, down or digit 8, fire or digit 5, then the
      // soft keys.
      case 1:
      case 12:
        selectPrevious();
        break;
      case 2:
      case 18:
        selectNext();
        break;
      case 7:
      case 15:
        choose();
        break;
      case 6:
      case 5:
        // Key 6, the left soft key, reads entries[0]; key 5, the right one, reads entries[1].
        int[] entry = entries[6 - key];
        if (entry != null && entry[2] != 0) {
          if (entry[0] == -2) {
            choose();
          } else if (entry[0] == -3) {
            // A fresh menu is built for the target each time and painted at once.
            ScreenManager.show(screenFor(entry[1]), true);
          } else {
            listener.handleEvent(entry[0], this);
          }
        }
        break;
    }
  }

  private void choose() {
    // Nothing happens with an empty list or a disabled item.
    if (selected >= size()) {
      return;
    }
    MenuItem item = itemAt(selected);
    if (!item.enabled) {
      return;
    }
    // The event takes precedence over the target; an item with neither does nothing.
    if (item.event >= 0) {
      listener.handleEvent(item.event, this);
    } else if (item.target >= 0) {
      ScreenManager.show(screenFor(item.target), true);
    }
  }
}
