/*
 * Plays stages through Phone and checks movement, collisions, the camera, the stage end and its
 * save, stage selection, the pause menu, hiding the canvas, and the ending. The game starts once
 * with sound off, and each test begins at the main menu. x() and y() give the spy's position in
 * whole pixels by dropping the 8 fractional bits of posX and posY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StageTest {
	@BeforeClass
	public static void start() {
		Phone.start(false);
	}

	@Before
	public void menu() {
		Phone.menu();
	}

	static int x() {
		return Phone.number("Actor.current.posX") >> 8;
	}

	static int y() {
		return Phone.number("Actor.current.posY") >> 8;
	}

	@Test
	public void playWalksJumpsCollidesAndTheCameraFollows() {
		Phone.play(0, 0);
		assertEquals(0, Phone.number("Actor.current.character"));
		assertEquals(4, Phone.number("Actor.current.lives"));
		assertEquals(16, x());
		assertEquals(144, y());
		Phone.hold('4', 6);
		assertEquals("the wall at the map's left edge stops her", 16, x());
		assertEquals(0, Phone.number("GameCanvas.cameraX"));
		Phone.hold('6', 30);
		assertTrue(x() > 90);
		assertTrue("the camera follows", Phone.number("GameCanvas.cameraX") > 0);
		// 6 frames after '2' she is above y 132, more than 12 px over the floor at 144, and 20
		// frames later she is back on it.
		Phone.tap('2');
		Phone.frames(6);
		assertTrue("she jumps", y() < 132);
		Phone.frames(20);
		assertEquals("and lands", 144, y());
		// The standby spies leave play off screen; their records keep where they stood
		assertEquals(-1, Phone.slot(1));
		assertEquals(0, Phone.flags(1) & 0x04);
		// Walking right from x 256 for 8 frames ends at 265, against the block.
		Phone.teleport(256);
		Phone.hold('6', 8);
		assertEquals("the block stops her", 265, x());
		Phone.frames(20);
		// Either outcome passes: the enemy of record 3 is in the pool, or it has already hit her.
		assertTrue("the enemy has spawned as its box came into view", Phone.slot(3) >= 0 || Phone.number("Actor.current.lives") < 4);
		// With her at x 470, the camera settles within 30 frames at cameraX 382, its limit on this
		// map, with cameraY at 48.
		Phone.teleport(470);
		Phone.frames(30);
		assertEquals("the camera stops at the map's edge", 382, Phone.number("GameCanvas.cameraX"));
		assertEquals(48, Phone.number("GameCanvas.cameraY"));
	}

	@Test
	public void stageEndClearsSavesAndLoadsTheNext() {
		// maxStage is zeroed before play so that only the stage end can raise it. Walking right
		// from x 470 ends the stage at once: fadeDone is set, then state 14 passes, and play
		// resumes on stage 1.
		Phone.set("GameCanvas.maxStage", 0);
		Phone.play(0, 0);
		Phone.teleport(470);
		Phone.hold('6', 5);
		assertEquals(true, Phone.get("GameCanvas.fadeDone"));
		Phone.until(14, 60);
		Phone.until(11, 60);
		assertEquals(1, Phone.number("GameCanvas.stage"));
		assertEquals(1, Phone.number("GameCanvas.maxStage"));
		// Read back as the game does when it starts
		Phone.set("GameCanvas.maxStage", 0);
		Phone.call("GameCanvas.changeState", 2);
		Phone.until(5, 20);
		// maxStage was zeroed just before, so only the saved value can bring it back to 1 here.
		assertEquals(1, Phone.number("GameCanvas.maxStage"));
		Phone.press('8', '5');
		assertEquals(17, Phone.state());
		Phone.press('2');
		assertEquals("the list grows to stage 2", 1, Phone.number("GameCanvas.menuIndex"));
	}

	@Test
	public void selectStageLoadsTheChosenStageWithTheChosenSpy() {
		// With maxStage 3, down from entry 0 reaches select stage. Two downs pick index 2, the
		// third stage, and right then '5' in character select picks spy 1.
		Phone.set("GameCanvas.maxStage", 3);
		Phone.press('8', '5');
		assertEquals(17, Phone.state());
		Phone.press('8', '8', '5');
		assertEquals(3, Phone.state());
		Phone.press('6', '5');
		Phone.until(11, 40);
		Phone.frames(2);
		assertEquals(2, Phone.number("GameCanvas.stage"));
		assertEquals(1, Phone.number("Actor.current.character"));
	}

	@Test
	public void pauseMenu() {
		Phone.play(0, 0);
		// The right soft key pauses play into state 12, where '5' on the first entry resumes.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(12, Phone.state());
		Phone.press('5');
		assertEquals("resume", 11, Phone.state());
		// Sound is off in this class, so the first toggle here turns it on and the second turns it
		// off.
		Phone.press(Phone.RIGHT_SOFT, '8', '5');
		assertEquals(true, Phone.get("GameCanvas.soundOn"));
		Phone.press('5');
		assertEquals(false, Phone.get("GameCanvas.soundOn"));
		Phone.press('8', '5');
		assertEquals("help", 15, Phone.state());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(12, Phone.state());
		Phone.press('2', '5');
		assertEquals("exit asks", 27, Phone.number("GameCanvas.dialogId"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(12, Phone.state());
		Phone.press('2', '2', '2', '5');
		assertEquals("restart asks", 28, Phone.number("GameCanvas.dialogId"));
		// Confirming restart goes to character select, and '5' there starts the stage again.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("and goes to character select", 3, Phone.state());
		Phone.press('5');
		Phone.until(11, 40);
		Phone.frames(3);
		// After pausing again, two ups and '5' ask about leaving for the main menu (dialog 29),
		// and the right soft key confirms.
		Phone.press(Phone.RIGHT_SOFT, '2', '2', '5');
		assertEquals("main menu asks", 29, Phone.number("GameCanvas.dialogId"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, Phone.state());
	}

	@Test
	public void hiddenPausesAndResumesWhereItWas() {
		Phone.play(0, 0);
		// A Form shown in the canvas's place for 500 ms hides it. Once the canvas is shown again
		// the game is paused (12) with play (11) kept in savedState, and '5' resumes it.
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		final Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("call"));
		Phone.sleep(500);
		display.setCurrent(canvas);
		Phone.frames(3);
		assertEquals(12, Phone.state());
		assertEquals(11, Phone.number("GameCanvas.savedState"));
		Phone.press('5');
		assertEquals(11, Phone.state());
	}

	@Test
	public void clearingTheLastStageShowsTheEnding() {
		// On stage 7, with the camera moved to 370 and the spy at x 470, the stage ends at once.
		// After state 14 the ending runs as state 16 and then 18.
		Phone.play(7, 0);
		Phone.set("GameCanvas.cameraX", 370);
		Phone.teleport(470);
		Phone.until(14, 60);
		Phone.until(16, 40);
		assertEquals(70, Phone.number("Actor.activeActor.cursorPos"));
		Phone.press('5', '5');
		Phone.until(18, 20);
		assertEquals(77, Phone.number("Actor.activeActor.cursorPos"));
		// 40 frames with no key carry the lines from 77 to 80. Three '5's then page on to the
		// about screen (6), which returns to the menu within 200 frames.
		Phone.frames(40);
		assertEquals("lines 77-79 go on by themselves", 80, Phone.number("Actor.activeActor.cursorPos"));
		Phone.press('5', '5', '5');
		Phone.until(6, 20);
		Phone.until(5, 200);
	}
}
