/*
 * Checks the main menu and the screens it opens: the start-up order, moving through and skipping
 * entries, the sound toggle, help, about, the unlock code, and a new game through story, intro and
 * character select. The game starts once with sound on. Before each test maxStage is set to 0 and
 * the menu is reset, so select stage stays locked unless a test raises maxStage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void start() {
		Phone.start(true);
	}

	@Before
	public void menu() {
		Phone.set("GameCanvas.maxStage", 0);
		Phone.menu();
	}

	@Test
	public void startShowsLogoTitleSoundQuestionLoadingThenMenu() {
		// The states seen while starting: 0, 1, the sound question 29 answered, 2, then the main
		// menu 5.
		assertEquals("[0, 1, 29, 2, 5]", Phone.bootStates.toString());
		assertEquals(true, Phone.get("GameCanvas.soundOn"));
		assertEquals(100, Phone.number("GameCanvas.frameCounter"));
		assertTrue(Phone.get("GameCanvas.splashScreen") != null);
		assertEquals(0, Phone.number("GameCanvas.menuIndex"));
	}

	@Test
	public void menuWrapsSkipsSelectStageAndTogglesSound() {
		// From entry 0, down lands on 2 because entry 1 is select stage and maxStage is 0. Up from
		// 2 skips 1 to reach 0, a second up wraps to the last entry 5, and down from 5 wraps back
		// to 0.
		Phone.press('8');
		assertEquals("select stage is skipped while nothing is unlocked", 2, Phone.number("GameCanvas.menuIndex"));
		Phone.press('2', '2');
		assertEquals(5, Phone.number("GameCanvas.menuIndex"));
		Phone.press('8');
		assertEquals(0, Phone.number("GameCanvas.menuIndex"));
		// Entry 2 toggles sound and the cursor stays on it, so a second '5' turns sound back on.
		Phone.press('8', '5');
		assertEquals(false, Phone.get("GameCanvas.soundOn"));
		assertEquals(2, Phone.number("GameCanvas.menuIndex"));
		Phone.press('5');
		assertEquals(true, Phone.get("GameCanvas.soundOn"));
	}

	@Test
	public void helpOpensAndBackReturns() {
		// Three ups from entry 0 wrap through 5 and 4 to help at 3.
		Phone.press('2', '2', '2', '5');
		assertEquals(15, Phone.state());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.state());
	}

	@Test
	public void aboutShowsTheVersionAndReturnsByItselfOrWithBack() {
		Phone.press('2', '2', '5');
		assertEquals(6, Phone.state());
		// "1.0.2" stands right before the marker, dots as glyph 49
		final byte[] text = (byte[])Phone.get("GameCanvas.frameData");
		// Finds the first byte -3 in the about text and takes the 5 bytes before it.
		int marker = 0;
		while (text[marker] != -3) {
			++marker;
		}
		final byte[] version = new byte[5];
		System.arraycopy(text, marker - 5, version, 0, 5);
		assertArrayEquals(new byte[] { 1, 49, 0, 49, 2 }, version);
		// Within 30 frames the text pages on by itself, and within 100 more frames the screen
		// returns to the menu with about, entry 4, still selected.
		Phone.frames(30);
		assertTrue("pages on", Phone.number("GameCanvas.selectedItem") > 0);
		Phone.until(5, 100);
		assertEquals("about stays selected", 4, Phone.number("GameCanvas.menuIndex"));
		Phone.press('5');
		assertEquals(6, Phone.state());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.state());
	}

	@Test
	public void unlockCodeOpensEveryStageInTheList() {
		// Typing 1973 at the menu sets maxStage to 8. Down and '5' then open the stage list (state
		// 17), and up from its first entry wraps to the eighth, index 7.
		Phone.press('1', '9', '7', '3');
		assertEquals(8, Phone.number("GameCanvas.maxStage"));
		Phone.press('8');
		// Its arrows stand 6 px a glyph either side of x 65, so on screen up to 10 glyphs
		final short[] offsets = (short[])Phone.get("GameCanvas.frameOffsets");
		assertTrue("arrows on screen", offsets[96] - offsets[95] <= 10);
		Phone.press('5');
		assertEquals(17, Phone.state());
		Phone.press('2');
		assertEquals("eight stages listed", 7, Phone.number("GameCanvas.menuIndex"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.state());
	}

	@Test
	public void newGameAsksThenShowsStoryIntroAndCharacterSelect() {
		// With stages unlocked, '5' on new game first asks (dialog 26): the left soft key cancels
		// to the menu, and the right soft key goes on to the story (state 18) at stage 0.
		Phone.set("GameCanvas.maxStage", 2);
		Phone.press('5');
		assertEquals(26, Phone.number("GameCanvas.dialogId"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.state());
		Phone.press('5', Phone.RIGHT_SOFT);
		assertEquals(18, Phone.state());
		assertEquals(0, Phone.number("GameCanvas.stage"));
		Phone.frames(20);
		assertEquals("the story waits for a key", 74, Phone.number("Actor.activeActor.cursorPos"));
		Phone.press('5');
		assertEquals(75, Phone.number("Actor.activeActor.cursorPos"));
		Phone.press('5', '5');
		Phone.until(16, 20);
		// The three items slide into the row, the lines beside them going on by themselves
		for (int i = 0; i < 60 && Phone.number("GameCanvas.objectCount") < 3; ++i) {
			Phone.frames(1);
		}
		assertEquals(3, Phone.number("GameCanvas.objectCount"));
		assertEquals(37, Phone.number("Actor.activeActor.cursorPos"));
		// Back skips to character select (3). Right moves the selection from 0 to 1, and two lefts
		// wrap from 1 through 0 to 2.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, Phone.state());
		Phone.press('6');
		assertEquals(1, Phone.number("Actor.selection"));
		Phone.press('4', '4');
		assertEquals(2, Phone.number("Actor.selection"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.state());
	}

	@Test
	public void storyAndIntroSkipWithBack() {
		// With maxStage at 0, '5' on new game goes straight to the story with no dialog, and each
		// back skips one screen: story, then intro (16), then character select (3).
		Phone.press('5');
		assertEquals(18, Phone.state());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(16, Phone.state());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, Phone.state());
	}
}
