/*
 * Bridges MIDlet lifecycle calls to ScreenManager: the first startApp stores this midlet and sets
 * state 1, later ones set 3, pauseApp sets 2, destroyApp tears everything down.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

  public void startApp() throws MIDletStateChangeException {
    if (ScreenManager.midlet == null) {
      ScreenManager.midlet = this;
      ScreenManager.setState(1); // first launch
    } else {
      ScreenManager.setState(3); // resumed
    }
  }

  public void pauseApp() {
    ScreenManager.setState(2); // paused
    notifyPaused();
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    ScreenManager.destroy();
  }

}
