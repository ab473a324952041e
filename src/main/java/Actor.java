/**
 * Every figure: the HUD and menu figures and the actors of a stage, loaded from scene records.
 * Positions are 8.8 fixed point with the anchor at the feet.
 */
public final class Actor {
	// The spy the player controls, and the camera target
	public static Actor current;
	// Whose lines a dialog shows
	public static Actor activeActor;
	// The trigger whose script runs
	public static Actor mainActor;
	public static byte selection;
	public static int score;
	public static int hudEffect;
	public static boolean active;
	public static int counter;
	public static int stateBase;
	public int kind;
	public byte character;
	public Stage stageRef;
	public int frame;
	private int frameTimer;
	public int posX;
	public int posY;
	public int speed;
	private int fallSpeed;
	public boolean flipX;
	public boolean flipY;
	public boolean lastFlipX;
	public boolean visible;
	public boolean sleeping;
	public boolean flagged;
	public boolean clearFlag;
	public int state;
	public int returnState;
	public int lives;
	public int depth;
	public int radius;
	public int mode;
	public int cursorPos;
	public int cursorMax;
	public int flagBits;
	public int partnerCount;
	public short slot;
	public int slotId;
	// vars[0] first line and vars[1] facing of a speaker, vars[7] attack frames, vars[8] frames a
	// hurt spy is safe, vars[9] 1 for the enemy that hurt her
	public final int[] vars = new int[10];
	// left, top, right, bottom from the anchor, in pixels
	public final int[] bounds = new int[4];
	public Actor anim;

	void setType(final int type) {
		this.kind = type;
		this.stageRef = GameCanvas.stageCells[type];
		this.visible = true;
	}

	// The frame timer runs on through a walk cycle unless restarted
	void setFrame(final int frame, final boolean restart) {
		if (restart) {
			this.frameTimer = 0;
		}
		this.frame = frame;
	}

	void advance() {
		++this.frameTimer;
	}

	/**
	 * A spy draws in her character's palette, and character 1 with the hair cell over her.
	 */
	void draw(final int x, final int y) {
		this.advance();
		if (!this.visible) {
			return;
		}
		if (this.kind == 0 && this.stageRef.palette != null) {
			this.stageRef.palette.setPalette(this.character);
		}
		this.stageRef.draw(this.frame, (this.posX >> 8) - x, (this.posY >> 8) - y, this.flipX, this.flipY);
		if (this.kind == 0 && this.character == 1) {
			GameCanvas.stageCells[1].draw(this.frame, (this.posX >> 8) - x, (this.posY >> 8) - y, this.flipX, this.flipY);
		}
	}

	void load(final byte[] data, final int off) {
		this.setType(data[off + 2]);
		this.character = data[off + 3];
		this.posX = GameCanvas.readBigEndian(data, off + 5, 2) << 8;
		this.posY = GameCanvas.readBigEndian(data, off + 7, 2) << 8;
		this.flipX = data[off + 9] != 0;
		this.cursorPos = data[off + 18] & 0xFF;
		this.cursorMax = data[off + 19] & 0xFF;
	}

	/**
	 * Defeated enemies, taken items and finished scripts are marked done and do not spawn again.
	 * A spy who stood by is kept where she was, to spawn there once it is seen.
	 */
	void save(final byte[] data, final int off) {
		if (this.clearFlag) {
			data[off + 4] = (byte)((data[off + 4] & ~0x08) | 0x10);
		} else if (this.kind == 0) {
			final int x = this.posX >> 8;
			final int y = this.posY >> 8;
			data[off + 4] &= ~0x04;
			data[off + 5] = (byte)(x >> 8);
			data[off + 6] = (byte)x;
			data[off + 7] = (byte)(y >> 8);
			data[off + 8] = (byte)y;
			GameCanvas.objectFlags[this.slotId * 4] = (short)(x - 16);
			GameCanvas.objectFlags[this.slotId * 4 + 1] = (short)(y - 16);
			GameCanvas.objectFlags[this.slotId * 4 + 2] = (short)(x + 16);
			GameCanvas.objectFlags[this.slotId * 4 + 3] = (short)y;
		}
		// Whether a trigger is armed
		data[off + 19] = (byte)this.cursorMax;
	}

	void init() {
		// The bounds are those of the first frame
		this.bounds[0] = this.stageRef.frameTable[0];
		this.bounds[1] = this.stageRef.frameTable[1];
		this.bounds[2] = this.stageRef.frameTable[0] + this.stageRef.frameTable[2];
		this.bounds[3] = this.stageRef.frameTable[1] + this.stageRef.frameTable[3];
		this.radius = 24;
		this.depth = this.kind;
		switch (this.kind) {
			case 0: {
				if (this.character == Actor.selection && Actor.current == null) {
					Actor.current = this;
					GameCanvas.cameraTarget = this;
					this.lives = 4;
					this.reset();
				}
				break;
			}
			case 4:
			case 5:
			case 6: {
				this.flagBits = 2;
				this.lives = 2;
				this.speed = this.flipX ? -256 : 256;
				break;
			}
			case 22: {
				this.vars[0] = this.cursorPos;
				this.vars[1] = this.flipX ? 1 : 0;
				this.setFrame(40, true);
				break;
			}
		}
	}

	/**
	 * Makes this spy the one the player controls: she is never dropped off screen, the camera
	 * follows her and, on the stages that scroll by themselves, scrolls.
	 */
	void reset() {
		this.sleeping = true;
		this.depth = 60;
		this.speed = 0;
		this.fallSpeed = 0;
		GameCanvas.cameraRange = 8;
		GameCanvas.playerActor.flagged = true;
		GameCanvas.cameraSmooth = GameCanvas.stage == 3 || GameCanvas.stage == 7;
	}

	void finish() {
		GameCanvas.changeState(14);
	}

	/**
	 * Off, the actor leaves play and its record is saved. On, a spy stands by, a speaker returns
	 * to its place and a trigger is armed.
	 */
	void setActive(final boolean on) {
		if (!on) {
			GameCanvas.removeActor(this, true);
		} else if (this.kind == 0) {
			this.sleeping = false;
			this.state = 0;
			this.speed = 0;
		} else if (this.kind == 22) {
			this.cursorPos = this.vars[0];
			this.flipX = this.vars[1] != 0;
		} else if (this.kind == 29) {
			this.cursorMax = 0;
		}
	}

	// A script's hit: the enemy leaves play on its own next update once it has none left
	void hit() {
		--this.lives;
	}

	void update() {
		switch (this.kind) {
			case 0: {
				this.updateSpy();
				break;
			}
			case 4:
			case 5:
			case 6: {
				this.updateEnemy();
				break;
			}
			case 22: {
				// The dialog opens from the start each time
				Actor.activeActor = this;
				if (GameCanvas.state != 19) {
					this.mode = 0;
					GameCanvas.blinkCounter = 0;
				}
				break;
			}
			case 29: {
				if (this.clearFlag) {
					this.setActive(false);
				} else if (this.cursorMax == 0 && this.touches(Actor.current)) {
					GameCanvas.scriptActor = this;
					Actor.mainActor = this;
					Actor.current.returnState = Actor.current.state;
					// Kept in play until its script is done
					this.sleeping = true;
					GameCanvas.changeState(20);
				}
				break;
			}
			default: {
				// Items
				if (this.touches(Actor.current)) {
					Actor.hudEffect = this.kind;
					Actor.score += 5;
					GameCanvas.fullRedraw = true;
					this.clearFlag = true;
					this.setActive(false);
				}
				break;
			}
		}
	}

	private void updateSpy() {
		final boolean standing = this.fall();
		// While a script runs it animates the spies
		if (GameCanvas.state != 11) {
			return;
		}
		if (this != Actor.current) {
			this.setFrame(0, false);
			return;
		}
		if (this.vars[8] > 0) {
			--this.vars[8];
		}
		this.speed = 0;
		if (this.state == 4 && ++this.vars[7] > 4) {
			this.state = 0;
		}
		// She stands still while the bars close at the end of the stage
		if (this.state != 4 && !GameCanvas.fadeDone) {
			if (GameCanvas.isHeld(4)) {
				this.speed = -768;
				this.flipX = true;
			} else if (GameCanvas.isHeld(8)) {
				this.speed = 768;
				this.flipX = false;
			}
			if (standing && GameCanvas.isPressed(1)) {
				this.fallSpeed = -1280;
			}
			if (GameCanvas.isPressed(1048576)) {
				this.attack();
			}
		}
		if (this.speed != 0) {
			this.move();
			this.lastFlipX = this.flipX;
		}
		// The view's edges carry her along while it scrolls by itself
		if (GameCanvas.cameraSmooth) {
			this.posX = Math.max(GameCanvas.cameraX + 8 << 8, Math.min(GameCanvas.cameraX + 122 << 8, this.posX));
		}
		if (this.state != 4) {
			this.state = standing ? 0 : 1;
			this.setFrame(standing ? (this.speed == 0 ? 0 : 1 + (this.frameTimer >> 1) % 2) : 3, false);
		}
		if (!GameCanvas.fadeDone && GameCanvas.tileCodeAt(this.posX, this.posY - 2048) == 2) {
			// The bars close from nothing
			GameCanvas.fadeDone = true;
			GameCanvas.frameCounter = 0;
		}
	}

	// Enemies within reach in front of her are hit
	private void attack() {
		this.state = 4;
		this.vars[7] = 0;
		this.setFrame(4, true);
		for (int i = 0; i < GameCanvas.actorCount; ++i) {
			final Actor actor = GameCanvas.actorPool[i];
			final int dx = (actor.posX - this.posX >> 8) * (this.flipX ? -1 : 1);
			if ((actor.flagBits & 0x2) != 0 && dx >= 0 && dx <= 28 && Math.abs(actor.posY - this.posY >> 8) < 24) {
				actor.hit();
			}
		}
	}

	/**
	 * Patrols, turning at walls and ledges. Touching the current spy costs her a life; the last
	 * one restarts the stage as the pause menu's restart does.
	 */
	private void updateEnemy() {
		this.vars[9] = 0;
		if (this.lives <= 0) {
			Actor.score += 10;
			GameCanvas.fullRedraw = true;
			this.clearFlag = true;
			this.setActive(false);
			return;
		}
		if (this.fall() && (!this.move() || !this.solid(this.posX + this.speed + ((this.speed > 0 ? this.bounds[2] : this.bounds[0]) << 8), this.posY))) {
			this.speed = -this.speed;
			this.flipX = this.speed < 0;
		}
		this.setFrame((this.frameTimer >> 2) % 2, false);
		final Actor spy = Actor.current;
		if (spy.vars[8] == 0 && this.touches(spy)) {
			--spy.lives;
			spy.vars[8] = 24;
			GameCanvas.flashFlag = true;
			GameCanvas.fullRedraw = true;
			this.vars[9] = 1;
			if (spy.lives <= 0) {
				Actor.score = 0;
				GameCanvas.changeState(3);
			} else {
				GameCanvas.changeState(31);
			}
		}
	}

	// Overlap of the bounds, only while the player has control
	private boolean touches(final Actor actor) {
		final int x = this.posX >> 8;
		final int y = this.posY >> 8;
		final int otherX = actor.posX >> 8;
		final int otherY = actor.posY >> 8;
		return GameCanvas.state == 11 && x + this.bounds[0] < otherX + actor.bounds[2] && otherX + actor.bounds[0] < x + this.bounds[2] && y + this.bounds[1] < otherY + actor.bounds[3] && otherY + actor.bounds[1] < y + this.bounds[3];
	}

	private boolean solid(final int x, final int y) {
		return GameCanvas.tileCodeAt(x, y) == 1;
	}

	// Moves by speed unless collision code 1 stands in front, at every 8 px of her height
	private boolean move() {
		final int x = this.posX + this.speed + ((this.speed > 0 ? this.bounds[2] - 1 : this.bounds[0]) << 8);
		for (int dy = 256; dy < -this.bounds[1] << 8; dy += 1792) {
			if (this.solid(x, this.posY - dy)) {
				return false;
			}
		}
		this.posX += this.speed;
		return true;
	}

	/**
	 * Gravity against collision code 1: lands on the top row of a solid tile, which is where the
	 * anchor then stands, or bumps the head. True while standing.
	 */
	private boolean fall() {
		this.fallSpeed = Math.min(this.fallSpeed + 128, 1536);
		final int y = this.posY + this.fallSpeed;
		final int edge = this.fallSpeed > 0 ? y : y + (this.bounds[1] << 8);
		if (this.solid(this.posX + (this.bounds[0] + 1 << 8), edge) || this.solid(this.posX + (this.bounds[2] - 2 << 8), edge)) {
			if (this.fallSpeed > 0) {
				this.posY = (y >> 11) << 11;
				this.fallSpeed = 0;
				return true;
			}
			this.fallSpeed = 0;
			return false;
		}
		this.posY = y;
		return false;
	}

	void clear() {
		if (Actor.activeActor == this) {
			Actor.activeActor = null;
		}
		this.kind = 0;
		this.character = 0;
		this.stageRef = null;
		this.frame = 0;
		this.frameTimer = 0;
		this.posX = 0;
		this.posY = 0;
		this.speed = 0;
		this.fallSpeed = 0;
		this.flipX = false;
		this.flipY = false;
		this.lastFlipX = false;
		this.visible = false;
		this.sleeping = false;
		this.flagged = false;
		this.clearFlag = false;
		this.state = 0;
		this.returnState = 0;
		this.lives = 0;
		this.depth = 0;
		this.radius = 0;
		this.mode = 0;
		this.cursorPos = 0;
		this.cursorMax = 0;
		this.flagBits = 0;
		this.partnerCount = 0;
		this.slotId = -1;
		this.anim = null;
		for (int i = 0; i < 10; ++i) {
			this.vars[i] = 0;
		}
	}
}
