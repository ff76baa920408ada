/*
 * Holds default no-op handlers for painting, commands, keys, pointer input, timed updates and
 * selection, plus a shared static screen size and two labels.
 */
import javax.microedition.lcdui.Graphics;

public class BaseScreen {

  public static int screenWidth = 130;
  public static int screenHeight = 130;

  /**
   * ind must be 0 or 1; labels has two slots.
   */
  public final void setLabel(String label, int ind) {
    labels[ind] = label;
  }

  public void paint(Graphics g) {
  }

  public void handleCommand(int command) {
  }

  public void keyPressed(int keys) {
  }

  public void keyReleased(int keys) {
  }

  public void handlePointer(int px, int py, char state) {
  }

  public void update(int elapsed) {
  }

  public void onSelect(int v) {
  }

  public String[] labels = new String[2];
  public int mode = 1;
}
