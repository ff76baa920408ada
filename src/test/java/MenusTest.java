import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void firstLaunchSavesTheLanguageAndEndsOnTheMainMenu() throws Exception {
    assertEquals(0, ScreenManager.loadRecord("l")[0]);
    assertEquals("Levels", Phone.menu().itemAt(0).text.lines[0]);
    assertFalse(SoundManager.isEnabled());
  }

  @Test
  public void theLanguageMenuPreselectsTheDeviceLocale() {
    assertEquals(1, Phone.firstLanguageSelection);
  }
}
