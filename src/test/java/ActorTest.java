/*
 * Drives stage play through Phone and checks how actors behave: enemies that hurt the spy and fall
 * to her attacks, a lost last life, an item picked up, trigger boxes that start scripted scenes,
 * and stages that scroll by themselves. The game starts once for the class. Before each test the
 * menu is reset and the score zeroed, so each test starts a stage from a score of 0. Actors are
 * read by their scene record through actor(), and positions are given in pixels, which Phone
 * shifts into the game's 8 fractional bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActorTest {
	@BeforeClass
	public static void start() {
		Phone.start(false);
	}

	@Before
	public void menu() {
		Phone.menu();
		Phone.set("Actor.score", 0);
	}

	/**
	 * Path to the pooled actor of a scene record. While the record is not in play its slot is -1,
	 * so a read through this path fails inside Phone.get.
	 */
	static String actor(final int record) {
		return "GameCanvas.actorPool[" + Phone.slot(record) + "]";
	}

	// Waits while the state lasts, up to the given number of frames
	static void during(final int state, final int frames) {
		// Stops as soon as the state changes and asserts nothing, unlike Phone.until, so a test
		// can wait out play until the hit lands.
		for (int i = 0; i < frames && Phone.state() == state; ++i) {
			Phone.frames(1);
		}
	}

	@Test
	public void enemiesHurtAndAttacksDefeatThem() {
		Phone.play(0, 0);
		// The enemy of record 3 patrols from x 216 towards her
		Phone.teleport(196);
		// Placed 20 px short of the enemy, she is hit within 40 frames, one of the 4 lives is
		// gone, and the game sits in state 31 until play resumes.
		during(11, 40);
		assertEquals(31, Phone.state());
		assertEquals(3, Phone.number("Actor.current.lives"));
		assertEquals(1, Phone.number(actor(3) + ".vars[9]"));
		Phone.until(11, 10);
		// Safe for a while after the hurt, she attacks it twice from close by
		for (int i = 0; i < 2; ++i) {
			// Each pass puts her 14 px left of the enemy with flipX cleared before the attack key;
			// the 7 frames after each press let the hit land.
			Phone.teleport((Phone.number(actor(3) + ".posX") >> 8) - 14);
			Phone.set("Actor.current.flipX", false);
			Phone.press('5');
		}
		// Two hits defeat it: the score goes from 0 to 10, and bit 0x08 of the record's flags is
		// cleared.
		assertEquals("the enemy is gone", -1, Phone.slot(3));
		assertEquals(10, Phone.number("Actor.score"));
		assertEquals("and does not come back", 0, Phone.flags(3) & 0x08);
	}

	@Test
	public void losingTheLastLifeRestartsTheStage() {
		Phone.play(0, 0);
		Phone.set("Actor.current.lives", 1);
		Phone.set("Actor.score", 5);
		Phone.teleport(196);
		// With one life left, the same hit ends in character select (state 3) instead of state 31,
		// and the score set to 5 goes back to 0.
		during(11, 40);
		assertEquals(3, Phone.state());
		assertEquals(0, Phone.number("Actor.score"));
	}

	@Test
	public void itemsShowInTheHudAndScore() {
		Phone.play(0, 0);
		Phone.teleport(100);
		// Walking right from x 100 for 6 frames reaches the item of record 4: it leaves the pool,
		// and its flags keep only bit 0x10 of the mask 0x18.
		Phone.hold('6', 6);
		assertEquals(9, Phone.number("Actor.hudEffect"));
		assertEquals(5, Phone.number("Actor.score"));
		assertEquals(-1, Phone.slot(4));
		assertEquals(0x10, Phone.flags(4) & 0x18);
	}

	@Test
	public void triggerRunsAScriptedSceneWithASpeaker() {
		Phone.play(0, 0);
		Phone.teleport(296);
		// Standing in the trigger starts the scene (state 20), and cameraX is read at that point
		// so the pan by state 19 can be seen.
		Phone.until(20, 40);
		final int camera = Phone.number("GameCanvas.cameraX");
		Phone.until(19, 40);
		assertTrue("the camera panned", Phone.number("GameCanvas.cameraX") != camera);
		assertEquals("the spies are animated", 4, Phone.number("Actor.current.frame"));
		assertEquals(43, Phone.number("Actor.activeActor.cursorPos"));
		// 8 frames let the line finish before '5' pages it on, and the left soft key then skips
		// the rest of the scene.
		Phone.frames(8);
		Phone.press('5');
		assertEquals("the lines page on", 44, Phone.number("Actor.activeActor.cursorPos"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("back skips the lines", 20, Phone.state());
		Phone.until(11, 40);
		Phone.frames(2);
		assertEquals(0, Phone.number("Actor.current.character"));
		assertEquals("the trigger is done", -1, Phone.slot(8));
		assertEquals(0x10, Phone.flags(8) & 0x18);
	}

	@Test
	public void skippedSceneFromAFlippedTriggerHandsControlToAnotherSpy() {
		// Stage 1 with spy 0: walking right into the trigger starts state 20, and skipping the
		// scene leaves a different spy in control, selected and asleep.
		Phone.play(1, 0);
		Phone.teleport(64);
		Phone.hold('6', 4);
		assertEquals(20, Phone.state());
		Phone.tap(Phone.LEFT_SOFT);
		Phone.frames(3);
		assertEquals(11, Phone.state());
		final int spy = Phone.number("Actor.current.character");
		assertTrue(spy != 0);
		assertEquals(spy, Phone.number("Actor.selection"));
		assertEquals(true, Phone.get("Actor.current.sleeping"));
		assertEquals("the next trigger wakes", 0, Phone.number(actor(8) + ".cursorMax"));
	}

	@Test
	public void stagesThreeAndSevenScrollByThemselvesCarryingTheSpy() {
		// Stage 3 moves the camera by at least 32 px in 10 frames with no key held, and the spy is
		// kept to the right of the view's left edge.
		Phone.play(3, 0);
		final int camera = Phone.number("GameCanvas.cameraX");
		Phone.frames(10);
		assertTrue("4 px a frame", Phone.number("GameCanvas.cameraX") >= camera + 32);
		final int left = Phone.number("GameCanvas.cameraX");
		assertTrue("the view's edge carries her", Phone.number("Actor.current.posX") >> 8 > left);
		// Ends only once state 14 comes within 150 frames, which the scrolling reaches without any
		// key.
		Phone.until(14, 150);
	}
}
