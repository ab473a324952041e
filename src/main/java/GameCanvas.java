/*
 * Runs a full-screen game on a MIDP Canvas as one state machine driven by the int field state.
 * run() asks for a repaint about every 80 ms, and paint() reads input, runs the current state's
 * logic and drawing, then advances stateTimer. changeState() records previousState, restarts
 * stateTimer and loads what the new state needs. Slow loading is split into numbered steps, one
 * per frame (states 2 and 10), so the loading bar can move between them. A stage's tile layers,
 * scene records and scripts come from packed resources read through openStream and entrySize.
 * Actors live in a compact pool of 60 reached through actorSlots, and the map is drawn into a
 * wrapping tile buffer that drawScene copies to the 130 pixel screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Two tile kits, index 0 drawn first and index 1 over it. loadTileKit picks them by stage
	 * group, and unloadTileLayers drops them so the next stage reloads them.
	 */
	static Image[] tileImages;
	/**
	 * Tiles per row in each kit image, equal to its width / 8. drawTileBlock uses it to turn a
	 * tile number into a source column and row.
	 */
	static byte[] tileColumns;
	/**
	 * Three mapWidth by mapHeight layers in row-major order. Layers 0 and 1 hold drawn tiles,
	 * where 255 is empty and the high bit mirrors. Layer 2 holds the codes read by getTileCode and
	 * fillTileColumn and written by setTileArea.
	 */
	public static byte[][] tileLayers;
	static int mapWidth;
	static int mapHeight;
	public static int stage;
	/**
	 * Scene records of the current stage, changed at run time: spawnActor sets bits in record byte
	 * 4 and removeActor can save an actor back into its record. Stage 7 keeps an unchanged copy in
	 * sceneBackup.
	 */
	static byte[] sceneData;
	static byte[] sceneBackup;
	/**
	 * Start offset of each scene record inside sceneData, indexed by record number, which is also
	 * the actor slot id used for scene actors.
	 */
	static int[] sceneOffsets;
	static boolean redrawNeeded;
	static boolean soundOn;
	static int menuIndex;
	static int lastMenuIndex;
	public static int frameCounter;
	/**
	 * Highest stage the stage list offers. It is saved as one byte in the record store, raised
	 * after each cleared stage, and set to 8 by the key combination on the main menu.
	 */
	public static int maxStage;
	/**
	 * How many keys of comboKeys have been pressed in order so far. Any other new key press sets
	 * it back to 0.
	 */
	public static int comboIndex;
	public static final int[] comboKeys;
	/**
	 * Wrapping tile buffer of 18 by 16 tiles. A view range always spans 15 tile rows and 17 or 18
	 * tile columns, so it fits in the buffer. drawTileBlock writes tiles at positions modulo its
	 * size, and drawScene copies the view out of it.
	 */
	public static Image screenBuffer;
	public static int bufferWidth;
	public static int bufferHeight;
	public static Graphics bufferGraphics;
	static Actor cursorActor;
	static Actor cursorAltActor;
	static Actor menuActor;
	/**
	 * Number of items already resting in the row drawn by drawDialogTwo. It is reset to 0 on entry
	 * to state 16.
	 */
	static int objectCount;
	/**
	 * Actor pool indices. Each drawing pass rebuilds them as 0..actorCount-1 and sorts them by
	 * depth.
	 */
	static byte[] objectOrder;
	/**
	 * Current state that paint dispatches on. Pausing saves it in savedState, and resuming writes
	 * it back directly.
	 */
	static int state;
	static int previousState;
	/**
	 * Frames spent in the current state. changeState sets it to 0, and paint increments it only
	 * when the state did not change that frame. Several states set it to -1 as a one-frame signal,
	 * which the end-of-frame increment turns back into 0.
	 */
	static int stateTimer;
	/**
	 * Holds the stateTimer of a paused state until the pause menu resumes it. State 6 also
	 * subtracts it from its text position, and changeState(6) sets it to 0.
	 */
	static int savedTimer;
	public static Graphics screenGraphics;
	/**
	 * While true, drawText returns without drawing, and state 20 repeats runScript within one
	 * frame until the script clears it.
	 */
	public static boolean scriptRunning;
	static byte chosenCharacter;
	/**
	 * Text id shown by the yes/no screen in state 29. The same id also selects what a yes answer
	 * does.
	 */
	static int dialogId;
	/**
	 * When set, state 11 stops the camera scroll, keeps the player still and plays the closing
	 * bars before Actor.current.finish().
	 */
	static boolean fadeDone;
	public static Image logoImage;
	static final String[] spritePaths;
	static Font[] fonts;
	static Stage[] stageCells;
	/**
	 * End offset of each text in frameData. Text n runs from frameOffsets[n-1], or 0 for n = 0, up
	 * to frameOffsets[n].
	 */
	public static short[] frameOffsets;
	/**
	 * Glyph codes of all texts back to back. In drawText, -1 ends a line and -2 is a point where a
	 * line may wrap.
	 */
	public static byte[] frameData;
	/**
	 * Texts with an id below this are drawn with fonts[7] and measured with stageCells[7]. All
	 * others use fonts[8] through drawOutlined and stageCells[8].
	 */
	public static int fontSplit;
	public static Image miscImage;
	public static Image itemImage;
	public static Image interfaceImage;
	public static Image shadowImage;
	public static Image treeImage;
	public static Image coverImage;
	public static Image sandImage;
	public static Image snowImage;
	public static Image ringImage;
	public static Image helpImage;
	public static Image backActorImage;
	public static Image spaceImage;
	public static Image doorImage;
	public static Image shelfImage;
	static boolean running;
	public static long frameStartTime;
	/**
	 * Handshake between run and paint: run clears it and repaints, then yields until paint sets it
	 * at the end of a frame.
	 */
	static boolean frameDone;
	static boolean musicPending;
	static Image bufferImage;
	static Graphics bufferGfx;
	static final int[] itemRowX;
	/**
	 * Bits of keys held now, kept by the key callbacks. keysPrevHeld is its copy taken at the
	 * start of each frame by updateInput.
	 */
	public static int keysHeld;
	public static int keysPrevHeld;
	public static int keysNewlyPressed;
	/**
	 * Bits of the latest press and release seen since the last frame. When both hold the same bit,
	 * a tap that began and ended between two frames still counts as a new press.
	 */
	public static int keyPressBits;
	public static int keyReleaseBits;
	/**
	 * Bits and age in frames of the last accepted press. updateInput uses them to drop an
	 * identical press that comes again within 6 frames.
	 */
	private static int lastKeys;
	private static int keyHoldFrames;
	/**
	 * End-offset table of the file last opened by openStream. entrySize needs it, so sizes must be
	 * read before closeStream clears it.
	 */
	static byte[] streamBuffer;
	static int entryCount;
	static Image splashScreen;
	static boolean needRedraw;
	static Actor playerActor;
	static Actor partnerActor;
	/**
	 * Makes drawPlayerHud repaint the whole bar, including background, score and lives, instead of
	 * only the portrait. drawPlayerHud clears it each call.
	 */
	static boolean fullRedraw;
	public static boolean flashFlag;
	public static int blinkCounter;
	/**
	 * selectedItem is the position in the current text where the shown page starts. drawText
	 * stores the start of the next page in scrollIndex, or -1 when the text has ended.
	 */
	public static int selectedItem;
	public static int scrollIndex;
	/**
	 * 0 draws a text whole. 256 draws it from selectedItem without dropping the header. 1 and 16
	 * drop a three-glyph header, switch highlight palettes on glyphs 64 and 66, and stop after
	 * three wrapped lines.
	 */
	static int textMode;
	static boolean menuDirty;
	public static Image loadingLeft;
	public static Image loadingRight;
	/**
	 * Top-left corner of the view in map pixels. The view itself is 130 wide and 112 high.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int reserved1;
	public static int reserved2;
	static Actor cameraTarget;
	/**
	 * Largest camera position that keeps the view inside the map, in pixels. resetCamera derives
	 * it from the map size.
	 */
	static int maxCameraX;
	static int maxCameraY;
	static boolean cameraSmooth;
	static boolean cameraLocked;
	static boolean cameraFollow;
	/**
	 * Pixels the camera moves in x each frame while cameraSmooth is set. initScene copies it into
	 * cameraStepBase.
	 */
	public static int cameraStep;
	public static int cameraStepBase;
	/**
	 * Largest distance updateCamera moves the camera in one frame along each axis.
	 */
	static int cameraRange;
	/**
	 * Four shorts per scene record, taken from record bytes 10 to 17: left, top, right and bottom
	 * of the area whose overlap with the view lets isSpawnVisible spawn it.
	 */
	static short[] objectFlags;
	/**
	 * Pool of 60 actors. Only the first actorCount entries are live, and removeActor keeps that
	 * range free of gaps by moving the last live actor into the freed place.
	 */
	static Actor[] actorPool;
	static int spawnCount;
	/**
	 * Slot id to pool index, with -1 for a free slot. Ids 0 to 179 are scene record numbers, and
	 * 180 to 199 are actors created at run time.
	 */
	static short[] actorSlots;
	public static short actorCount;
	/**
	 * Set by removeActor when it moved another actor into the freed pool index, so updateActors
	 * runs that index again.
	 */
	public static boolean actorRemoved;
	/**
	 * Shared result buffer of fillTileColumn. Each call overwrites it, so a caller must read it
	 * before the next call.
	 */
	public static byte[] tileBuffer;
	public static byte[] recordBuffer;
	static Player musicPlayer;
	static int currentMidi;
	static int currentWav;
	static ByteArrayInputStream[] soundStreams;
	/**
	 * State that was running when the game was hidden. 0 means none, and the pause menu then
	 * resumes with changeState(11).
	 */
	static int savedState;
	static int savedPrevState;
	/**
	 * Actor whose cursorPos - 1 selects the script that runScript plays. runScript clears it when
	 * the script ends.
	 */
	public static Actor scriptActor;
	private static short scriptCount;
	private static byte[][] scripts;
	private static byte[] scriptBytes;
	private static int scriptPos;
	/**
	 * Camera move of the current script command: target in map pixels, step per frame and frames
	 * left.
	 */
	static int moveTargetX;
	static int moveTargetY;
	static int moveStepX;
	static int moveStepY;
	static int moveSteps;
	/**
	 * Tile columns and rows already drawn into the wrapping buffer. drawScene compares them with
	 * the new view range to draw only the new edges.
	 */
	private static int viewLeft;
	private static int viewTop;
	private static int viewRight;
	private static int viewBottom;
	static boolean viewDirty;
	
	/**
	 * Creates the pooled actors, the five helper actors used for menus and the HUD, and the
	 * wrapping tile buffer. All of these go into static fields, so a second instance would replace
	 * them.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		GameCanvas.actorSlots = new short[200];
		GameCanvas.actorPool = new Actor[60];
		GameCanvas.objectOrder = new byte[60];
		for (int i = 0; i < 60; ++i) {
			GameCanvas.actorPool[i] = new Actor();
		}
		GameCanvas.playerActor = new Actor();
		GameCanvas.partnerActor = new Actor();
		GameCanvas.cursorActor = new Actor();
		GameCanvas.cursorAltActor = new Actor();
		GameCanvas.menuActor = new Actor();
		GameCanvas.bufferWidth = 144;
		GameCanvas.bufferHeight = 128;
		GameCanvas.screenBuffer = Image.createImage(GameCanvas.bufferWidth, GameCanvas.bufferHeight);
		GameCanvas.bufferGraphics = GameCanvas.screenBuffer.getGraphics();
	}
	
	/**
	 * Shows text dialog as a yes/no screen. changeState records the caller in previousState, which
	 * lets a no answer return there.
	 */
	private static void openDialog(final int dialog) {
		GameCanvas.dialogId = dialog;
		changeState(29);
		GameCanvas.needRedraw = true;
	}
	
	/**
	 * Frees what belongs to the current stage so the next one can load. This covers scene tables,
	 * the running script, fonts 3 to 6, stage images, every stage cell's pixels and palette, cells
	 * outside the shared set, and the tile layers. Fonts 0 to 2 keep their objects and are only
	 * unloaded. Fonts 7 and 8, used for all text, are outside the loop and stay.
	 */
	private static void unloadStage() {
		GameCanvas.objectFlags = null;
		GameCanvas.sceneOffsets = null;
		GameCanvas.cameraTarget = null;
		GameCanvas.scriptRunning = false;
		Actor.hudEffect = 0;
		Actor.current = null;
		GameCanvas.scriptActor = null;
		GameCanvas.scriptBytes = null;
		for (int i = 0; i < 7; ++i) {
			if (GameCanvas.fonts[i] != null) {
				if (i > 2) {
					GameCanvas.fonts[i].release();
					GameCanvas.fonts[i] = null;
				} else {
					GameCanvas.fonts[i].unload();
				}
			}
		}
		GameCanvas.sandImage = null;
		GameCanvas.shelfImage = null;
		GameCanvas.miscImage = null;
		GameCanvas.snowImage = null;
		GameCanvas.backActorImage = null;
		GameCanvas.spaceImage = null;
		GameCanvas.doorImage = null;
		GameCanvas.treeImage = null;
		GameCanvas.sceneData = null;
		GameCanvas.sceneBackup = null;
		System.gc();
		// Shared cells keep their object but lose pixels and palette here. Callers therefore call
		// init() on them before drawing, as changeState does with stageCells[22].
		for (int j = 0; j < GameCanvas.stageCells.length; ++j) {
			if (GameCanvas.stageCells[j] != null) {
				GameCanvas.stageCells[j].pixels = null;
				GameCanvas.stageCells[j].palette = null;
			}
			// These cells are shared between stages and stay loaded
			if (j != 0 && j != 1 && j != 3 && j != 7 && j != 8 && j != 9 && j != 29 && j != 17 && j != 22 && j != 25 && j != 26 && j != 27 && j != 28) {
				GameCanvas.stageCells[j] = null;
			}
		}
		unloadTileLayers();
		System.gc();
	}
	
	/**
	 * Performs one loading step per frame, chosen by stateTimer 0 to 6, and sets frameCounter to
	 * the percentage the bar then shows. The order matters: loadSceneOffsets parses the sceneData
	 * read one step earlier, and initScene needs the map size from step 1 to set the camera
	 * limits. Step 6 ends by switching to play in state 11.
	 */
	private static void runLoadStep() {
		System.gc();
		// The 130 by 130 work image is made fresh each step and dropped at the end, so it does not
		// stay in memory between steps.
		GameCanvas.bufferImage = Image.createImage(130, 130);
		GameCanvas.bufferGfx = GameCanvas.bufferImage.getGraphics();
		if (GameCanvas.stateTimer == 0) {
			GameCanvas.splashScreen = null;
			clearActors();
			unloadStage();
			GameCanvas.frameCounter = 5;
		}
		if (GameCanvas.stateTimer == 1) {
			loadTileLayers();
			GameCanvas.frameCounter = 20;
		}
		if (GameCanvas.stateTimer == 2) {
			loadStageCellsForStage();
			loadStageImages();
			GameCanvas.frameCounter = 50;
		}
		if (GameCanvas.stateTimer == 3) {
			loadTileKit();
			GameCanvas.frameCounter = 60;
		}
		if (GameCanvas.stateTimer == 4) {
			loadSceneData();
			GameCanvas.frameCounter = 75;
		}
		if (GameCanvas.stateTimer == 5) {
			loadSceneOffsets();
			GameCanvas.frameCounter = 85;
		}
		if (GameCanvas.stateTimer == 6) {
			initScene();
			loadScriptData();
			GameCanvas.frameCounter = 100;
			GameCanvas.musicPending = true;
			changeState(11);
		}
		drawGradient();
		drawLoadingBar();
		drawText(83 + GameCanvas.stage, 0, 30, 130, 2);
		// After step 6 the state is already 11, and the last loading frame is not copied to the
		// screen.
		if (GameCanvas.state != 11) {
			GameCanvas.screenGraphics.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		GameCanvas.bufferGfx = null;
		GameCanvas.bufferImage = null;
		System.gc();
	}
	
	/**
	 * Creates fonts[b] from spritePaths[b] only when it is missing, so calls made for every stage
	 * reuse a font already loaded.
	 */
	private static void loadFont(final int b) {
		if (GameCanvas.fonts[b] == null) {
			(GameCanvas.fonts[b] = new Font()).load(GameCanvas.spritePaths[b]);
		}
	}
	
	/**
	 * Reads entry stage of /p: one skipped byte, then for each of three layers a width, a height,
	 * two skipped bytes and width * height tile bytes. mapWidth and mapHeight keep the values of
	 * the last layer, and tileIndex applies them to all three. An exception leaves the layers
	 * partly filled and is ignored.
	 */
	private static void loadTileLayers() {
		try {
			final DataInputStream stream = openStream("/p", GameCanvas.stage);
			stream.readByte();
			GameCanvas.tileLayers = new byte[3][];
			for (int i = 0; i < 3; ++i) {
				GameCanvas.mapWidth = stream.readUnsignedShort();
				GameCanvas.mapHeight = stream.readUnsignedShort();
				stream.readByte();
				stream.readByte();
				GameCanvas.tileLayers[i] = new byte[GameCanvas.mapWidth * GameCanvas.mapHeight];
				stream.readFully(GameCanvas.tileLayers[i], 0, GameCanvas.mapWidth * GameCanvas.mapHeight);
			}
			closeStream(stream);
		} catch (Exception ex) {}
	}

	/**
	 * Reads the cell table in /a: a count, then for each cell a length and its data. Only the
	 * shared cells are built here, the same index set that unloadStage keeps. Every other cell is
	 * skipped by its length.
	 */
	private static void loadStageCells() {
		try {
			final DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
			GameCanvas.stageCells = new Stage[stream.readUnsignedShort()];
			for (int i = 0; i < GameCanvas.stageCells.length; ++i) {
				final int length = stream.readUnsignedShort();
				if (i == 0 || i == 1 || i == 3 || i == 7 || i == 8 || i == 9 || i == 29 || i == 17 || i == 22 || i == 25 || i == 26 || i == 27 || i == 28) {
					(GameCanvas.stageCells[i] = new Stage()).load(stream);
				} else {
					stream.skip(length);
				}
			}
			stream.close();
		} catch (Exception ex) {}
	}

	/**
	 * Second pass over /a that builds the cells of the current stage group: stages 0 to 2, 3 to 5,
	 * and 6 and up each have their own index set. A cell already present is skipped, so shared
	 * cells are not read twice. The array must already exist, as sized by loadStageCells in state
	 * 1.
	 */
	private static void loadStageCellsForStage() {
		try {
			final DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
			final int count = stream.readUnsignedShort();
			for (int i = 0; i < count; ++i) {
				final int length = stream.readUnsignedShort();
				if (GameCanvas.stage < 3) {
					if (GameCanvas.stageCells[i] == null && (i == 6 || i == 20 || i == 13 || i == 23 || i == 12 || i == 2 || i == 21 || i == 10 || i == 11 || i == 18 || i == 24)) {
						(GameCanvas.stageCells[i] = new Stage()).load(stream);
					} else {
						stream.skip(length);
					}
				} else if (GameCanvas.stage < 6) {
					if (GameCanvas.stageCells[i] == null && (i == 4 || i == 14)) {
						(GameCanvas.stageCells[i] = new Stage()).load(stream);
					} else {
						stream.skip(length);
					}
				} else if (GameCanvas.stageCells[i] == null && (i == 15 || i == 5 || i == 19 || i == 16)) {
					(GameCanvas.stageCells[i] = new Stage()).load(stream);
				} else {
					stream.skip(length);
				}
			}
			stream.close();
		} catch (Exception ex) {}
	}

	/**
	 * Reads /s: two skipped bytes, fontSplit, a count n, n end offsets, then frameData of
	 * frameOffsets[n-1] bytes. In the first text it then writes the MIDlet-Version property over
	 * the bytes just before the first -3, one glyph per character, from right to left. For
	 * example, version "1.0" with the marker at 20 fills bytes 17, 18 and 19 with 1, 49 and 0.
	 */
	private static void loadTexts() {
		try {
			final DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
			stream.skip(2L);
			GameCanvas.fontSplit = stream.readByte();
			final int n = stream.readByte() & 0xFF;
			GameCanvas.frameOffsets = new short[n];
			for (int i = 0; i < n; ++i) {
				GameCanvas.frameOffsets[i] = stream.readShort();
			}
			GameCanvas.frameData = new byte[GameCanvas.frameOffsets[n - 1]];
			stream.readFully(GameCanvas.frameData);
			stream.close();
			final short n2 = GameCanvas.frameOffsets[0];
			for (int j = 0; j < n2; ++j) {
				// Marker -3 ends a placeholder that is filled with the MIDlet version digits
				if (GameCanvas.frameData[j] == -3) {
					final String version = TS.midlet.getAppProperty("MIDlet-Version");
					for (int k = version.length() - 1; k >= 0; --k) {
						if (version.charAt(k) == '.') {
							GameCanvas.frameData[j - (version.length() - k)] = 49;
						} else {
							GameCanvas.frameData[j - (version.length() - k)] = (byte)(version.charAt(k) - '0');
						}
					}
					break;
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * Walks the records of sceneData. They start with a 2-byte count, and each record begins with
	 * a 2-byte length that does not count itself. For each record it keeps the start and copies
	 * the four shorts at bytes 10 to 17 into objectFlags. For example, count 2 with a first length
	 * of 20 gives record offsets 2 and 24.
	 */
	private static void loadSceneOffsets() {
		GameCanvas.spawnCount = readBigEndian(GameCanvas.sceneData, 0, 2);
		GameCanvas.sceneOffsets = new int[GameCanvas.spawnCount];
		int n = 2;
		GameCanvas.objectFlags = new short[GameCanvas.spawnCount * 4];
		for (int i = 0; i < GameCanvas.spawnCount; ++i) {
			GameCanvas.sceneOffsets[i] = n;
			GameCanvas.objectFlags[i * 4] = (short)readBigEndian(GameCanvas.sceneData, n + 10, 2);
			GameCanvas.objectFlags[i * 4 + 1] = (short)readBigEndian(GameCanvas.sceneData, n + 12, 2);
			GameCanvas.objectFlags[i * 4 + 2] = (short)readBigEndian(GameCanvas.sceneData, n + 14, 2);
			GameCanvas.objectFlags[i * 4 + 3] = (short)readBigEndian(GameCanvas.sceneData, n + 16, 2);
			n += 2 + readBigEndian(GameCanvas.sceneData, n, 2);
		}
	}

	/**
	 * Prepares the loaded stage for play. It initialises font 0 with the chosen character and the
	 * other loaded fonts from 1 to 6 (stage 7 gives font 6 other arguments), then every loaded
	 * cell and the camera. It resets the camera mode flags, sets cameraStep on stages 3 and 7, and
	 * copies it into cameraStepBase. It also sets viewDirty so the first drawScene fills the whole
	 * tile buffer.
	 */
	private static void initScene() {
		try {
			GameCanvas.fonts[0].init(Actor.selection, 11);
			for (int i = 1; i < 9; ++i) {
				if (i != 7 && i != 8 && GameCanvas.fonts[i] != null) {
					if (GameCanvas.stage == 7 && i == 6) {
						GameCanvas.fonts[i].init(0, 0);
					} else {
						GameCanvas.fonts[i].init(0, 11);
					}
				}
			}
			for (int j = 0; j < GameCanvas.stageCells.length; ++j) {
				if (GameCanvas.stageCells[j] != null) {
					GameCanvas.stageCells[j].init();
				}
			}
			resetCamera();
			GameCanvas.fullRedraw = true;
			GameCanvas.cameraSmooth = false;
			GameCanvas.cameraLocked = false;
			GameCanvas.cameraFollow = false;
			if (GameCanvas.stage == 3) {
				GameCanvas.cameraStep = 4;
			}
			if (GameCanvas.stage == 7) {
				GameCanvas.cameraStep = 4;
			}
			GameCanvas.cameraStepBase = GameCanvas.cameraStep;
			GameCanvas.viewDirty = true;
			Actor.active = true;
			Actor.counter = 0;
			GameCanvas.fadeDone = false;
		} catch (Exception ex) {}
	}

	/**
	 * Loads fonts 0 to 2 and the images used on every stage, once during start-up loading. All
	 * share one try, so a failing image leaves the ones after it unloaded.
	 */
	private static void loadImages() {
		try {
			for (byte b = 0; b < 3; ++b) {
				loadFont(b);
			}
			GameCanvas.itemImage = Image.createImage("/item.png");
			GameCanvas.interfaceImage = Image.createImage("/interface.png");
			GameCanvas.shadowImage = Image.createImage("/shadow.png");
			GameCanvas.coverImage = Image.createImage("/cover.png");
			GameCanvas.ringImage = Image.createImage("/ring.png");
			GameCanvas.helpImage = Image.createImage("/help.png");
		} catch (Exception ex) {}
	}

	/**
	 * Loads the fonts and images of the stage group. unloadStage sets these image fields back to
	 * null before the next stage.
	 */
	private static void loadStageImages() {
		try {
			if (GameCanvas.stage < 3) {
				loadFont(4);
				loadFont(3);
				if (GameCanvas.stage == 2) {
					GameCanvas.sandImage = Image.createImage("/sand.png");
				}
				if (GameCanvas.stage == 0) {
					GameCanvas.shelfImage = Image.createImage("/shelf.png");
				}
				GameCanvas.miscImage = Image.createImage("/misc.png");
				GameCanvas.backActorImage = Image.createImage("/backactor.png");
				GameCanvas.treeImage = Image.createImage("/tree.png");
			} else if (GameCanvas.stage < 6) {
				loadFont(5);
				GameCanvas.snowImage = Image.createImage("/snow.png");
			} else if (GameCanvas.stage == 6) {
				loadFont(6);
				GameCanvas.spaceImage = Image.createImage("/space.png");
				GameCanvas.doorImage = Image.createImage("/door.png");
			} else {
				loadFont(6);
				GameCanvas.doorImage = Image.createImage("/door.png");
			}
		} catch (Exception ex) {}
	}

	/**
	 * Runs only when layers exist. It also drops both tile kits, so loadTileKit reads the kits
	 * again for the new stage.
	 */
	private static void unloadTileLayers() {
		if (GameCanvas.tileLayers != null) {
			for (int i = 0; i < 3; ++i) {
				GameCanvas.tileLayers[i] = null;
			}
			GameCanvas.tileLayers = null;
			for (int j = 0; j < 2; ++j) {
				GameCanvas.tileImages[j] = null;
			}
			GameCanvas.tileImages = null;
		}
	}

	/**
	 * Loads the back and front kit of stage group stage / 3: stages 0 to 2 use kit 1, 3 to 5 kit
	 * 2, and 6 and 7 kit 3. Tiles are 8 pixels, so a 128-pixel wide kit gives 16 columns, and tile
	 * 35 then sits at column 3, row 2.
	 */
	private static void loadTileKit() {
		try {
			if (GameCanvas.tileImages == null) {
				GameCanvas.tileImages = new Image[2];
			}
			if (GameCanvas.tileImages[0] == null) {
				if (GameCanvas.stage / 3 < 1) {
					GameCanvas.tileImages[0] = Image.createImage("/tilekit1_b.png");
					GameCanvas.tileImages[1] = Image.createImage("/tilekit1_f.png");
				} else if (GameCanvas.stage / 3 < 2) {
					GameCanvas.tileImages[0] = Image.createImage("/tilekit2_b.png");
					GameCanvas.tileImages[1] = Image.createImage("/tilekit2_f.png");
				} else {
					GameCanvas.tileImages[0] = Image.createImage("/tilekit3_b.png");
					GameCanvas.tileImages[1] = Image.createImage("/tilekit3_f.png");
				}
			}
			GameCanvas.tileColumns[0] = (byte)(GameCanvas.tileImages[0].getWidth() / 8);
			GameCanvas.tileColumns[1] = (byte)(GameCanvas.tileImages[1].getWidth() / 8);
		} catch (Exception ex) {}
	}

	/**
	 * Copies entry stage of /c into sceneData, sized by entrySize. entrySize reads the table that
	 * openStream left in streamBuffer, so it must run before closeStream.
	 */
	private static void loadSceneData() {
		try {
			final DataInputStream stream = openStream("/c", GameCanvas.stage);
			final int entrySize = entrySize(GameCanvas.stage);
			GameCanvas.sceneData = new byte[entrySize];
			stream.readFully(GameCanvas.sceneData, 0, entrySize);
			closeStream(stream);
			if (GameCanvas.stage == 7) {
				GameCanvas.sceneBackup = new byte[entrySize];
				System.arraycopy(GameCanvas.sceneData, 0, GameCanvas.sceneBackup, 0, entrySize);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Frame loop: it asks for a repaint, yields until paint sets frameDone, then waits until 80 ms
	 * have passed since the frame began. The second clock test ends the wait if the clock goes
	 * back. When running becomes false through the quit dialog, the MIDlet is destroyed.
	 */
	@Override
	public final void run() {
		while (GameCanvas.running) {
			GameCanvas.frameStartTime = System.currentTimeMillis();
			GameCanvas.frameDone = false;
			this.repaint();
			while (!GameCanvas.frameDone) {
				Thread.yield();
			}
			do {
				Thread.yield();
			}
			while (System.currentTimeMillis() < GameCanvas.frameStartTime + 80L && System.currentTimeMillis() >= GameCanvas.frameStartTime);
		}
		TS.midlet.destroyApp(true);
	}

	/**
	 * One frame: latch input, run the current state's logic and drawing, then, if the state did
	 * not change, advance stateTimer and draw that state's bottom bar. Setting frameDone last
	 * releases run(). The first Graphics received is kept in screenGraphics, and all drawing
	 * helpers use it.
	 */
	public final void paint(final Graphics screenGraphics) {
		if (GameCanvas.screenGraphics == null) {
			GameCanvas.screenGraphics = screenGraphics;
		}
		updateInput();
		// Snapshot of the state at the start of the frame. A state entered during this frame
		// therefore starts at stateTimer 0 and gets no bottom bar on its first frame.
		final int state = GameCanvas.state;
		switch (GameCanvas.state) {
			case 0: {
				// Returns before the end of paint, so the common stateTimer increment does not run
				// in this state. showLogo advances stateTimer itself.
				if (showLogo(GameCanvas.stateTimer)) {
					changeState(1);
				}
				GameCanvas.frameDone = true;
				return;
			}
			case 1: {
				// Text 1 is drawn over the gradient for five frames. Then the yes/no dialog 25
				// asks the question whose answer sets soundOn and starts loading in state 2.
				GameCanvas.bufferImage = Image.createImage(130, 130);
				GameCanvas.bufferGfx = GameCanvas.bufferImage.getGraphics();
				drawGradient();
				drawMenu(1, 0, 10, 25, 110, 3, 4, 2);
				GameCanvas.screenGraphics.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (GameCanvas.stateTimer >= 5) {
					GameCanvas.bufferGfx = null;
					GameCanvas.bufferImage = null;
					openDialog(25);
					break;
				}
				break;
			}
			case 2: {
				// Start-up loading, one step per frame as in runLoadStep, with frameCounter as the
				// bar percentage. Step 5 initialises the shared cells used by the menus and opens
				// the main menu.
				drawGradient();
				System.gc();
				if (GameCanvas.stateTimer == 0) {
					GameCanvas.frameCounter = 0;
				}
				if (GameCanvas.stateTimer == 1) {
					GameCanvas.frameCounter = 15;
				}
				if (GameCanvas.stateTimer == 2) {
					loadSoundData();
					loadSaveData();
					GameCanvas.frameCounter = 25;
				}
				if (GameCanvas.stateTimer == 3) {
					loadImages();
					GameCanvas.frameCounter = 80;
				}
				if (GameCanvas.stateTimer == 4) {
					GameCanvas.playerActor.setType(22);
					GameCanvas.partnerActor.setType(17);
					GameCanvas.cursorActor.setType(3);
					GameCanvas.cursorAltActor.setType(25);
					GameCanvas.menuActor.setType(0);
					GameCanvas.frameCounter = 100;
				}
				if (GameCanvas.stateTimer == 5) {
					GameCanvas.stageCells[22].init();
					GameCanvas.stageCells[17].init();
					GameCanvas.stageCells[3].init();
					changeState(5);
				}
				drawLoadingBar();
				break;
			}
			case 3: {
				// Character choice among three. Mask 1179648 is 1048576 plus 131072, the bits
				// keyToBit gives to KEY_NUM5 and KEY_POUND among other codes. It stores the choice
				// and starts stage loading.
				if (isPressed(4)) {
					Actor.selection--;
					GameCanvas.redrawNeeded = true;
				} else if (isPressed(8)) {
					Actor.selection++;
					GameCanvas.redrawNeeded = true;
				} else if (isPressed(1179648)) {
					GameCanvas.chosenCharacter = Actor.selection;
					playSound(6);
					changeState(10);
				} else if (isPressed(65536)) {
					if (GameCanvas.previousState == 17) {
						changeState(GameCanvas.previousState);
						GameCanvas.needRedraw = true;
					} else {
						changeState(5);
					}
				}
				// Adding 3 before the modulo keeps the index in 0 to 2 after a decrement: -1
				// becomes 2, and 2 % 3 stays 2.
				Actor.selection += 3;
				Actor.selection %= 3;
				// The whole screen is drawn only after entering the state or moving the choice.
				// Other frames redraw only the selected portrait frame, and every frame redraws
				// the white frame, which with selection 1 is at x 49.
				if (GameCanvas.redrawNeeded) {
					drawGradient();
					drawMenu(33, 0, 0, 35, 130, 3, 4, 2);
					GameCanvas.playerActor.setFrame(4, true);
					GameCanvas.playerActor.draw(-23, -70);
					GameCanvas.playerActor.setFrame(5, true);
					GameCanvas.playerActor.draw(-53, -70);
					GameCanvas.playerActor.setFrame(6, true);
					GameCanvas.playerActor.draw(-83, -70);
					drawMenu(30, 0, 20, 74, 30, 3, 4, 2);
					drawMenu(31, 1, 50, 74, 30, 3, 4, 2);
					drawMenu(32, 0, 80, 74, 30, 3, 4, 2);
					GameCanvas.redrawNeeded = false;
				}
				else {
					GameCanvas.playerActor.setFrame(7 + Actor.selection, false);
					GameCanvas.playerActor.draw(-23 - Actor.selection * 30, -70);
				}
				GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
				GameCanvas.screenGraphics.setColor(16777215);
				GameCanvas.screenGraphics.drawRect(23 + Actor.selection * 30 - 4, 45, 30, 25);
				break;
			}
			case 5: {
				drawMenuList(36, 6, 95, 80);
				// Entering the key combination unlocks every stage
				if (isPressed(GameCanvas.comboKeys[GameCanvas.comboIndex])) {
					if (++GameCanvas.comboIndex >= 4) {
						GameCanvas.comboIndex = 0;
						GameCanvas.maxStage = 8;
					}
				} else if (anyKeyPressed()) {
					GameCanvas.comboIndex = 0;
				}
				if (isPressed(1179648)) {
					stopMusic(false);
					// Entry 0 starts from stage 0, asking first through dialog 26 when progress is
					// saved. Entry 1 opens the stage list, 2 toggles sound, 3 and 4 show text
					// screens, and 5 opens the quit dialog.
					switch (GameCanvas.menuIndex) {
						case 0: {
							if (GameCanvas.maxStage > 0) {
								openDialog(26);
								break;
							}
							changeState(18);
							break;
						}
						case 1: {
							changeState(17);
							GameCanvas.needRedraw = true;
							break;
						}
						case 2: {
							GameCanvas.soundOn = !GameCanvas.soundOn;
							GameCanvas.needRedraw = true;
							if (!GameCanvas.soundOn) {
								stopMusic(false);
								break;
							}
							break;
						}
						case 3: {
							changeState(15);
							GameCanvas.needRedraw = true;
							break;
						}
						case 4: {
							changeState(6);
							GameCanvas.needRedraw = true;
							GameCanvas.frameCounter = 0;
							break;
						}
						case 5: {
							openDialog(27);
							break;
						}
					}
					// The cursor goes back to the first entry except after the sound toggle, where
					// it stays on the toggle.
					if (GameCanvas.menuIndex != 2) {
						playSound(6);
						GameCanvas.menuIndex = 0;
					} else {
						playSound(5);
					}
				} else {
					moveMenuSelection(6);
					// The position is kept so that changeState(5) can put the cursor back when the
					// menu is entered again.
					GameCanvas.lastMenuIndex = GameCanvas.menuIndex;
				}
				break;
			}
			case 6: {
				// Text 0 is shown one page at a time in a 24-frame cycle. Palette 1 is used on
				// frames 1 and 20 to 21, and palette 0 on frames 2 to 19. Here drawText stops at
				// glyph 39 and stores the position after it in scrollIndex as the next page start.
				if (GameCanvas.needRedraw) {
					if (GameCanvas.frameCounter == 0 && GameCanvas.savedTimer == 0) {
						playSound(5);
					}
					GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
					GameCanvas.screenGraphics.setColor(0);
					GameCanvas.screenGraphics.fillRect(0, 0, 130, 130);
				}
				++GameCanvas.frameCounter;
				// After 24 frames the next page starts where the last one stopped. When drawText
				// reached the end of the text it left -1, and the screen returns to the main menu.
				if (GameCanvas.frameCounter >= 24) {
					GameCanvas.selectedItem = GameCanvas.scrollIndex;
					if (GameCanvas.selectedItem == -1) {
						changeState(5);
						GameCanvas.savedTimer = 0;
						GameCanvas.scrollIndex = 0;
						GameCanvas.selectedItem = 0;
					}
					GameCanvas.needRedraw = true;
					GameCanvas.frameCounter = 0;
					break;
				}
				if (GameCanvas.frameCounter <= 1) {
					GameCanvas.needRedraw = true;
					setFontMode(1);
				} else if (GameCanvas.frameCounter <= 19) {
					if (GameCanvas.frameCounter == 2) {
						GameCanvas.needRedraw = true;
					}
					setFontMode(0);
				} else {
					if (GameCanvas.frameCounter > 21) {
						break;
					}
					if (GameCanvas.frameCounter == 20) {
						GameCanvas.needRedraw = true;
					}
					setFontMode(1);
				}
				if (GameCanvas.needRedraw) {
					GameCanvas.screenGraphics.setClip(0, 10, 130, 130);
					GameCanvas.textMode = 256;
					drawText(0, 0, 10 - GameCanvas.savedTimer, 130, 2);
					GameCanvas.textMode = 0;
					GameCanvas.needRedraw = false;
				}
				if (!isPressed(65536)) {
					break;
				}
				changeState(5);
				GameCanvas.scrollIndex = 0;
				GameCanvas.selectedItem = 0;
				GameCanvas.savedTimer = 0;
				break;
			}
			case 10: {
				setFontMode(0);
				// initScene hands Actor.selection to font 0, so it must hold the chosen character
				// while loading.
				Actor.selection = GameCanvas.chosenCharacter;
				runLoadStep();
				break;
			}
			case 11: {
				// The 131072 bit pauses the game, but only after two frames of play so the key
				// that started the stage is not taken as a pause.
				if (GameCanvas.stateTimer > 1 && isPressed(131072)) {
					changeState(12);
					GameCanvas.needRedraw = true;
				}
				updateActors();
				updateCamera();
				drawScene(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
				drawSortedActors();
				drawPlayerHud();
				// The stage group's tune starts on the first frame of play, not during loading.
				if (GameCanvas.musicPending) {
					if (GameCanvas.stage < 3) {
						playSound(8);
					} else if (GameCanvas.stage < 6) {
						playSound(9);
					} else {
						playSound(10);
					}
					GameCanvas.musicPending = false;
				}
				// The rest runs only while the stage is closing. Bars grow from the top and bottom
				// by 4 pixels a frame while 4 * frameCounter is below 18, holding stateTimer at 0.
				// stateTimer also rises at the end of paint, so from then on it gains two per
				// frame. Past 20 the bars keep growing, past 38 text 94 appears, and past 68 the
				// player actor is told to finish.
				if (!GameCanvas.fadeDone) {
					break;
				}
				Actor.current.speed = 0;
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
				GameCanvas.screenGraphics.fillRect(0, 0, 130, 4 * GameCanvas.frameCounter);
				GameCanvas.screenGraphics.fillRect(0, 130 - 4 * GameCanvas.frameCounter, 130, 4 * GameCanvas.frameCounter);
				if (4 * GameCanvas.frameCounter < 18) {
					++GameCanvas.frameCounter;
					GameCanvas.stateTimer = 0;
					break;
				}
				++GameCanvas.stateTimer;
				if (GameCanvas.stateTimer > 20) {
					++GameCanvas.frameCounter;
					if (GameCanvas.stateTimer > 38) {
						drawText(94, 0, 56, 130, 2);
					}
					if (GameCanvas.stateTimer > 68) {
						GameCanvas.fadeDone = false;
						Actor.current.finish();
						break;
					}
					break;
				}
				break;
			}
			case 12: {
				drawMenuList(30, 6, 17, 130);
				// Back puts the cursor on the first entry and fakes a new press of bit 1048576, so
				// the confirm check below resumes the game in the same frame.
				if (isPressed(65536)) {
					GameCanvas.menuIndex = 0;
					GameCanvas.keysNewlyPressed = 1048576;
				}
				if (isPressed(1179648)) {
					if (GameCanvas.menuIndex == 0) {
						// Writing the saved values directly, instead of calling changeState,
						// brings back the paused state with its own timer and previous state.
						if (GameCanvas.savedState != 0) {
							GameCanvas.stateTimer = GameCanvas.savedTimer;
							GameCanvas.previousState = GameCanvas.savedPrevState;
							GameCanvas.state = GameCanvas.savedState;
							GameCanvas.savedState = 0;
						} else {
							changeState(11);
						}
						GameCanvas.fullRedraw = true;
					} else if (GameCanvas.menuIndex == 1) {
						GameCanvas.needRedraw = true;
						GameCanvas.soundOn = !GameCanvas.soundOn;
					} else if (GameCanvas.menuIndex == 2) {
						changeState(15);
						GameCanvas.needRedraw = true;
					} else if (GameCanvas.menuIndex == 3) {
						GameCanvas.previousState = GameCanvas.state;
						openDialog(28);
					} else if (GameCanvas.menuIndex == 4) {
						openDialog(29);
					} else if (GameCanvas.menuIndex == 5) {
						openDialog(27);
					}
					playSound(6);
					if (GameCanvas.menuIndex != 1) {
						GameCanvas.menuIndex = 0;
					}
				} else {
					moveMenuSelection(6);
				}
				break;
			}
			case 14: {
				// Stage clear screen. Texts 92 and 93 slide in from opposite sides by 12 pixels a
				// frame. Offset stateTimer * 12 - 100 is -4 at timer 8 and reaches 0 at timer 9.
				// They then shake by one pixel for seven frames counted by frameCounter.
				drawScene(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
				drawSortedActors();
				drawPlayerHud();
				GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
				GameCanvas.screenGraphics.setColor(15654635);
				GameCanvas.screenGraphics.fillRect(0, 49, 130, 32);
				GameCanvas.screenGraphics.setColor(10510770);
				GameCanvas.screenGraphics.fillRect(0, 51, 130, 28);
				final int n = GameCanvas.stateTimer * 12 - 100;
				int n2 = 0;
				int n3;
				if (n >= 0) {
					n3 = 0;
					n2 = GameCanvas.stateTimer % 2;
					if (GameCanvas.frameCounter++ > 6) {
						n2 = 0;
					}
				} else {
					n3 = n;
				}
				drawText(92, n3 + n2, 54, 130, 2);
				drawText(93, -n3 - n2, 68, 130, 2);
				// After 26 frames the stage is released. Past the last stage the game goes to
				// state 16, otherwise the next stage loads. A new stage above maxStage raises it
				// and saves it.
				if (GameCanvas.stateTimer <= 26) {
					break;
				}
				unloadStage();
				++GameCanvas.stage;
				if (GameCanvas.stage >= 8) {
					changeState(16);
					break;
				}
				if (GameCanvas.maxStage < GameCanvas.stage) {
					GameCanvas.maxStage = GameCanvas.stage;
					writeSaveData();
				}
				changeState(10);
				++GameCanvas.menuIndex;
				break;
			}
			case 15: {
				// Static text 3 is drawn once. Back returns to whichever state opened it, the main
				// menu or the pause menu.
				if (GameCanvas.needRedraw) {
					drawGradient();
					setFontMode(0);
					GameCanvas.screenGraphics.setClip(0, 25, 130, 66);
					drawMenu(3, 0, 0, 25, 130, 3, 4, 2);
					GameCanvas.needRedraw = false;
				}
				if (isPressed(65536)) {
					GameCanvas.needRedraw = true;
					changeState(GameCanvas.previousState);
					break;
				}
				break;
			}
			case 16: {
				// Starts the item animation at 88, 58 in pixels, since positions are kept with 8
				// fraction bits (22528 / 256 = 88).
				if (GameCanvas.stateTimer == 0) {
					GameCanvas.menuActor.posX = 22528;
					GameCanvas.menuActor.posY = 14848;
				}
				drawDialogTwo();
				// Back skips the rest of the dialog: after the stage clear screen (previousState
				// 14) it goes to state 18, otherwise to character choice.
				if (isPressed(65536)) {
					Actor.activeActor = null;
					if (GameCanvas.previousState == 14) {
						changeState(18);
						GameCanvas.menuIndex = 0;
					} else {
						changeState(3);
					}
					break;
				}
				// stateTimer -1 is set by drawDialogTwo when an item lands. For texts 34 to 36
				// that advances the dialog without a key.
				if (GameCanvas.stateTimer == -1 && Actor.activeActor.cursorPos < 37 && Actor.activeActor.cursorPos >= 34) {
					++Actor.activeActor.cursorPos;
					GameCanvas.scrollIndex = GameCanvas.selectedItem = 0;
					GameCanvas.menuDirty = true;
				} else if (anyKeyPressed()) {
					if (GameCanvas.scrollIndex == -1) {
						++Actor.activeActor.cursorPos;
						GameCanvas.scrollIndex = GameCanvas.selectedItem = 0;
					}
					GameCanvas.selectedItem = GameCanvas.scrollIndex;
					GameCanvas.menuDirty = true;
				}
				// The dialog ends once cursorPos goes past cursorMax.
				if (Actor.activeActor.cursorPos <= Actor.activeActor.cursorMax) {
					break;
				}
				Actor.activeActor = null;
				if (GameCanvas.previousState == 14) {
					changeState(18);
					GameCanvas.menuIndex = 0;
					break;
				}
				changeState(3);
				break;
			}
			case 17: {
				// The list offers stages 0 to maxStage, so maxStage 3 gives 4 entries. With all 8
				// open, maxStage is 8 and the extra entry is dropped, leaving 8.
				drawMenuList(30, GameCanvas.maxStage + ((GameCanvas.maxStage < 8) ? 1 : 0), 4, 130);
				if (isPressed(65536)) {
					changeState(5);
					break;
				}
				if (isPressed(1179648)) {
					changeState(3);
					// The list index is used as the stage number directly. Character choice
					// follows, then loading.
					GameCanvas.stage = GameCanvas.menuIndex;
					playSound(6);
					drawGradient();
					break;
				}
				moveMenuSelection(GameCanvas.maxStage + ((GameCanvas.maxStage < 8) ? 1 : 0));
				break;
			}
			case 18: {
				drawDialogOne();
				// For texts 77 to 79 it advances by itself once more than 8 frames have passed,
				// through the same -1 signal used by state 16.
				if (GameCanvas.stateTimer > 8 && Actor.activeActor.cursorPos < 80 && Actor.activeActor.cursorPos > 76) {
					GameCanvas.stateTimer = -1;
				}
				// Back skips the text: from the ending sequence it goes to text screen 6,
				// otherwise to the item dialog in state 16.
				if (isPressed(65536)) {
					Actor.activeActor = null;
					if (GameCanvas.previousState == 16) {
						changeState(6);
						GameCanvas.needRedraw = true;
						GameCanvas.menuIndex = 0;
					} else {
						changeState(16);
					}
					break;
				}
				if (GameCanvas.stateTimer == -1) {
					++Actor.activeActor.cursorPos;
					GameCanvas.scrollIndex = GameCanvas.selectedItem = 0;
					GameCanvas.menuDirty = true;
				} else if (anyKeyPressed()) {
					if (GameCanvas.scrollIndex == -1) {
						++Actor.activeActor.cursorPos;
						GameCanvas.scrollIndex = GameCanvas.selectedItem = 0;
					}
					GameCanvas.selectedItem = GameCanvas.scrollIndex;
					GameCanvas.menuDirty = true;
				}
				if (Actor.activeActor.cursorPos <= Actor.activeActor.cursorMax) {
					break;
				}
				Actor.activeActor = null;
				if (GameCanvas.previousState == 16) {
					changeState(6);
					GameCanvas.needRedraw = true;
					GameCanvas.menuIndex = 0;
					break;
				}
				changeState(16);
				break;
			}
			case 19: {
				// In-game dialog over the frozen scene. Keys count only once drawDialogPanel has
				// set the speaker's mode to 3, five frames after opening.
				setFontMode(3);
				if (isPressed(65536)) {
					// Back or the last page returns to the interrupted state. frameCounter 4 makes
					// the script's black bars 16 pixels high, one step below the 18 at which
					// script commands run again.
					GameCanvas.frameCounter = 4;
					changeState(GameCanvas.previousState);
					Actor.activeActor.setActive(true);
					Actor.activeActor = null;
					GameCanvas.fullRedraw = true;
					break;
				}
				if (Actor.activeActor.mode == 3 && anyKeyPressed()) {
					if (GameCanvas.scrollIndex == -1) {
						++Actor.activeActor.cursorPos;
						GameCanvas.scrollIndex = GameCanvas.selectedItem = 0;
					}
					GameCanvas.menuDirty = true;
					GameCanvas.selectedItem = GameCanvas.scrollIndex;
				}
				if (Actor.activeActor.cursorPos > Actor.activeActor.cursorMax) {
					GameCanvas.frameCounter = 4;
					changeState(GameCanvas.previousState);
					Actor.activeActor.setActive(true);
					Actor.activeActor = null;
					GameCanvas.fullRedraw = true;
					break;
				}
				drawDialogPanel();
				break;
			}
			case 20: {
				// The 65536 bit skips the cutscene: scriptRunning silences drawText and repeats
				// runScript in this frame until the script ends and clears it.
				if (isPressed(65536)) {
					GameCanvas.scriptRunning = true;
				}
				// While skipping, the whole script runs within one frame
				do {
					runScript();
				}
				while (GameCanvas.scriptRunning);
				GameCanvas.fullRedraw = true;
				break;
			}
			case 29: {
				// Yes/no screen. Mask 196608 is 131072 plus 65536, so either answer key closes it,
				// and the 131072 bit means yes.
				if (GameCanvas.needRedraw) {
					drawGradient();
					setFontMode(0);
					drawMenu(GameCanvas.dialogId, 0, 0, 43, 130, 3, 4, 2);
					GameCanvas.needRedraw = false;
				}
				if (!isPressed(196608)) {
					break;
				}
				final boolean pressed = isPressed(131072);
				// The first question at start-up sets sound on or off by the answer, then starts
				// loading.
				if (GameCanvas.dialogId == 25) {
					drawGradient();
					changeState(2);
					GameCanvas.soundOn = pressed;
					break;
				}
				if (!pressed) {
					changeState(GameCanvas.previousState);
					GameCanvas.fullRedraw = true;
					GameCanvas.needRedraw = true;
					break;
				}
				// Every yes answer clears the score before acting on dialogId. 26 restarts from
				// stage 0, 28 goes to character choice, 29 to the main menu, and 27 ends the run
				// loop.
				Actor.score = 0;
				if (GameCanvas.dialogId == 26) {
					GameCanvas.stage = 0;
					changeState(18);
					break;
				}
				if (GameCanvas.dialogId == 28) {
					changeState(3);
					break;
				}
				if (GameCanvas.dialogId == 29) {
					changeState(5);
					break;
				}
				if (GameCanvas.dialogId == 27) {
					GameCanvas.running = false;
					break;
				}
				break;
			}
			case 31: {
				// Draws, on black, only actors of kind 0 and the kinds 4, 5 and 6 whose vars[9] is
				// 1, plus the cursor actor over the player, for about eight frames before
				// returning to play.
				GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(0, 0, 130, 130);
				for (byte b2 = 0; b2 < GameCanvas.actorCount; ++b2) {
					GameCanvas.objectOrder[b2] = b2;
				}
				quickSort(0, GameCanvas.actorCount - 1, GameCanvas.objectOrder);
				for (int n5 = 0; n5 < GameCanvas.actorCount; ++n5) {
					final Actor actor = GameCanvas.actorPool[GameCanvas.objectOrder[n5]];
					if (actor.kind == 0 || ((actor.kind == 6 || actor.kind == 4 || actor.kind == 5) && actor.vars[9] == 1)) {
						actor.stageRef.draw(actor.frame, (actor.posX >> 8) - GameCanvas.cameraX, (actor.posY >> 8) - GameCanvas.cameraY, actor.flipX, actor.flipY);
					}
				}
				if (Actor.current.character == 1) {
					GameCanvas.stageCells[1].draw(Actor.current.frame, (Actor.current.posX >> 8) - GameCanvas.cameraX, (Actor.current.posY >> 8) - GameCanvas.cameraY, Actor.current.flipX, Actor.current.flipY);
				}
				GameCanvas.cursorActor.posX = Actor.current.posX;
				GameCanvas.cursorActor.posY = Actor.current.posY;
				GameCanvas.cursorActor.setFrame(0, false);
				GameCanvas.cursorActor.draw(GameCanvas.cameraX, GameCanvas.cameraY);
				if (GameCanvas.stateTimer > 8) {
					changeState(11);
				}
				GameCanvas.fullRedraw = true;
				drawPlayerHud();
				break;
			}
		}
		if (state == GameCanvas.state) {
			++GameCanvas.stateTimer;
			setFontMode(0);
			drawHud();
		}
		GameCanvas.frameDone = true;
	}

	private static void drawDialogOne() {
		GameCanvas.stageCells[28].init();
		GameCanvas.stageCells[28].draw(1, 65, 46, false, false);
		GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 0, 130, 16);
		GameCanvas.screenGraphics.fillRect(0, 74, 130, 14);
		setFontMode(3);
		drawDialogPanel();
	}

	/**
	 * Item dialog: frame 0 of cell 28, the items already placed, and the next item sliding into
	 * the row, then black bands and the dialog text.
	 */
	private static void drawDialogTwo() {
		GameCanvas.stageCells[28].init();
		GameCanvas.stageCells[28].draw(0, 65, 46, false, false);
		// The x positions 34, 68 and 102 of the three items in the row.
		for (byte b = 0; b < GameCanvas.objectCount; ++b) {
			GameCanvas.menuActor.posX = GameCanvas.itemRowX[b] << 8;
			GameCanvas.menuActor.posY = 23040;
			GameCanvas.menuActor.character = b;
			GameCanvas.menuActor.flipX = false;
			GameCanvas.menuActor.setFrame(71, false);
			GameCanvas.menuActor.draw(0, 2);
		}
		// The next item slides from the centre to its place in the row
		if (GameCanvas.objectCount < 3) {
			// Example for item 0 at row x 34: x is 88 + (34 - 88) * t / 8, which gives 34 at t =
			// 8, while y goes from 58 to 58 + 32 = 90. So each item lands after eight frames.
			GameCanvas.menuActor.posX = 22528 + ((GameCanvas.itemRowX[GameCanvas.objectCount] - 88) * GameCanvas.stateTimer / 8 << 8);
			GameCanvas.menuActor.posY = 14848 + (32 * GameCanvas.stateTimer / 8 << 8);
			GameCanvas.menuActor.character = (byte)GameCanvas.objectCount;
			GameCanvas.menuActor.setFrame(9, false);
			GameCanvas.menuActor.draw(0, 2);
			// stateTimer -1 tells case 16 that an item landed. After the end-of-frame increment
			// the next item starts at t = 0.
			if (GameCanvas.menuActor.posY >> 8 >= 90) {
				GameCanvas.stateTimer = -1;
				++GameCanvas.objectCount;
			}
		}
		GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 0, 130, 16);
		GameCanvas.screenGraphics.fillRect(0, 74, 130, 14);
		setFontMode(3);
		drawDialogPanel();
	}

	/**
	 * Sets keysNewlyPressed to keys held now but not at the last frame, plus any key both pressed
	 * and released since then. For example, a tap of KEY_NUM5 between two paints leaves keysHeld
	 * unchanged but still gives 1048576 through keyPressBits and keyReleaseBits.
	 */
	private static void updateInput() {
		GameCanvas.keysNewlyPressed = (~GameCanvas.keysPrevHeld & GameCanvas.keysHeld) | (GameCanvas.keyReleaseBits & GameCanvas.keyPressBits);
		GameCanvas.keysPrevHeld = GameCanvas.keysHeld;
		GameCanvas.keyReleaseBits = 0;
		GameCanvas.keyPressBits = 0;
		++GameCanvas.keyHoldFrames;
		if (GameCanvas.keysNewlyPressed != 0) {
			// Ignore the same keys pressed again within a few frames
			if (GameCanvas.lastKeys != 0 && GameCanvas.keyHoldFrames < 6 && GameCanvas.lastKeys == GameCanvas.keysNewlyPressed) {
				GameCanvas.lastKeys = 0;
				GameCanvas.keysNewlyPressed = 0;
				return;
			}
			GameCanvas.keyHoldFrames = 0;
			GameCanvas.lastKeys = GameCanvas.keysNewlyPressed;
		}
	}

	protected final void keyPressed(final int keyCode) {
		// keyPressBits is assigned, not combined, so of two presses between frames only the later
		// one is seen by the tap path.
		GameCanvas.keysHeld |= (GameCanvas.keyPressBits = keyToBit(keyCode));
	}

	protected final void keyRepeated(final int keyCode) {
		// Only adds to the held bits. A key already held is then not a new press in updateInput.
		GameCanvas.keysHeld |= keyToBit(keyCode);
	}

	protected final void keyReleased(final int keyCode) {
		GameCanvas.keysHeld &= ~(GameCanvas.keyReleaseBits = keyToBit(keyCode));
	}

	private static boolean anyKeyPressed() {
		return GameCanvas.keysNewlyPressed != 0;
	}

	/**
	 * Tests keysPrevHeld, which updateInput set at the start of the frame, so changes from key
	 * events during paint do not show until the next frame.
	 */
	static boolean isHeld(final int mask) {
		return (GameCanvas.keysPrevHeld & mask) != 0;
	}

	static boolean isPressed(final int mask) {
		return (GameCanvas.keysNewlyPressed & mask) != 0;
	}

	/**
	 * Held keys are cleared too, so a key held across a state change or a return to the screen
	 * must be pressed again to count.
	 */
	private static void resetInput() {
		GameCanvas.keysPrevHeld = GameCanvas.keysHeld = GameCanvas.keysNewlyPressed = GameCanvas.lastKeys = GameCanvas.keyHoldFrames = 0;
	}

	/**
	 * Maps key codes to the game's key bits. For example, digits 2, 8, 4 and 6 give bits 1, 2, 4
	 * and 8.
	 */
	private static int keyToBit(final int keyCode) {
		// Several codes share one bit, for example KEY_POUND, -7 and -4 all give 131072. Codes
		// with no case give 0 and are ignored.
		switch (keyCode) {
			case -62:
			case Canvas.KEY_NUM6: {
				return 8;
			}
			case -61:
			case -3:
			case Canvas.KEY_NUM4: {
				return 4;
			}
			case -60:
			case -2:
			case Canvas.KEY_NUM8: {
				return 2;
			}
			case -59:
			case Canvas.KEY_NUM2: {
				return 1;
			}
			case -26:
			case -5:
			case Canvas.KEY_NUM5: {
				return 1048576;
			}
			case -7:
			case -4: {
				return 131072;
			}
			case -6:
			case -1: {
				return 65536;
			}
			case 23: {
				return 262144;
			}
			case Canvas.KEY_POUND: {
				return 131072;
			}
			case Canvas.KEY_STAR: {
				return 65536;
			}
			case Canvas.KEY_NUM0: {
				return 16;
			}
			case Canvas.KEY_NUM1: {
				return 32;
			}
			case Canvas.KEY_NUM3: {
				return 128;
			}
			case Canvas.KEY_NUM7: {
				return 2048;
			}
			case Canvas.KEY_NUM9: {
				return 8192;
			}
			default: {
				return 0;
			}
		}
	}

	/**
	 * Mask 5 holds the bits of KEY_NUM2 and KEY_NUM4 and moves back, and mask 10 holds those of
	 * KEY_NUM8 and KEY_NUM6 and moves forward. The final modulo wraps, so -1 with 6 entries
	 * becomes 5.
	 */
	private static void moveMenuSelection(final int entries) {
		int step = -1;
		if (isPressed(5)) {
			--GameCanvas.menuIndex;
			GameCanvas.needRedraw = true;
		} else if (isPressed(10)) {
			++GameCanvas.menuIndex;
			step = 1;
			GameCanvas.needRedraw = true;
		}
		// Skip the stage selection entry while no stage is unlocked
		if (GameCanvas.state == 5 && GameCanvas.maxStage == 0 && GameCanvas.menuIndex == 1) {
			// step follows the key's direction, so from entry 2 going back lands on 0 and from
			// entry 0 going forward lands on 2.
			GameCanvas.menuIndex += step;
		}
		GameCanvas.menuIndex = (GameCanvas.menuIndex + entries) % entries;
	}

	/**
	 * File layout: an unsigned short count, then count big-endian 4-byte end offsets, then the
	 * entries. The stream is left at the start of the given entry. Example: ends {100, 250, 400}
	 * with entry 2 skips 250 bytes.
	 */
	private static DataInputStream openStream(final String path, final int entry) throws Exception {
		// The offset table stays in streamBuffer for entrySize. A caller must read what it needs
		// and then call closeStream.
		final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		GameCanvas.entryCount = stream.readUnsignedShort();
		GameCanvas.streamBuffer = new byte[GameCanvas.entryCount * 4];
		stream.readFully(GameCanvas.streamBuffer, 0, GameCanvas.entryCount * 4);
		int offset = 0;
		if (entry > 0) {
			offset = readBigEndian(GameCanvas.streamBuffer, (entry - 1) * 4, 4);
		}
		stream.skip(offset);
		return stream;
	}

	/**
	 * An entry's size is its end offset minus the end of the previous entry, or 0 for entry 0.
	 * With ends {100, 250, 400}, entry 1 is 150 bytes.
	 */
	private static int entrySize(final int entry) {
		int start = 0;
		if (entry > 0) {
			start = readBigEndian(GameCanvas.streamBuffer, (entry - 1) * 4, 4);
		}
		return readBigEndian(GameCanvas.streamBuffer, entry * 4, 4) - start;
	}

	private static void closeStream(final DataInputStream stream) throws Exception {
		// Dropping the table after closing also means a later entrySize call needs another
		// openStream first.
		stream.close();
		GameCanvas.streamBuffer = null;
		System.gc();
	}

	/**
	 * Reads length bytes most significant first. Bytes 0x01 0x2C give 300.
	 */
	static int readBigEndian(final byte[] data, final int offset, final int length) {
		// Four bytes with the top bit set give a negative int, since the shift fills all 32 bits.
		int value = 0;
		for (int i = 0; i < length; ++i) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Central transition: it records the previous state, restarts stateTimer, marks menus and
	 * dialogs for redraw, drops logoImage, then loads what the new state needs. Code that must
	 * keep the old timer and previous state, such as resuming from pause, assigns state directly
	 * instead.
	 */
	public static void changeState(final int state) {
		GameCanvas.previousState = GameCanvas.state;
		GameCanvas.state = state;
		Actor.stateBase = GameCanvas.stateTimer - Actor.stateBase;
		GameCanvas.stateTimer = 0;
		GameCanvas.menuDirty = true;
		GameCanvas.redrawNeeded = true;
		GameCanvas.logoImage = null;
		switch (GameCanvas.state) {
			case 1: {
				// Texts and fonts 7 and 8 must exist before any drawText, because drawText reads
				// frameOffsets, frameData and stageCells 7 and 8.
				loadTexts();
				loadFont(7);
				GameCanvas.fonts[7].init(0, 11);
				loadFont(8);
				GameCanvas.fonts[8].init(0, 11);
				loadStageCells();
				break;
			}
			case 3: {
				Actor.selection = 0;
				break;
			}
			case 5: {
				// Entering the main menu always frees the current stage, so leaving a stage
				// through the pause menu releases its memory.
				unloadStage();
				playSound(5);
				GameCanvas.menuIndex = GameCanvas.lastMenuIndex;
				GameCanvas.stageCells[22].init();
				try {
					if (GameCanvas.splashScreen == null) {
						GameCanvas.splashScreen = Image.createImage("/splash.png");
					}
				} catch (Exception ex) {}
				break;
			}
			case 6: {
				GameCanvas.frameCounter = GameCanvas.savedTimer = 0;
				GameCanvas.scrollIndex = GameCanvas.selectedItem = 0;
				break;
			}
			case 11: {
				resetInput();
				break;
			}
			case 12: {
				GameCanvas.menuIndex = 0;
				break;
			}
			case 14: {
				// frameCounter is cleared because case 14 counts its shaking frames with it.
				Actor.current.setFrame(65, false);
				GameCanvas.frameCounter = 0;
				playSound(11);
				break;
			}
			case 16: {
				try {
					Actor.activeActor = GameCanvas.playerActor;
					GameCanvas.stageCells[22].init();
					GameCanvas.stageCells[0].init();
					GameCanvas.stageCells[1].init();
					GameCanvas.fonts[0].init(0, 11);
					GameCanvas.fonts[1].init(0, 11);
					GameCanvas.objectCount = 0;
					// The text range depends on the previous state: after the stage clear screen
					// texts 70 to 71 are shown, otherwise 34 to 42. scrollIndex -1 makes drawText
					// start at position 0, since it treats a negative start as 0.
					if (GameCanvas.previousState == 14) {
						GameCanvas.playerActor.cursorPos = 70;
						GameCanvas.playerActor.cursorMax = 71;
					} else {
						GameCanvas.playerActor.cursorPos = 34;
						GameCanvas.playerActor.cursorMax = 42;
					}
					GameCanvas.scrollIndex = GameCanvas.selectedItem = -1;
					// Mode 2 makes drawDialogPanel count five frames before switching the speaker
					// to mode 3, which lets keys act.
					GameCanvas.playerActor.mode = 2;
					if (GameCanvas.logoImage == null) {
						GameCanvas.logoImage = Image.createImage("/woohp.png");
					}
				} catch (Exception ex) {}
				break;
			}
			case 18: {
				try {
					Actor.activeActor = GameCanvas.playerActor;
					GameCanvas.stageCells[22].init();
					// After the ending's item dialog texts 77 to 82 are shown, otherwise 74 to 76.
					if (GameCanvas.previousState == 16) {
						GameCanvas.playerActor.cursorPos = 77;
						GameCanvas.playerActor.cursorMax = 82;
					} else {
						GameCanvas.playerActor.cursorPos = 74;
						GameCanvas.playerActor.cursorMax = 76;
					}
					GameCanvas.scrollIndex = GameCanvas.selectedItem = -1;
					GameCanvas.playerActor.mode = 2;
					if (GameCanvas.logoImage == null) {
						GameCanvas.logoImage = Image.createImage("/woohp.png");
					}
				} catch (Exception ex) {}
				break;
			}
			case 19: {
				Actor.activeActor.visible = true;
				GameCanvas.scrollIndex = GameCanvas.selectedItem = -1;
				break;
			}
		}
	}

	private static void drawSortedActors() {
		// Identity order is rebuilt on every call because actors are added, removed and moved in
		// depth between frames.
		for (int i = 0; i < GameCanvas.actorCount; ++i) {
			GameCanvas.objectOrder[i] = (byte)i;
		}
		quickSort(0, GameCanvas.actorCount - 1, GameCanvas.objectOrder);
		for (int j = 0; j < GameCanvas.actorCount; ++j) {
			GameCanvas.actorPool[GameCanvas.objectOrder[j]].draw(GameCanvas.cameraX, GameCanvas.cameraY);
		}
	}

	// Sorts actor indices by depth so that nearer actors are drawn last
	private static void quickSort(final int n, final int n2, final byte[] array) {
		// An empty or one-element range returns at once, which covers actorCount 0 as the range 0
		// to -1.
		if (n2 <= n) {
			return;
		}
		int n3 = n - 1;
		int n4 = n2;
		// The depth of the last element in the range is the pivot.
		final int depth = GameCanvas.actorPool[array[n2]].depth;
		while (true) {
			while (GameCanvas.actorPool[array[++n3]].depth >= depth) {
				do {
					--n4;
				}
				while (depth < GameCanvas.actorPool[array[n4]].depth && n4 != n);
				if (n3 >= n4) {
					final byte b = array[n3];
					array[n3] = array[n2];
					array[n2] = b;
					quickSort(n, n3 - 1, array);
					quickSort(n3 + 1, n2, array);
					return;
				}
				final byte b2 = array[n3];
				array[n3] = array[n4];
				array[n4] = b2;
			}
		}
	}

	/**
	 * In the main menu it shows one entry between two arrows on the splash image. Elsewhere, when
	 * needRedraw is set, it lists n2 entries from text n3 at 9-pixel rows starting at y n, with
	 * the selected one in palette 0 and the rest in palette 3.
	 */
	private static void drawMenuList(final int n, final int n2, final int n3, final int n4) {
		if (GameCanvas.state == 5) {
			if (GameCanvas.splashScreen != null) {
				GameCanvas.screenGraphics.drawImage(GameCanvas.splashScreen, 0, 0, 0);
			}
			setFontMode(0);
			final int n5 = (GameCanvas.stateTimer % 2 == 0) ? -2 : 0;
			// Entry length in glyphs, used to place the arrows 6 pixels per glyph either side of x
			// 65. A 5-glyph entry puts them at 35 and 95, and both move 2 pixels inward on even
			// frames.
			int n6 = GameCanvas.frameOffsets[n3 + GameCanvas.menuIndex] - GameCanvas.frameOffsets[n3 + GameCanvas.menuIndex - 1];
			int n7 = 0;
			int n8 = 0;
			// The sound entry also includes its on or off word, text n3 + 6 or n3 + 7, in the
			// width, and that word is drawn after the label.
			if (GameCanvas.menuIndex == 2) {
				n7 = (GameCanvas.frameOffsets[n3 + GameCanvas.menuIndex] - GameCanvas.frameOffsets[n3 + GameCanvas.menuIndex - 1]) * 6;
				n8 = (GameCanvas.frameOffsets[n3 + (GameCanvas.soundOn ? 6 : 7)] - GameCanvas.frameOffsets[n3 + (GameCanvas.soundOn ? 6 : 7) - 1]) * 6;
				n6 += n8 / 6;
			}
			// Arrows on both sides of the selected entry
			drawOutlined(8, 37, 65 - n6 * 6 + n5, 112, 0, 1);
			drawOutlined(8, 38, 65 + n6 * 6 - n5, 112, 0, 1);
			if (GameCanvas.menuIndex == 2) {
				drawText(n3 + GameCanvas.menuIndex, 5, 112, 90, 2);
				drawText(n3 + (GameCanvas.soundOn ? 6 : 7), n7 + n8, 112, 90, 2);
				return;
			}
			drawText(n3 + GameCanvas.menuIndex, 22, 112, 90, 2);
			return;
		}
		if (GameCanvas.needRedraw) {
			drawGradient();
			for (int i = 0; i < n2; ++i) {
				if (i == GameCanvas.menuIndex) {
					setFontMode(0);
					drawMenuCell(n + i * 9, n3, i, n4, 0, 4);
				} else {
					setFontMode(3);
					drawMenuCell(n + i * 9, n3, i, n4, 3, 4);
				}
			}
			GameCanvas.needRedraw = false;
		}
	}

	/**
	 * In the stage list a row is its number, index + 1 from font 7, at x 82, followed by text 4.
	 * In the pause menu, row 1 moves 10 pixels left and is followed by the sound word, text 5 or
	 * 6. Other rows pass -1, which drawText ignores.
	 */
	private static int drawMenuCell(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		if (GameCanvas.state == 17) {
			drawOutlined(7, n3 + 1, 82, n, n5, n6);
			drawMenu(4, 0, 32, n, n4, n5, n6, 1);
			return 0;
		}
		final int n7 = n3 + n2;
		if (GameCanvas.state == 12 && n3 == 1) {
			drawMenu(n7, 0, -10, n, n4, n5, n6, 2);
		} else {
			drawMenu(n7, 0, 0, n, n4, n5, n6, 2);
		}
		if (GameCanvas.state == 12) {
			int n8;
			if (n3 == 1) {
				n8 = (GameCanvas.soundOn ? 5 : 6);
			} else {
				n8 = -1;
			}
			drawMenu(n8, 0, 15, n, n4, n5, n6, 2);
		}
		return 0;
	}

	private static void setFontMode(final int palette) {
		// Only fonts[7] changes here. The fonts[8] palette is set inside drawOutlined.
		GameCanvas.fonts[7].setPalette(palette);
	}

	/**
	 * Draws the left label left-aligned and the right one right-aligned in the bottom 8 pixels. A
	 * negative id draws nothing on that side.
	 */
	private static void drawBottomBar(final int leftText, final int rightText) {
		GameCanvas.screenGraphics.setClip(0, 122, 130, 8);
		if (leftText >= 0) {
			drawMenu(leftText, 0, 0, 124, 130, 3, 4, 1);
		}
		if (rightText >= 0) {
			drawMenu(rightText, 0, 0, 124, 130, 3, 4, 3);
		}
	}

	private static void drawHud() {
		// Bottom bar labels per state. States without a case, and state 11, draw none.
		switch (GameCanvas.state) {
			case 3:
			case 12:
			case 17: {
				drawBottomBar(9, 10);
				break;
			}
			case 5: {
				drawBottomBar(-2, 10);
				break;
			}
			case 13: {
				drawBottomBar(15, 16);
				break;
			}
			case 9:
			case 29: {
				drawBottomBar(7, 8);
				break;
			}
			case 6:
			case 15: {
				drawBottomBar(11, -2);
				break;
			}
			case 20: {
				drawBottomBar(13, -2);
				break;
			}
			case 11: {
				break;
			}
		}
	}

	/**
	 * Clears the screen and shows the logo image centred, loading it once. It returns true when
	 * the timer passed in exceeds 20, and it advances stateTimer itself because case 0 skips the
	 * common increment.
	 */
	private static boolean showLogo(final int stateTimer) {
		GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 0, 130, 130);
		if (GameCanvas.logoImage == null) {
			try {
				GameCanvas.logoImage = Image.createImage("/gameloft.png");
			} catch (Exception ex) {}
		}
		if (GameCanvas.logoImage != null) {
			GameCanvas.screenGraphics.drawImage(GameCanvas.logoImage, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
		}
		++GameCanvas.stateTimer;
		return stateTimer > 20;
	}

	/**
	 * HUD bar in the bottom 18 pixels. The whole Graphics is moved 112 pixels down, so every draw
	 * here uses bar coordinates, and the move is undone at the end because screenGraphics is
	 * shared.
	 */
	private static void drawPlayerHud() {
		GameCanvas.screenGraphics.translate(0, 112);
		GameCanvas.screenGraphics.setClip(0, 0, 130, 18);
		// Full repaint: background, fixed icons, the score as three digits (257 is drawn as 2, 5,
		// 7) and one icon per life 8 pixels apart.
		if (GameCanvas.fullRedraw) {
			GameCanvas.screenGraphics.setColor(16711833);
			GameCanvas.screenGraphics.fillRect(0, 0, 130, 18);
			GameCanvas.playerActor.setFrame(0, true);
			GameCanvas.playerActor.draw(1, -18);
			GameCanvas.playerActor.setFrame(42, false);
			GameCanvas.playerActor.draw(-67, -5);
			GameCanvas.screenGraphics.setClip(0, 0, 130, 112);
			setFontMode(0);
			GameCanvas.fonts[7].drawGlyph(GameCanvas.screenGraphics, Actor.score / 100, 80, 6, 0);
			GameCanvas.fonts[7].drawGlyph(GameCanvas.screenGraphics, Actor.score % 100 / 10, 85, 6, 0);
			GameCanvas.fonts[7].drawGlyph(GameCanvas.screenGraphics, Actor.score % 100 % 10, 90, 6, 0);
			if (Actor.current.lives > 0) {
				GameCanvas.playerActor.setFrame(37, false);
				for (int i = 0; i < Actor.current.lives; ++i) {
					GameCanvas.playerActor.draw(-33 - i * 8, -6);
				}
			}
		}
		// The partner icon's frame depends on hudEffect, which unloadStage sets back to 0.
		if (Actor.hudEffect != 0) {
			switch (Actor.hudEffect) {
				case 9: {
					GameCanvas.partnerActor.setFrame(10, false);
					break;
				}
				case 11:
				case 23: {
					GameCanvas.partnerActor.setFrame(8, false);
					break;
				}
				case 15: {
					GameCanvas.partnerActor.setFrame(6, false);
					break;
				}
			}
			GameCanvas.partnerActor.draw(-107, -13);
		}
		// The portrait frame depends on flashFlag or the player's state. The chosen character's
		// offset, Actor.selection, is added to each frame group.
		if (GameCanvas.flashFlag) {
			GameCanvas.playerActor.setFrame(34 + Actor.selection, true);
			GameCanvas.flashFlag = false;
		} else if (GameCanvas.playerActor.flagged) {
			switch (Actor.current.state) {
				case 4: {
					GameCanvas.playerActor.setFrame(19 + Actor.selection, true);
					break;
				}
				case 5: {
					GameCanvas.playerActor.setFrame(31 + Actor.selection, true);
					break;
				}
				case 6: {
					GameCanvas.playerActor.setFrame(28 + Actor.selection, true);
					break;
				}
				case 8: {
					if (Actor.current.cursorMax > 0) {
						GameCanvas.playerActor.setFrame(19 + Actor.selection, true);
						break;
					}
					GameCanvas.playerActor.setFrame(10 + Actor.selection, true);
					break;
				}
				default: {
					GameCanvas.playerActor.setFrame(10 + Actor.selection, true);
					break;
				}
			}
		}
		GameCanvas.playerActor.draw(-2, -18);
		GameCanvas.screenGraphics.translate(0, -112);
		GameCanvas.fullRedraw = false;
	}

	/**
	 * Dialog panel. When opened from play or a script and menuDirty is set, it first redraws the
	 * frozen scene and sprites without updating them. It then draws the portrait and up to three
	 * lines of the current text in a 40-pixel area 90 pixels down, and the bottom bar.
	 */
	private static void drawDialogPanel() {
		// Kind-0 actors get their character's palette before drawing, as the sprites are drawn
		// directly from their cells here.
		if ((GameCanvas.previousState == 20 || GameCanvas.previousState == 11) && GameCanvas.menuDirty) {
			drawScene(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
			for (byte b = 0; b < GameCanvas.actorCount; ++b) {
				GameCanvas.objectOrder[b] = b;
			}
			quickSort(0, GameCanvas.actorCount - 1, GameCanvas.objectOrder);
			for (int i = 0; i < GameCanvas.actorCount; ++i) {
				final Actor actor = GameCanvas.actorPool[GameCanvas.objectOrder[i]];
				if (actor.stageRef.palette != null && actor.kind == 0) {
					actor.stageRef.palette.setPalette(actor.character);
				}
				actor.stageRef.draw(actor.frame, (actor.posX >> 8) - GameCanvas.cameraX, (actor.posY >> 8) - GameCanvas.cameraY, actor.flipX, actor.flipY);
			}
			if (Actor.current.character == 1) {
				GameCanvas.stageCells[1].draw(Actor.current.frame, (Actor.current.posX >> 8) - GameCanvas.cameraX, (Actor.current.posY >> 8) - GameCanvas.cameraY, Actor.current.flipX, Actor.current.flipY);
			}
		}
		GameCanvas.screenGraphics.translate(0, 90);
		if (GameCanvas.menuDirty) {
			GameCanvas.menuDirty = false;
			GameCanvas.playerActor.setFrame(39, true);
			GameCanvas.playerActor.draw(1, -34);
			// The first two characters of a line pick the speaker portrait
			if (GameCanvas.selectedItem == GameCanvas.scrollIndex) {
				if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1]] == 19) {
					GameCanvas.frameCounter = 38;
				}
				else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1]] == 12) {
					GameCanvas.frameCounter = 0;
				}
				else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1]] == 28) {
					GameCanvas.frameCounter = 1;
				}
				else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1]] == 10) {
					GameCanvas.frameCounter = 2;
				}
				else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1]] == 23) {
					GameCanvas.frameCounter = GameCanvas.chosenCharacter;
				}
				else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1]] == 27) {
					if (GameCanvas.chosenCharacter != 2) {
						GameCanvas.frameCounter = GameCanvas.chosenCharacter + 1;
					}
					else {
						GameCanvas.frameCounter = 0;
					}
				}
				// Frame 38 takes no offset. For the others, the second header glyph adds an
				// offset: a first glyph of 28 gives 1, and a second glyph of 21 adds 28, so the
				// portrait frame is 29. frameCounter carries the frame until the next text.
				if (GameCanvas.frameCounter != 38) {
					if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1] + 1] == 17) {
						GameCanvas.frameCounter += 13;
					}
					else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1] + 1] == 28) {
						GameCanvas.frameCounter += 16;
					}
					else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1] + 1] == 29) {
						GameCanvas.frameCounter += 22;
					}
					else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1] + 1] == 14) {
						GameCanvas.frameCounter += 25;
					}
					else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1] + 1] == 21) {
						GameCanvas.frameCounter += 28;
					}
					else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1] + 1] == 10) {
						GameCanvas.frameCounter += 31;
					}
					else if (GameCanvas.frameData[GameCanvas.frameOffsets[Actor.activeActor.cursorPos - 1] + 1] == 15) {
						GameCanvas.frameCounter += 44;
					}
				}
			}
			GameCanvas.screenGraphics.setClip(0, 0, 130, 40);
			// The four passes 1 pixel around x 31, y 6 in palette 4 form an outline, and the
			// centre pass in palette 3 is the face. Modes 16 and 1 switch highlight palettes on
			// glyphs 64 and 66 and stop after three lines.
			GameCanvas.textMode = 16;
			setFontMode(4);
			drawText(Actor.activeActor.cursorPos, 32, 6, 92, 20);
			drawText(Actor.activeActor.cursorPos, 30, 6, 92, 20);
			drawText(Actor.activeActor.cursorPos, 31, 7, 92, 20);
			drawText(Actor.activeActor.cursorPos, 31, 5, 92, 20);
			GameCanvas.textMode = 0;
			GameCanvas.textMode = 1;
			setFontMode(3);
			drawText(Actor.activeActor.cursorPos, 31, 6, 92, 20);
			GameCanvas.textMode = 0;
		}
		GameCanvas.playerActor.setFrame(GameCanvas.frameCounter, false);
		GameCanvas.playerActor.draw(-4, -26);
		GameCanvas.screenGraphics.translate(0, -90);
		// Mode 2 or below counts blinkCounter up and switches the speaker to mode 3 when it
		// reaches 5. Mode 4 counts down and hides the speaker at 0.
		if (Actor.activeActor.mode <= 2) {
			if (GameCanvas.blinkCounter == 5) {
				Actor.activeActor.mode = 3;
			}
			++GameCanvas.blinkCounter;
		}
		if (Actor.activeActor.mode == 4) {
			if (GameCanvas.blinkCounter == 0) {
				Actor.activeActor.visible = false;
			}
			--GameCanvas.blinkCounter;
		}
		GameCanvas.screenGraphics.setClip(0, 124, 130, 6);
		GameCanvas.screenGraphics.setColor(5915292);
		GameCanvas.screenGraphics.fillRect(0, 124, 130, 6);
		setFontMode(0);
		// On the last page of the last text the right label changes from 14 to 10.
		if (GameCanvas.scrollIndex == -1 && Actor.activeActor.cursorPos == Actor.activeActor.cursorMax) {
			drawBottomBar(13, 10);
		} else {
			drawBottomBar(13, 14);
		}
	}

	/**
	 * States 1 and 10 draw into the off-screen image, making one if needed. Other states draw
	 * straight to the screen.
	 */
	private static void drawGradient() {
		if (GameCanvas.bufferGfx == null) {
			GameCanvas.bufferImage = Image.createImage(130, 130);
			GameCanvas.bufferGfx = GameCanvas.bufferImage.getGraphics();
		}
		if (GameCanvas.state == 1 || GameCanvas.state == 10) {
			GameCanvas.bufferGfx.setClip(0, 0, 130, 130);
		} else {
			GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
		}
		// Colour components in 8.8 fixed point, drawn from the bottom line up
		int i = 42752;
		int n = 0;
		int n2 = 40192;
		int j = 130;
		while (j-- > 0) {
			if (GameCanvas.state == 1 || GameCanvas.state == 10) {
				GameCanvas.bufferGfx.setColor(i >> 8, n >> 8, n2 >> 8);
				GameCanvas.bufferGfx.fillRect(0, j, 130, 1);
			} else {
				GameCanvas.screenGraphics.setColor(i >> 8, n >> 8, n2 >> 8);
				GameCanvas.screenGraphics.fillRect(0, j, 130, 1);
			}
			i += 173;
			n += 171;
			n2 += 173;
		}
	}

	/**
	 * Same gradient, then the bar. Its width is frameCounter * 103 / 100, so 50 percent gives 51
	 * pixels, with the loading_1 image centred on its end. It targets the off-screen image only in
	 * state 10, and both images are dropped once the bar reaches 100.
	 */
	private static void drawLoadingBar() {
		int i = 42752;
		int n = 0;
		int n2 = 40192;
		int j = 130;
		while (j-- > 0) {
			if (GameCanvas.state == 10) {
				GameCanvas.bufferGfx.setColor(i >> 8, n >> 8, n2 >> 8);
				GameCanvas.bufferGfx.fillRect(0, j, 130, 1);
			} else {
				GameCanvas.screenGraphics.setColor(i >> 8, n >> 8, n2 >> 8);
				GameCanvas.screenGraphics.fillRect(0, j, 130, 1);
			}
			i += 173;
			n += 171;
			n2 += 173;
		}
		if (GameCanvas.loadingRight == null) {
			try {
				GameCanvas.loadingLeft = Image.createImage("/loading_1.png");
				GameCanvas.loadingRight = Image.createImage("/loading_2.png");
			} catch (Exception ex) {}
		}
		if (GameCanvas.state == 10) {
			GameCanvas.bufferGfx.drawImage(GameCanvas.loadingRight, 13, 110, Graphics.TOP | Graphics.LEFT);
		} else {
			GameCanvas.screenGraphics.drawImage(GameCanvas.loadingRight, 13, 110, Graphics.TOP | Graphics.LEFT);
		}
		if (GameCanvas.state == 10) {
			GameCanvas.bufferGfx.setColor(16765696);
		} else {
			GameCanvas.screenGraphics.setColor(16765696);
		}
		if (GameCanvas.state == 10) {
			GameCanvas.bufferGfx.fillRect(17, 113, GameCanvas.frameCounter * 103 / 100, 3);
		} else {
			GameCanvas.screenGraphics.fillRect(17, 113, GameCanvas.frameCounter * 103 / 100, 3);
		}
		if (GameCanvas.state == 10) {
			GameCanvas.bufferGfx.drawImage(GameCanvas.loadingLeft, 13 + GameCanvas.frameCounter * 103 / 100, 110, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			GameCanvas.screenGraphics.drawImage(GameCanvas.loadingLeft, 13 + GameCanvas.frameCounter * 103 / 100, 110, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (GameCanvas.frameCounter == 100) {
			GameCanvas.loadingLeft = GameCanvas.loadingRight = null;
		}
	}

	/**
	 * Draws text n at x n2, y n3, wrapped to width n4. Align 3 is right, 2 is centre and any other
	 * value is left. Each line is measured first, then drawn glyph by glyph. A negative id, or a
	 * script being skipped, draws nothing.
	 */
	private static void drawText(final int n, final int n2, int n3, final int n4, final int n5) {
		if (n < 0 || GameCanvas.scriptRunning) {
			return;
		}
		Stage stage;
		if (n < GameCanvas.fontSplit) {
			stage = GameCanvas.stageCells[7];
		} else {
			stage = GameCanvas.stageCells[8];
		}
		int lineCount = 0;
		int n9;
		int n10;
		if (n == 0) {
			n9 = GameCanvas.frameOffsets[n];
			n10 = 0;
		} else {
			n9 = GameCanvas.frameOffsets[n] - GameCanvas.frameOffsets[n - 1];
			n10 = GameCanvas.frameOffsets[n - 1];
		}
		int n6 = 0;
		int n7 = 0;
		if (GameCanvas.textMode != 0) {
			// Dialog lines start with a three character header
			if (GameCanvas.textMode != 256) {
				n10 += 3;
				n9 -= 3;
			}
			if ((n6 = GameCanvas.selectedItem) < 0) {
				n6 = 0;
			}
			n7 = n6;
			lineCount = 0;
		}
		while (n6 < n9) {
			int n14 = 0;
			int n15 = -1;
			int n16 = 0;
			// Measure one line, wrapping at the last space (-2) that fits
			while (n7 < n9) {
				final byte b = GameCanvas.frameData[n7 + n10];
				if (b == -1) {
					++n7;
					break;
				}
				// Measured width is the glyph's width from frameTable plus 1, so a glyph 4 wide
				// takes 5. Codes 0 and below take 3 or 5, depending on the font, plus 1.
				final int advance = ((b > 0) ? stage.frameTable[(b << 2) + 2] : ((n < GameCanvas.fontSplit) ? 3 : 5)) + 1;
				// A glyph is kept if it fits or if no wrap point has been seen, so a word wider
				// than the line is never split. Example: width 12 with glyphs a, b, space, c, d,
				// each taking 4. The space fits at 12, c would reach 16, so the line ends after
				// the space and the next line starts at c.
				if (n14 + advance <= n4 || n15 < 0) {
					n14 += advance;
					if (b == -2) {
						n15 = n7;
						n16 = n14;
					}
					++n7;
					continue;
				}
				n7 = n15;
				if (n15 > 0) {
					++n7;
				}
				n14 = n16;
				break;
			}
			// Lines outside y -6 to 136 are measured but not drawn, so paging still counts them.
			if (n3 >= -6 && n3 <= 136) {
				int n19 = n2;
				if (n5 == 3) {
					n19 += n4 - n14;
				} else if (n5 == 2) {
					n19 += (n4 - n14) / 2;
				}
				for (int n20 = n6; n20 < n7; ++n20) {
					final byte glyph = GameCanvas.frameData[n20 + n10];
					if (glyph < 128) {
						if (glyph == -1) {
							break;
						}
						// Negative codes and codes above 93 leave a blank of 4 or 6 pixels,
						// depending on the font.
						if (glyph < 0 || glyph > 93) {
							n19 += ((n < GameCanvas.fontSplit) ? 4 : 6);
							continue;
						}
					}
					if (n < GameCanvas.fontSplit) {
						// Glyphs 64 and 66 switch the highlight colour on and off
						if (glyph == 64) {
							if (GameCanvas.textMode == 1) {
								setFontMode(2);
								continue;
							}
							if (GameCanvas.textMode == 16) {
								setFontMode(5);
							}
							continue;
						}
						if (glyph == 66) {
							if (GameCanvas.textMode == 1) {
								setFontMode(3);
								continue;
							}
							if (GameCanvas.textMode == 16) {
								setFontMode(4);
							}
							continue;
						}
						// The scrolling text screen uses glyph 39 as a page end and keeps the
						// position after it as the next page start.
						if (GameCanvas.state == 6 && glyph == 39) {
							GameCanvas.scrollIndex = n20 + 1;
							return;
						}
						if (GameCanvas.state == 1) {
							GameCanvas.fonts[7].drawGlyph(GameCanvas.bufferGfx, glyph, n19, n3, 0);
						} else {
							GameCanvas.fonts[7].drawGlyph(GameCanvas.screenGraphics, glyph, n19, n3, 0);
						}
					} else if (GameCanvas.state == 14) {
						drawOutlined(8, glyph, n19, n3, 1, 0);
					} else if (GameCanvas.state == 5) {
						drawOutlined(8, glyph, n19, n3, 0, 1);
					} else if (GameCanvas.state != 10 && GameCanvas.state != 11) {
						drawOutlined(8, glyph, n19, n3, 0, 1);
					} else {
						drawOutlined(8, glyph, n19, n3, 0, 1);
					}
					n19 += Font.spacing + 1;
				}
			}
			n6 = n7;
			if (n7 < n9) {
				++lineCount;
			}
			// After three wrapped lines in mode 1 or 16, the next line's start becomes the next
			// page, and drawing stops.
			if (lineCount >= 3 && (GameCanvas.textMode & 0x11) != 0) {
				GameCanvas.scrollIndex = n6;
				return;
			}
			// Lines are 6 pixels apart, or 8 in the three dialog states.
			if (GameCanvas.state != 19 && GameCanvas.state != 18 && GameCanvas.state != 16) {
				n3 += 6;
			} else {
				n3 += 8;
			}
		}
		if (GameCanvas.textMode != 0) {
			// Reaching the end of the text in a paged mode sets -1, which the dialog states treat
			// as "go to the next text".
			GameCanvas.scrollIndex = -1;
		}
	}

	private static void resetCamera() {
		// A map 40 tiles wide gives a largest x of 320 - 130 = 190.
		GameCanvas.maxCameraX = GameCanvas.mapWidth * 8 - 130;
		GameCanvas.maxCameraY = GameCanvas.mapHeight * 8 - 112;
		GameCanvas.cameraX = 0;
		GameCanvas.cameraY = 0;
	}

	/**
	 * Chooses where the target should be in the view, limits the move to cameraRange from the
	 * current position, then to the map. In smooth mode x scrolls by cameraStep each frame
	 * instead, while y still follows the target. A locked camera does not move at all.
	 */
	private static void updateCamera() {
		if (GameCanvas.cameraLocked) {
			return;
		}
		final int n = GameCanvas.cameraX + GameCanvas.cameraRange;
		final int n2 = GameCanvas.cameraX - GameCanvas.cameraRange;
		final int n3 = GameCanvas.cameraY + GameCanvas.cameraRange;
		final int n4 = GameCanvas.cameraY - GameCanvas.cameraRange;
		int n5;
		int n6;
		if (GameCanvas.cameraTarget == null) {
			n5 = 0;
			n6 = 0;
		} else if (GameCanvas.cameraTarget.kind == 0) {
			if (GameCanvas.cameraTarget.state == 11) {
				n5 = (GameCanvas.cameraTarget.posX >> 8) - 65;
				n6 = (GameCanvas.cameraTarget.posY >> 8) - 74;
			} else {
				if (GameCanvas.cameraFollow) {
					n5 = (GameCanvas.cameraTarget.posX >> 8) - 65;
				} else if (GameCanvas.cameraTarget.lastFlipX == GameCanvas.cameraTarget.flipX) {
					// Keep more room ahead of the direction the target faces
					if (GameCanvas.cameraTarget.flipX) {
						// A target at x 500 with flipX set puts the camera at 414, so the target
						// appears 86 pixels from the left. Otherwise the camera is at 457 and the
						// target 43 pixels from the left.
						n5 = (GameCanvas.cameraTarget.posX >> 8) - 86;
					} else {
						n5 = (GameCanvas.cameraTarget.posX >> 8) - 43;
					}
				} else {
					n5 = GameCanvas.cameraX;
				}
				// In state 2 the target sits at the bottom edge of the view. Otherwise it sits 92
				// pixels down on stages 6 and up, and 76 pixels down on earlier stages.
				if (GameCanvas.cameraTarget.state == 2) {
					n6 = (GameCanvas.cameraTarget.posY >> 8) - 112;
				} else {
					if (GameCanvas.stage >= 6) {
						n6 = (GameCanvas.cameraTarget.posY >> 8) - 84 - 8;
					} else {
						n6 = (GameCanvas.cameraTarget.posY >> 8) - 84 + 8;
					}
				}
			}
			if (GameCanvas.cameraTarget.state == 24) {
				n5 += (GameCanvas.cameraTarget.flipX ? -20 : 20);
			}
		} else {
			n5 = (GameCanvas.cameraTarget.posX >> 8) - 43;
			n6 = (GameCanvas.cameraTarget.posY >> 8) - 84 - 8;
		}
		// With the camera at 100, cameraRange 4 and a desired x of 120, x becomes 104 this frame.
		if (n5 > n) {
			n5 = n;
		} else if (n5 < n2) {
			n5 = n2;
		}
		if (n6 > n3) {
			n6 = n3;
		} else if (n6 < n4) {
			n6 = n4;
		}
		if (n5 < 0) {
			n5 = 0;
		} else if (n5 > GameCanvas.maxCameraX) {
			n5 = GameCanvas.maxCameraX;
		}
		if (n6 < 0) {
			n6 = 0;
		} else if (n6 > GameCanvas.maxCameraY) {
			n6 = GameCanvas.maxCameraY;
		}
		if (GameCanvas.cameraSmooth) {
			if (!GameCanvas.fadeDone) {
				GameCanvas.cameraX += GameCanvas.cameraStep;
			}
		} else {
			GameCanvas.cameraX = n5;
		}
		GameCanvas.cameraY = n6;
	}

	/**
	 * First spawns each scene record whose slot is free and whose area is in view. Then it updates
	 * every live actor that is sleeping or on screen and deactivates the others.
	 */
	private static void updateActors() {
		for (int i = 0; i < GameCanvas.spawnCount; ++i) {
			if (GameCanvas.actorSlots[i] == -1 && isSpawnVisible(GameCanvas.sceneData[GameCanvas.sceneOffsets[i] + 4], i << 2)) {
				spawnActor(i, true);
			}
		}
		for (int j = 0; j < GameCanvas.actorCount; ++j) {
			final Actor actor = GameCanvas.actorPool[j];
			if (actor.sleeping || isOnScreen(actor)) {
				actor.update();
			} else {
				actor.setActive(false);
			}
			// A removed actor was replaced by the last one, so this slot is visited again
			if (GameCanvas.actorRemoved) {
				--j;
				GameCanvas.actorRemoved = false;
			}
		}
	}

	/**
	 * Record byte 4 must have bit 0x8. Bit 0x4 spawns the record wherever it is. Otherwise a
	 * camera target must exist and the record's box in objectFlags, starting at index box, must
	 * overlap the 130 by 112 view.
	 */
	private static boolean isSpawnVisible(final int flags, int box) {
		if ((flags & 0x8) != 0 && (flags & 0x10) != 0x1) {
			if ((flags & 0x4) != 0) {
				return true;
			}
			if (GameCanvas.cameraTarget == null) {
				return false;
			}
			final short left = GameCanvas.objectFlags[box++];
			final short top = GameCanvas.objectFlags[box++];
			if (GameCanvas.cameraX + 130 >= left && GameCanvas.cameraY + 112 >= top) {
				final short right = GameCanvas.objectFlags[box++];
				final short bottom = GameCanvas.objectFlags[box];
				return GameCanvas.cameraX <= right && GameCanvas.cameraY <= bottom;
			}
			return false;
		}
		return false;
	}

	/**
	 * The view is widened by the actor's radius on every side. With radius 16 and the camera at 0,
	 * x from -16 up to 145 counts as on screen.
	 */
	static boolean isOnScreen(final Actor actor) {
		final int x = actor.posX >> 8;
		final int y = actor.posY >> 8;
		final int radius = actor.radius;
		return y < GameCanvas.cameraY + 112 + radius && y >= GameCanvas.cameraY - radius && x < GameCanvas.cameraX + 130 + radius && x >= GameCanvas.cameraX - radius;
	}

	/**
	 * Takes the next pool entry after the live ones and returns it after init, or null when 60 are
	 * live. Run-time actors take the first free slot from 180 to 199. Scene actors use their
	 * record number as slot and are loaded from their record.
	 */
	public static Actor spawnActor(final int id, final boolean fromScene) {
		if (GameCanvas.actorCount < 60) {
			final Actor actor = GameCanvas.actorPool[GameCanvas.actorCount];
			actor.slot = GameCanvas.actorCount;
			if (!fromScene) {
				// Slots 180 to 199 are reserved for actors created at run time
				for (int slotId = 180; slotId < 200; ++slotId) {
					if (GameCanvas.actorSlots[slotId] == -1) {
						actor.slotId = slotId;
						GameCanvas.actorSlots[slotId] = GameCanvas.actorCount;
						break;
					}
				}
				actor.setType(id);
			} else {
				// For scene spawns, id is the record index. The record is loaded from sceneData and
				// bit 0x8 of its byte 4 is set.
				actor.slotId = id;
				GameCanvas.actorSlots[id] = GameCanvas.actorCount;
				actor.load(GameCanvas.sceneData, GameCanvas.sceneOffsets[id]);
				GameCanvas.sceneData[GameCanvas.sceneOffsets[id] + 4] |= 0x8;
			}
			++GameCanvas.actorCount;
			actor.init();
			return actor;
		}
		return null;
	}

	/**
	 * Frees the actor's slot, and with save set writes a scene actor back into its record so it
	 * returns in the same condition when it spawns again. The last live actor then moves into the
	 * freed pool index. The removed object goes to the end of the pool, so it is reused later.
	 */
	public static void removeActor(final Actor actor, final boolean save) {
		final int slotId = actor.slotId;
		GameCanvas.actorSlots[slotId] = -1;
		if (save && slotId < 180) {
			actor.save(GameCanvas.sceneData, GameCanvas.sceneOffsets[slotId]);
		}
		--GameCanvas.actorCount;
		if (actor.slot != GameCanvas.actorCount) {
			GameCanvas.actorRemoved = true;
			final short slot = actor.slot;
			if (GameCanvas.actorPool[GameCanvas.actorCount].slotId >= 0) {
				GameCanvas.actorSlots[GameCanvas.actorPool[GameCanvas.actorCount].slotId] = slot;
			}
			// The script keeps following the same actor object after it moves to another index.
			if (GameCanvas.scriptActor == actor) {
				GameCanvas.scriptActor = GameCanvas.actorPool[GameCanvas.actorCount];
			}
			GameCanvas.actorPool[slot] = GameCanvas.actorPool[GameCanvas.actorCount];
			GameCanvas.actorPool[slot].slot = slot;
			GameCanvas.actorPool[GameCanvas.actorCount] = actor;
		}
		actor.clear();
	}

	/**
	 * Clears all 60 pooled actors and frees all 200 slots, leaving the pool empty for the next
	 * stage.
	 */
	private static void clearActors() {
		for (int i = 0; i < 60; ++i) {
			GameCanvas.actorPool[i].clear();
		}
		for (int j = 0; j < 200; ++j) {
			GameCanvas.actorSlots[j] = -1;
		}
		GameCanvas.actorCount = 0;
	}

	static Actor actorBySlot(final int slotId) {
		// A negative id, or a free slot, gives null.
		if (slotId >= 0 && GameCanvas.actorSlots[slotId] >= 0) {
			return GameCanvas.actorPool[GameCanvas.actorSlots[slotId]];
		}
		return null;
	}

	static boolean isObjectFlagged(final int record) {
		// Reads bit 0x10 of byte 4 of the record.
		return (GameCanvas.sceneData[GameCanvas.sceneOffsets[record] + 4] & 0x10) != 0;
	}

	public static int getTileCode(final int column, final int row) {
		// Positions outside the map read as code 1, and inside the map the code comes from layer
		// 2.
		final int tileIndex = tileIndex(column, row);
		if (tileIndex < 0) {
			return 1;
		}
		final byte code = GameCanvas.tileLayers[2][tileIndex];
		if (code == -1) {
			return -1;
		}
		return code;
	}

	/**
	 * Writes code n into layer 2 under the actor's box, where bounds 0 and 2 are x offsets and
	 * bounds 1 and 3 are y offsets. At x 100 with x bounds 0 and 15, columns 12 to 14 are written.
	 * Cells outside the map are skipped.
	 */
	public static void setTileArea(final Actor actor, final int n) {
		final int n2 = ((actor.posX >> 8) + actor.bounds[0]) / 8;
		final int n3 = ((actor.posX >> 8) + actor.bounds[2]) / 8;
		final int n4 = ((actor.posY >> 8) + actor.bounds[1]) / 8;
		final int n5 = ((actor.posY >> 8) + actor.bounds[3]) / 8;
		for (int i = n2; i <= n3; ++i) {
			for (int j = n4; j <= n5; ++j) {
				final int tileIndex = tileIndex(i, j);
				if (tileIndex >= 0) {
					GameCanvas.tileLayers[2][tileIndex] = (byte)n;
				}
			}
		}
	}

	/**
	 * Reads count + 1 codes upward from a fixed-point position. tileBuffer holds 10 bytes, so
	 * count must not exceed 9. Cells outside the map read as 1.
	 */
	public static byte[] fillTileColumn(final int x, final int y, final int count) {
		// A negative position maps to -1 so it reads as outside the map. Java division would
		// otherwise round -3 / 8 to column 0.
		final int column = (x < 0) ? -1 : ((x >> 8) / 8);
		final int row = (y < 0) ? -1 : ((y >> 8) / 8);
		for (int i = 0; i <= count; ++i) {
			GameCanvas.tileBuffer[i] = -1;
			final int tileIndex = tileIndex(column, row - i);
			if (tileIndex >= 0) {
				GameCanvas.tileBuffer[i] = GameCanvas.tileLayers[2][tileIndex];
			} else {
				GameCanvas.tileBuffer[i] = 1;
			}
		}
		return GameCanvas.tileBuffer;
	}

	public static int tileCodeAt(final int x, final int y) {
		return getTileCode((x >> 8) / 8, (y >> 8) / 8);
	}

	private static int tileIndex(final int column, final int row) {
		// Returns -1 outside the map, and otherwise the row-major index into each layer.
		if (column < 0 || column >= GameCanvas.mapWidth || row < 0 || row >= GameCanvas.mapHeight) {
			return -1;
		}
		return row * GameCanvas.mapWidth + column;
	}

	/**
	 * Reads maxStage from the first byte of record 1 in the store "TS". An empty store leaves
	 * maxStage at 0, and any error is ignored.
	 */
	private static void loadSaveData() {
		try {
			final RecordStore store = RecordStore.openRecordStore("TS", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return;
			}
			store.getRecord(1, GameCanvas.recordBuffer, 0);
			GameCanvas.maxStage = GameCanvas.recordBuffer[0];
			store.closeRecordStore();
		} catch (Exception ex) {}
	}

	/**
	 * Adds the first record if the store is empty, otherwise overwrites record 1 with the single
	 * byte.
	 */
	private static void writeSaveData() {
		try {
			final RecordStore store = RecordStore.openRecordStore("TS", true);
			GameCanvas.recordBuffer[0] = (byte)GameCanvas.maxStage;
			if (store.getNumRecords() == 0) {
				store.addRecord(GameCanvas.recordBuffer, 0, 1);
			} else {
				store.setRecord(1, GameCanvas.recordBuffer, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception ex) {}
	}

	/**
	 * Reads 12 sounds one after another from the start of /sound.bin. The stream position after
	 * each read is the start of the next entry. Each one is kept in a ByteArrayInputStream so it
	 * can be played again later.
	 */
	private static void loadSoundData() {
		try {
			final DataInputStream stream = openStream("/sound.bin", 0);
			for (int i = 0; i < 12; ++i) {
				final byte[] entry = new byte[entrySize(i)];
				stream.readFully(entry);
				GameCanvas.soundStreams[i] = new ByteArrayInputStream(entry);
			}
			closeStream(stream);
			System.gc();
		} catch (Exception ex) {}
	}

	// Sounds 0 and 1 are wave effects, the others are MIDI tunes
	static void playSound(final int n) {
		if (!GameCanvas.soundOn) {
			return;
		}
		if (n < 0 || n > 11) {
			return;
		}
		// stopMusic resets both ids to -1 whenever it drops the player, so these getState calls
		// only run while a player exists. A tune already playing is not restarted.
		if (n <= 1 && n == GameCanvas.currentWav && GameCanvas.musicPlayer.getState() == Player.STARTED) {
			return;
		}
		if (n > 1 && n == GameCanvas.currentMidi && GameCanvas.musicPlayer.getState() == Player.STARTED) {
			return;
		}
		try {
			if (GameCanvas.musicPlayer != null) {
				stopMusic(false);
			}
			if (n > 1) {
				// Rewinding the stream lets a new player read the same bytes from the start again.
				// Only one player exists at a time, so starting any sound stops the one before it.
				GameCanvas.soundStreams[n].reset();
				(GameCanvas.musicPlayer = Manager.createPlayer(GameCanvas.soundStreams[n], "audio/midi")).realize();
				GameCanvas.musicPlayer.start();
				GameCanvas.currentMidi = n;
			} else {
				GameCanvas.soundStreams[n].reset();
				(GameCanvas.musicPlayer = Manager.createPlayer(GameCanvas.soundStreams[n], "audio/x-wav")).realize();
				GameCanvas.musicPlayer.start();
				GameCanvas.currentWav = n;
			}
		} catch (Exception ex) {}
	}

	/**
	 * With keep true the player is only stopped and kept. Otherwise it is stopped, deallocated if
	 * PREFETCHED, closed and dropped.
	 */
	private static void stopMusic(final boolean keep) {
		try {
			if (GameCanvas.musicPlayer != null) {
				if (keep) {
					GameCanvas.musicPlayer.stop();
				} else {
					if (GameCanvas.musicPlayer.getState() == Player.STARTED) {
						GameCanvas.musicPlayer.stop();
					}
					if (GameCanvas.musicPlayer.getState() == Player.PREFETCHED) {
						GameCanvas.musicPlayer.deallocate();
					}
					GameCanvas.musicPlayer.close();
					GameCanvas.musicPlayer = null;
					GameCanvas.currentMidi = -1;
					GameCanvas.currentWav = -1;
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * The canvas is shown again: input is cleared and every menu, dialog and HUD part is marked
	 * for a full redraw. The pause menu's cursor goes back to the top.
	 */
	@Override
	public final void showNotify() {
		resetInput();
		GameCanvas.needRedraw = true;
		if (GameCanvas.state == 12) {
			GameCanvas.menuIndex = 0;
		}
		GameCanvas.menuDirty = true;
		GameCanvas.redrawNeeded = true;
		GameCanvas.fullRedraw = true;
	}

	/**
	 * Hiding stops the sound. From play, a script, an in-game dialog or state 31, it saves state,
	 * previous state and timer and opens the pause menu, which restores them on resume.
	 */
	@Override
	public final void hideNotify() {
		resetInput();
		stopMusic(false);
		if (GameCanvas.state == 11 || GameCanvas.state == 31 || GameCanvas.state == 20 || GameCanvas.state == 19) {
			GameCanvas.savedTimer = GameCanvas.stateTimer;
			GameCanvas.savedPrevState = GameCanvas.previousState;
			GameCanvas.savedState = GameCanvas.state;
			changeState(12);
		}
	}

	/**
	 * Entry 8 of /c holds all scripts: a short count, then for each script a short length and its
	 * bytes. Stage scene data uses entries 0 to 7.
	 */
	private static void loadScriptData() {
		try {
			final DataInputStream stream = openStream("/c", 8);
			GameCanvas.scriptCount = stream.readShort();
			GameCanvas.scripts = new byte[GameCanvas.scriptCount][];
			for (int i = 0; i < GameCanvas.scriptCount; ++i) {
				final short length = stream.readShort();
				GameCanvas.scripts[i] = new byte[length];
				stream.readFully(GameCanvas.scripts[i], 0, length);
			}
			closeStream(stream);
		} catch (Exception ex) {}
	}

	// Script commands are 8 bytes: type, wait, duration, then target and arguments
	private static void runScript() {
		// Input is cleared on every step, so keys pressed during the script do not carry into play
		// afterwards.
		resetInput();
		// On the first step the script is chosen by scriptActor.cursorPos - 1. scriptPos and
		// frameCounter restart so the black bars grow in again.
		if (GameCanvas.scriptBytes == null) {
			if (GameCanvas.scripts == null || GameCanvas.scriptActor == null) {
				return;
			}
			GameCanvas.scriptBytes = GameCanvas.scripts[GameCanvas.scriptActor.cursorPos - 1];
			GameCanvas.scriptPos = GameCanvas.frameCounter = 0;
		}
		int n;
		// Commands whose duration byte reached 0 are finished and are skipped, and scriptPos moves
		// past them.
		for (n = GameCanvas.scriptPos * 8; n < GameCanvas.scriptBytes.length && GameCanvas.scriptBytes[n + 2] == 0; n += 8) {
			++GameCanvas.scriptPos;
		}
		// When all commands are finished the script ends and play resumes in state 11 without
		// changeState. If scriptActor.flipX is set, control moves to the first other kind-0 actor,
		// which also becomes the camera target, and the first kind-29 actor other than
		// Actor.mainActor is reactivated.
		if (n >= GameCanvas.scriptBytes.length) {
			GameCanvas.scriptRunning = false;
			GameCanvas.scriptBytes = null;
			if (GameCanvas.scriptActor.flipX) {
				int n2 = 0;
				while (n2 < GameCanvas.actorCount) {
					final Actor actor = GameCanvas.actorPool[n2];
					if (actor.kind != 0 || actor == Actor.current) {
						++n2;
					} else {
						Actor.current.setActive(true);
						Actor.current = actor;
						GameCanvas.cameraTarget = actor;
						Actor.current.depth = 60;
						Actor.current.lives = 4;
						GameCanvas.actorRemoved = false;
						Actor.selection = actor.character;
						break;
					}
				}
				for (int i = 0; i < GameCanvas.actorCount; ++i) {
					final Actor actor2 = GameCanvas.actorPool[i];
					if (actor2.kind == 29 && actor2 != Actor.mainActor) {
						actor2.setActive(true);
						break;
					}
				}
			}
			GameCanvas.state = 11;
			Actor.current.reset();
			if (Actor.current.returnState == 19) {
				Actor.current.anim.setFrame(8, false);
				Actor.current.anim.lives = 10;
				Actor.current.state = 19;
			} else {
				Actor.current.state = 0;
			}
			GameCanvas.viewDirty = true;
			GameCanvas.cameraTarget.lastFlipX = GameCanvas.cameraTarget.flipX;
			GameCanvas.scriptActor.visible = false;
			GameCanvas.scriptActor.clearFlag = true;
			GameCanvas.scriptActor = null;
			return;
		}
		// Nothing runs until the bars reach at least 18 pixels. The first unfinished command runs
		// if its wait byte is 0 or negative, and each following one only if its wait byte is
		// negative. Each run takes one from the duration and sets the wait to -2, so the command
		// keeps running on later frames without repeating its start actions.
		for (int n3 = 0; n < GameCanvas.scriptBytes.length && (GameCanvas.scriptBytes[n + 1] == n3 || GameCanvas.scriptBytes[n + 1] <= -1) && 4 * GameCanvas.frameCounter >= 18; n3 = -1, n += 8) {
			if (GameCanvas.scriptBytes[n + 0] == 0) {
				// Camera move
				if (GameCanvas.scriptBytes[n + 3] == -1) {
					GameCanvas.moveStepX = 0;
					GameCanvas.moveStepY = 0;
				} else {
					// Targets are in 16-pixel units, so byte 10 means x 160. The step is
					// recomputed each frame from the remaining distance over the remaining
					// duration: 60 pixels over 3 frames moves 20, 20, 20.
					GameCanvas.moveTargetX = (GameCanvas.scriptBytes[n + 3] & 0xFF) * 16;
					GameCanvas.moveTargetY = (GameCanvas.scriptBytes[n + 4] & 0xFF) * 16;
					if (GameCanvas.scriptBytes[n + 2] != 0) {
						GameCanvas.moveStepX = (GameCanvas.moveTargetX - GameCanvas.cameraX) / GameCanvas.scriptBytes[n + 2];
						GameCanvas.moveStepY = (GameCanvas.moveTargetY - GameCanvas.cameraY) / GameCanvas.scriptBytes[n + 2];
					} else {
						GameCanvas.moveStepX = GameCanvas.moveTargetX - GameCanvas.cameraX;
						GameCanvas.moveStepY = GameCanvas.moveTargetY - GameCanvas.cameraY;
					}
					GameCanvas.moveSteps = GameCanvas.scriptBytes[n + 2];
				}
			} else {
				// Actor animation
				final byte b = GameCanvas.scriptBytes[n + 3];
				// Start actions run only on a command's first frame, when its wait is still above
				// -2. Byte 3 is the target's slot id, byte 4 its frame and byte 5 its facing. A
				// kind-22 actor turned this way opens the in-game dialog.
				if (GameCanvas.scriptBytes[n + 1] > -2 && GameCanvas.actorSlots[b] != -1) {
					if (GameCanvas.scriptBytes[n + 5] == 1) {
						GameCanvas.actorPool[GameCanvas.actorSlots[b]].flipX = true;
						if (GameCanvas.actorPool[GameCanvas.actorSlots[b]].kind == 22) {
							changeState(19);
						}
					} else {
						GameCanvas.actorPool[GameCanvas.actorSlots[b]].flipX = false;
					}
					GameCanvas.actorPool[GameCanvas.actorSlots[b]].setFrame(GameCanvas.scriptBytes[n + 4], true);
					if (GameCanvas.actorPool[GameCanvas.actorSlots[b]].kind == 22) {
						GameCanvas.actorPool[GameCanvas.actorSlots[b]].setFrame(40, true);
					}
					if ((GameCanvas.actorPool[GameCanvas.actorSlots[b]].flagBits & 0x6) != 0) {
						GameCanvas.actorPool[GameCanvas.actorSlots[b]].hit();
					}
					--GameCanvas.actorPool[GameCanvas.actorSlots[b]].partnerCount;
				}
			}
			--GameCanvas.scriptBytes[n + 2];
			GameCanvas.scriptBytes[n + 1] = -2;
		}
		// Actors keep updating during a script. When it is skipped they only advance, without
		// drawing, while the HUD and bars are drawn either way.
		updateActors();
		if ((GameCanvas.moveStepX != 0 || GameCanvas.moveStepY != 0) && GameCanvas.moveSteps > 0) {
			GameCanvas.cameraX += GameCanvas.moveStepX;
			GameCanvas.cameraY += GameCanvas.moveStepY;
			--GameCanvas.moveSteps;
		} else if (GameCanvas.moveSteps <= 0) {
			GameCanvas.moveStepX = GameCanvas.moveStepY = 0;
		}
		if (GameCanvas.scriptRunning) {
			for (int j = 0; j < GameCanvas.actorCount; ++j) {
				GameCanvas.actorPool[j].advance();
			}
		} else {
			drawScene(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
			drawSortedActors();
		}
		drawPlayerHud();
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
		GameCanvas.screenGraphics.fillRect(0, 0, 130, 4 * GameCanvas.frameCounter);
		GameCanvas.screenGraphics.fillRect(0, 130 - 4 * GameCanvas.frameCounter, 130, 4 * GameCanvas.frameCounter);
		drawHud();
		// Bars grow by 4 pixels a frame. While they grow, scriptPos goes back to 0, so the scan
		// starts from the first command once they are in.
		if (4 * GameCanvas.frameCounter < 18) {
			++GameCanvas.frameCounter;
			GameCanvas.scriptPos = 0;
		}
	}

	// The tile buffer wraps around; only newly exposed tile rows and columns are redrawn
	private static void drawScene(final Graphics graphics, final int n, final int n2) {
		// The view covers tile columns cameraX / 8 through (cameraX + 130) / 8, so x 100 gives
		// columns 12 to 28.
		final int n3 = n / 8;
		final int n4 = (n + 130) / 8;
		final int n5 = n2 / 8;
		final int n6 = (n2 + 112) / 8;
		if (GameCanvas.viewDirty) {
			GameCanvas.viewDirty = false;
			drawTileBlock(n3, n5, n4, n6);
			GameCanvas.viewLeft = n3;
			GameCanvas.viewTop = n5;
			GameCanvas.viewRight = n4;
			GameCanvas.viewBottom = n6;
		}
		// New columns are drawn first, across the old row range. The views are then updated, so
		// the new rows are drawn across the new column range and the new corner is covered.
		if (n3 != GameCanvas.viewLeft || n4 != GameCanvas.viewRight) {
			if (n4 > GameCanvas.viewRight) {
				drawTileBlock(GameCanvas.viewRight + 1, n5, n4, n6);
			} else if (n3 < GameCanvas.viewLeft) {
				drawTileBlock(n3, n5, GameCanvas.viewLeft - 1, n6);
			}
			GameCanvas.viewLeft = n3;
			GameCanvas.viewRight = n4;
		}
		if (n5 != GameCanvas.viewTop || n6 != GameCanvas.viewBottom) {
			if (n6 > GameCanvas.viewBottom) {
				drawTileBlock(n3, GameCanvas.viewBottom + 1, n4, n6);
			} else if (n5 < GameCanvas.viewTop) {
				drawTileBlock(n3, n5, n4, GameCanvas.viewTop - 1);
			}
			GameCanvas.viewTop = n5;
			GameCanvas.viewBottom = n6;
		}
		// The view is copied out of the buffer modulo its size. With x 100 the start is 100 and
		// the end is 230 % 144 = 86. Because the view wraps, it is copied as 44 pixels from buffer
		// x 100 and then 86 pixels from buffer x 0.
		final int n7 = n % GameCanvas.bufferWidth;
		final int n8 = n2 % GameCanvas.bufferHeight;
		final int n9 = (n + 130) % GameCanvas.bufferWidth;
		final int n10 = (n2 + 112) % GameCanvas.bufferHeight;
		if (n9 > n7) {
			if (n10 > n8) {
				drawRegion(graphics, n7, n8, 130, 112, 0, 0);
			} else {
				drawRegion(graphics, n7, n8, 130, 112 - n10, 0, 0);
				drawRegion(graphics, n7, 0, 130, n10, 0, 112 - n10);
			}
		} else if (n10 > n8) {
			drawRegion(graphics, n7, n8, 130 - n9, 112, 0, 0);
			drawRegion(graphics, 0, n8, n9, 112, 130 - n9, 0);
		} else {
			drawRegion(graphics, n7, n8, 130 - n9, 112 - n10, 0, 0);
			drawRegion(graphics, n7, 0, 130 - n9, n10, 0, 112 - n10);
			drawRegion(graphics, 0, n8, n9, 112 - n10, 130 - n9, 0);
			drawRegion(graphics, 0, 0, n9, n10, 130 - n9, 112 - n10);
		}
	}

	/**
	 * Draws the tiles of columns n to n3 and rows n2 to n4 into the wrapping buffer, back layer
	 * first. Tile 255 is empty, the low 7 bits give the tile number, and the kit's tileColumns
	 * turns it into a source position.
	 */
	private static void drawTileBlock(final int n, final int n2, final int n3, final int n4) {
		int n5 = 8 * n % GameCanvas.bufferWidth;
		int n6 = 8 * n2 % GameCanvas.bufferHeight;
		for (int i = n2; i <= n4; ++i) {
			int n7 = n5;
			for (int j = n; j <= n3; ++j) {
				for (int k = 0; k < 2; ++k) {
					final int tileIndex = tileIndex(j, i);
					if (tileIndex >= 0) {
						final int n8 = GameCanvas.tileLayers[k][tileIndex] & 0xFF;
						if (n8 != 255) {
							final int n9 = n8 & 0x7F;
							final byte b = GameCanvas.tileColumns[k];
							final int n10 = n9 / b * 8;
							final int n11 = n9 % b * 8;
							int n12 = 0;
							// The high bit mirrors the tile horizontally
							if ((GameCanvas.tileLayers[k][tileIndex] & 0x80) != 0) {
								n12 = Sprite.TRANS_MIRROR;
							}
							// Layer 0 is drawn before layer 1 so the front kit covers the back
							// kit.
							GameCanvas.bufferGraphics.drawRegion(GameCanvas.tileImages[k], n11, n10, 8, 8, n12, n7, n6, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				n7 += 8;
				if (n7 >= GameCanvas.bufferWidth) {
					n7 -= GameCanvas.bufferWidth;
				}
			}
			n6 += 8;
			if (n6 >= GameCanvas.bufferHeight) {
				n6 -= GameCanvas.bufferHeight;
			}
		}
	}

	/**
	 * Clips to the destination rectangle, then draws the whole buffer shifted so that buffer point
	 * (sourceX, sourceY) lands at (x, y).
	 */
	private static void drawRegion(final Graphics graphics, final int sourceX, final int sourceY, final int width, final int height, final int x, final int y) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(GameCanvas.screenBuffer, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a glyph four times offset by one pixel in outlineColor, then once in place in color.
	 * In state 10 it draws into the off-screen image.
	 */
	public static void drawOutlined(final int font, final int glyph, final int x, final int y, final int color, final int outlineColor) {
		if (font == 7) {
			setFontMode(outlineColor);
		} else {
			GameCanvas.fonts[8].setPalette(outlineColor);
		}
		if (GameCanvas.state == 10) {
			GameCanvas.fonts[font].drawGlyph(GameCanvas.bufferGfx, glyph, x + 1, y, 0);
			GameCanvas.fonts[font].drawGlyph(GameCanvas.bufferGfx, glyph, x - 1, y, 0);
			GameCanvas.fonts[font].drawGlyph(GameCanvas.bufferGfx, glyph, x, y - 1, 0);
			GameCanvas.fonts[font].drawGlyph(GameCanvas.bufferGfx, glyph, x, y + 1, 0);
		} else {
			GameCanvas.fonts[font].drawGlyph(GameCanvas.screenGraphics, glyph, x + 1, y, 0);
			GameCanvas.fonts[font].drawGlyph(GameCanvas.screenGraphics, glyph, x - 1, y, 0);
			GameCanvas.fonts[font].drawGlyph(GameCanvas.screenGraphics, glyph, x, y - 1, 0);
			GameCanvas.fonts[font].drawGlyph(GameCanvas.screenGraphics, glyph, x, y + 1, 0);
		}
		if (font == 7) {
			setFontMode(color);
		} else {
			GameCanvas.fonts[8].setPalette(color);
		}
		if (GameCanvas.state == 10) {
			GameCanvas.fonts[font].drawGlyph(GameCanvas.bufferGfx, glyph, x, y, 0);
		} else {
			GameCanvas.fonts[font].drawGlyph(GameCanvas.screenGraphics, glyph, x, y, 0);
		}
	}

	/**
	 * Same outline scheme for a whole text: four 1 px offset passes with outlinePalette, then the
	 * centre pass with palette. x and shift are summed.
	 */
	private static void drawMenu(final int text, final int x, final int shift, final int y, final int width, final int palette, final int outlinePalette, final int align) {
		GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
		setFontMode(outlinePalette);
		drawText(text, shift - 1 + x, y, width, align);
		setFontMode(outlinePalette);
		drawText(text, shift + 1 + x, y, width, align);
		setFontMode(outlinePalette);
		drawText(text, shift + x, y + 1, width, align);
		setFontMode(outlinePalette);
		drawText(text, shift + x, y - 1, width, align);
		setFontMode(palette);
		drawText(text, shift + x, y, width, align);
	}
	
	static {
		// currentMidi and currentWav start at -1, so no sound id counts as already playing.
		// cameraX and cameraY also start at -1.
		GameCanvas.tileColumns = new byte[2];
		GameCanvas.redrawNeeded = true;
		comboKeys = new int[] { 32, 8192, 2048, 128 };
		spritePaths = new String[] { "/spy", "/hair", "/combo", "/weapon", "/mummy", "/ninja", "/spider", "/font_s", "/font_b" };
		GameCanvas.fonts = new Font[9];
		GameCanvas.running = true;
		GameCanvas.musicPending = false;
		itemRowX = new int[] { 34, 68, 102 };
		GameCanvas.needRedraw = true;
		fullRedraw = false;
		flashFlag = false;
		GameCanvas.cameraX = -1;
		GameCanvas.cameraY = -1;
		tileBuffer = new byte[10];
		recordBuffer = new byte[1];
		GameCanvas.musicPlayer = null;
		GameCanvas.currentMidi = -1;
		GameCanvas.currentWav = -1;
		soundStreams = new ByteArrayInputStream[12];
		GameCanvas.viewDirty = true;
	}
}
