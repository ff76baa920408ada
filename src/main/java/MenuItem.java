/**
 * One line of a Menu: its text, an icon, and what choosing it does.
 */
public final class MenuItem {

  public TextBlock text;
  public boolean enabled = true;
  public int event = -1; // the event that choosing the item sends to Menu.listener, -1 for none
  public Menu menu;
  public int indent = 0;
  int target = -1; // the screen that choosing the item shows, -1 for none

  /**
   * menu must be set before setText, which sizes the text from the menu's width.
   */
  public MenuItem(String text, int iconId, Menu menu) {
    this.menu = menu;
    setText(text, iconId);
  }

  /**
   * With the default 120 px menu the text wraps at 100 px; the width is taken at the moment
   * setText runs.
   */
  public void setText(String text, int iconId) {
    // room is kept for an indent of up to 16 px
    this.text = new TextBlock(text, menu.getWidth() - 20, 2, iconId);
  }
}
