/*
 * Picks exit from the main menu, cancels, then confirms, and checks that the game loop stops and
 * the launcher becomes current, polling up to 50 times at 100 ms.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksAndYesEndsTheMidlet() {
		Phone.start(false);
		Phone.press('2', '5');
		assertEquals(27, Phone.number("GameCanvas.dialogId"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.state());
		Phone.press('5');
		Phone.tap(Phone.RIGHT_SOFT);
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("TS"); ++i) {
			Phone.sleep(100);
		}
		assertEquals(false, Phone.get("GameCanvas.running"));
		assertEquals("the host is back at its list", "org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
