/*
 * Draws a black screen with an optional centred sprite and a coloured bar, and counts time in
 * update so that an event can be posted when a set period runs out. A factory picks the mode,
 * setPeriod starts the count, and the frame loop's update and paint then share time and period.
 * With looping the count repeats; otherwise it stops after one event.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A screen shown while something loads, or for a set time: a sprite in the middle (-1 for none)
 * and a bar in a colour, that fills over the period (timed) or runs to and fro (looping).
 */
public final class LoadingScreen extends BaseScreen {

  public int event = -1; // the event posted each time the period has run, -1 for none
  public boolean looping; // the period starts again once it has run
  private int gfx;
  private int color = -1;
  private boolean timed;
  private int period;
  private int time;

  public static LoadingScreen create(int gfx) {
    LoadingScreen s = new LoadingScreen();
    s.gfx = gfx;
    return s;
  }

  /**
   * The timed bar is built on the looping one, so it also needs a colour; with colour -1 no bar is
   * drawn at all.
   */
  public static LoadingScreen createTimed(int gfx, int color) {
    LoadingScreen s = createLooping(gfx, color);
    s.timed = true;
    return s;
  }

  public static LoadingScreen createLooping(int gfx, int color) {
    LoadingScreen s = create(gfx);
    s.color = color;
    return s;
  }

  public void setPeriod(int ms) {
    period = ms;
    time = 0;
  }

  public void update(int elapsed) {
    time += elapsed;
    if (period > 0 && time >= period) {
      if (event >= 0) {
        ScreenManager.postEvent(event, this);
      }
      if (looping) {
        // The overrun is kept, so with period 1000 a step reaching 1030 starts the next period at
        // 30; without looping, period 0 stops further events.
        time -= period;
      } else {
        period = 0;
      }
    }
  }

  public void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (gfx >= 0) {
      Resources.drawSprite(screenWidth / 2, 55, gfx, g);
    }
    if (color != -1) {
      g.setColor(color);
      if (timed && period > 0) {
        // The width grows to 100 px: period 2000 at time 500 gives 100 * 500 / 2000 = 25.
        g.fillRect(15, 120, 100 * Math.min(time, period) / period, 4);
      } else {
        // pos climbs from 0 to 159 every 3.2 s and the second half runs back, so the 20 px block
        // slides between x 15 and 95; time 2000 gives pos 100 and x 15 + 60 = 75.
        int pos = time / 20 % 160;
        g.fillRect(15 + (pos < 80 ? pos : 160 - pos), 120, 20, 4);
      }
    }
  }
}
