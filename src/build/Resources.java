import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Writes every resource GameCanvas opens: the texts, cells, banks, maps, scenes, scripts and
 * sounds, and blank placeholder pictures. Run by the build: java Resources.java CLASSES VERSION
 * TARGET, the last the folder for the jar's manifest and the JAD.
 */
public final class Resources {
	static File out;

	public static void main(final String[] args) throws IOException {
		Resources.out = new File(args[0]);
		Resources.out.mkdirs();
		final String version = args[1];
		texts(version);
		banks();
		cells();
		maps();
		scenes();
		sounds();
		for (final String name : new String[] { "icon", "gameloft", "woohp", "item", "interface", "shadow", "cover", "ring", "help", "sand", "shelf", "misc", "backactor", "tree", "snow", "space", "door" }) {
			write(name + ".png", picture(16, 16, 1));
		}
		write("splash.png", picture(130, 130, 2));
		write("loading_1.png", picture(8, 8, 3));
		write("loading_2.png", picture(107, 9, 4));
		for (int kit = 1; kit <= 3; ++kit) {
			write("tilekit" + kit + "_b.png", picture(32, 8, 5 + kit));
			write("tilekit" + kit + "_f.png", picture(32, 8, 9 + kit));
		}
		// The jar's manifest and the JAD describe the MIDlet alike; the JAD also names the jar
		final String manifest = "MIDlet-1: TS, /icon.png, TS\nMIDlet-Name: TS\nMIDlet-Vendor: TS\nMIDlet-Version: " + version
				+ "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
		Files.write(Paths.get(args[2], "MANIFEST.MF"), manifest.getBytes(StandardCharsets.ISO_8859_1));
		Files.write(Paths.get(args[2], "ts.jad"), (manifest + "MIDlet-Jar-URL: ts.jar\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Text ids as DESIGN.md lists them. Glyph codes: 0-9 digits, 10-35 A-Z, -2 space, -1 line end,
	 * 49 '.', 39 ('|') ends an about page, 64 / 66 ('{' / '}') switch the highlight, -3 ('#') the
	 * version marker. Dialog lines start with a 3 byte header: speaker, mood, space.
	 */
	static void texts(final String version) throws IOException {
		final String[] texts = new String[103];
		java.util.Arrays.fill(texts, "");
		texts[0] = "SPY TRIO\nVERSION " + " ".repeat(version.length()) + "#\n\nA STEALTH GAME\nFOR PHONES.|THREE AGENTS,\nEIGHT STAGES,\nONE CASE.|THANKS FOR\nPLAYING.";
		texts[1] = "SPY TRIO";
		texts[2] = "LOADING";
		texts[3] = "2 JUMPS, 4 AND 6 WALK, 5 ATTACKS. REACH THE END OF EACH STAGE. THE RIGHT SOFT KEY PAUSES.";
		texts[4] = "STAGE";
		texts[5] = "ON";
		texts[6] = "OFF";
		texts[7] = "NO";
		texts[8] = "YES";
		texts[9] = "BACK";
		texts[10] = "SELECT";
		texts[11] = "BACK";
		texts[13] = "SKIP";
		texts[14] = "NEXT";
		texts[17] = "RESUME";
		texts[18] = "SOUND";
		texts[19] = "HELP";
		texts[20] = "RESTART";
		texts[21] = "MAIN MENU";
		texts[22] = "EXIT";
		texts[25] = "SOUND ON?";
		texts[26] = "START A NEW GAME?";
		texts[27] = "EXIT THE GAME?";
		texts[28] = "RESTART THE STAGE?";
		texts[29] = "BACK TO THE MAIN MENU?";
		texts[30] = "RUBY";
		texts[31] = "JADE";
		texts[32] = "MAYA";
		texts[33] = "CHOOSE YOUR SPY";
		final String[] intro = { "JH THE AGENCY NEEDS ITS BEST.", "CH RUBY, READY.", "SH JADE, READY.", "AH MAYA, READY.",
				"JT TAKE THESE GADGETS.", "CE A WATCH!", "SL A BELT!", "AA A COMPACT!", "JF CHOOSE WHO GOES FIRST." };
		System.arraycopy(intro, 0, texts, 34, intro.length);
		texts[43] = "NH SOMEONE IS HERE.";
		texts[44] = "JT I KNOW WHAT YOU SEEK.";
		texts[45] = "RS THEN TELL US {WHERE}.";
		texts[70] = "JH THE CASE IS CLOSED.";
		texts[71] = "CH WE DID IT!";
		texts[74] = "JH A SIGNAL CAME FROM THE OLD MUSEUM.";
		texts[75] = "JT ITS OWNER HAS GONE MISSING.";
		texts[76] = "JF THREE AGENTS ARE CALLED IN.";
		texts[77] = "JH THE SIGNAL FADES.";
		texts[78] = "JH THE CITY IS QUIET.";
		texts[79] = "JH THE AGENTS FLY HOME.";
		texts[80] = "CH GOOD WORK, TEAM.";
		texts[81] = "SE I NEED A HOLIDAY.";
		texts[82] = "AL SEE YOU NEXT CASE.";
		final String[] stages = { "MUSEUM", "DOCKS", "DESERT", "PEAKS", "LODGE", "GLACIER", "STATION", "ORBIT" };
		System.arraycopy(stages, 0, texts, 83, stages.length);
		texts[92] = "STAGE";
		texts[93] = "CLEAR";
		texts[94] = "WELL DONE";
		final String[] menu = { "NEW GAME", "STAGES", "SOUND", "HELP", "ABOUT", "EXIT", "ON", "OFF" };
		System.arraycopy(menu, 0, texts, 95, menu.length);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(file);
		data.writeShort(0);
		data.writeByte(83);
		data.writeByte(texts.length);
		for (final String text : texts) {
			for (final char c : text.toCharArray()) {
				body.write(glyph(c));
			}
			data.writeShort(body.size());
		}
		body.writeTo(data);
		write("s", file.toByteArray());
	}

	static int glyph(final char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'A' && c <= 'Z') {
			return c - 'A' + 10;
		}
		final int at = " \n#.|{},?!:'".indexOf(c);
		return new int[] { -2, -1, -3, 49, 39, 64, 66, 40, 41, 42, 43, 44 }[at];
	}

	// Bank glyph count, width and height: spy, hair, combo, weapon, mummy, ninja, spider, font_s, font_b
	static final String[] BANKS = { "spy", "hair", "combo", "weapon", "mummy", "ninja", "spider", "font_s", "font_b" };
	static final int[][] GLYPHS = { { 72, 12, 24 }, { 72, 12, 6 }, { 12, 10, 10 }, { 4, 16, 4 }, { 4, 14, 20 }, { 4, 14, 20 }, { 4, 14, 12 }, { 94, 4, 5 }, { 94, 6, 7 } };

	/**
	 * A bank: u16 glyph count, x, y (u16) and width, height (u8) each, u8 palette count, u8
	 * colours, 0xRRGGBB per colour, u16 sheet width and height, then one colour index a pixel.
	 * Placeholder glyphs are plain boxes of colour 1, side by side; each palette colours them
	 * differently, and index 11 is the see-through one.
	 */
	static void banks() throws IOException {
		for (int b = 0; b < BANKS.length; ++b) {
			final int count = GLYPHS[b][0], width = GLYPHS[b][1], height = GLYPHS[b][2];
			final ByteArrayOutputStream file = new ByteArrayOutputStream();
			final DataOutputStream data = new DataOutputStream(file);
			data.writeShort(count);
			for (int i = 0; i < count; ++i) {
				data.writeShort(i * width);
				data.writeShort(0);
				data.writeByte(width);
				data.writeByte(height);
			}
			data.writeByte(6);
			data.writeByte(16);
			for (int p = 0; p < 6; ++p) {
				// Text palettes: white, grey, yellow highlight, pale blue, black outline, red
				final int text = new int[] { 0xFFFFFF, 0x999999, 0xFFE000, 0xC0F0FF, 0x000000, 0xFF4040 }[p];
				for (int c = 0; c < 16; ++c) {
					data.writeInt(c != 1 ? 0 : b >= 7 ? text : Color.HSBtoRGB((b * 5 + p) / 12f, 0.6f, b == 1 ? 0.3f : 1f) & 0xFFFFFF);
				}
			}
			data.writeShort(count * width);
			data.writeShort(height);
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < count * width; ++x) {
					data.writeByte(1);
				}
			}
			write(BANKS[b], file.toByteArray());
		}
	}

	/**
	 * "/a": u16 cell count, then per cell u16 length and the body Stage.load reads: u8 bank (255
	 * for an own picture), u8 frame count, x offset, y offset, width, height per frame, and for an
	 * own picture u16 length and PNG bytes with the frames side by side.
	 */
	static void cells() throws IOException {
		// The bank each cell draws: spies, hair, attack, HUD icons, enemies 4-6, fonts, items
		final int[] bank = { 0, 1, 3, 2, 5, 6, 4, 7, 8, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 255, 2, 2, 2, 2, 2, 255, 2 };
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(file);
		data.writeShort(bank.length);
		for (int c = 0; c < bank.length; ++c) {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(bank[c]);
			final int[][] frames;
			if (c == 22) {
				frames = new int[48][];
				for (int f = 0; f < 48; ++f) {
					// Faces and portraits stand on their anchor, as the HUD and panel draw them
					frames[f] = new int[] { 0, -18, 18, 18 };
				}
				frames[0] = new int[] { 1, -18, 127, 18 };
				for (int f = 4; f < 10; ++f) {
					frames[f] = new int[] { -3, -24, 28, 24 };
				}
				frames[37] = new int[] { 0, 0, 7, 7 };
				frames[39] = new int[] { 1, -34, 127, 34 };
				frames[40] = new int[] { -6, -24, 12, 24 };
				frames[42] = new int[] { 0, -4, 30, 10 };
			} else if (c == 28) {
				// The story pictures, drawn at the centre of the space between the bars
				frames = new int[][] { { -60, -30, 120, 58 }, { -60, -30, 120, 58 } };
			} else {
				final int[] glyph = GLYPHS[bank[c]];
				frames = new int[glyph[0]][];
				for (int f = 0; f < glyph[0]; ++f) {
					frames[f] = (c == 7 || c == 8) ? new int[] { 0, 0, glyph[1], glyph[2] } : new int[] { -glyph[1] / 2, c == 1 ? -26 : -glyph[2], glyph[1], glyph[2] };
				}
			}
			body.write(frames.length);
			int width = 0;
			int height = 0;
			for (final int[] frame : frames) {
				for (final int value : frame) {
					body.write(value);
				}
				width += frame[2];
				height = Math.max(height, frame[3]);
			}
			if (bank[c] == 255) {
				final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				final java.awt.Graphics g = image.getGraphics();
				int x = 0;
				for (int f = 0; f < frames.length; ++f) {
					g.setColor(Color.getHSBColor(f / (float)frames.length, 0.5f, 0.9f));
					g.fillRect(x, 0, frames[f][2], frames[f][3]);
					x += frames[f][2];
				}
				final byte[] png = png(image);
				new DataOutputStream(body).writeShort(png.length);
				body.write(png);
			}
			data.writeShort(body.size());
			body.writeTo(data);
		}
		write("a", file.toByteArray());
	}

	static final int WIDTH = 64;
	static final int HEIGHT = 20;

	/**
	 * "/p", entry per stage: one byte, then back tiles, front tiles and collision, each u16 width,
	 * u16 height, 2 bytes and a code per tile. Ground on the two bottom rows with a pit, a block
	 * to jump, walls at both edges and the end-of-stage code 2 at the far end. On the stages that
	 * scroll by themselves the end zone is a whole view wide, so the view's edge carries the spy
	 * into it before the camera passes the map's end.
	 */
	static void maps() throws IOException {
		final byte[][] entries = new byte[8][];
		for (int stage = 0; stage < 8; ++stage) {
			final boolean scrolls = stage == 3 || stage == 7;
			final byte[][] layers = new byte[3][WIDTH * HEIGHT];
			for (int y = 0; y < HEIGHT; ++y) {
				for (int x = 0; x < WIDTH; ++x) {
					final boolean ground = y == 19 || (y == 18 && (x < 20 || x > 22));
					final boolean block = !scrolls && x >= 34 && x <= 35 && y >= 16 && y <= 17;
					final boolean wall = x == 0 || x == WIDTH - 1;
					final boolean end = x >= WIDTH - (scrolls ? 16 : 4) && !ground && !wall;
					final int i = y * WIDTH + x;
					layers[0][i] = (byte)(ground ? 1 : (end ? 3 : 0));
					layers[1][i] = (byte)(block || wall ? 2 | (x & 1) << 7 : 255);
					layers[2][i] = (byte)(ground || block || wall ? 1 : (end ? 2 : 255));
				}
			}
			final ByteArrayOutputStream entry = new ByteArrayOutputStream();
			final DataOutputStream data = new DataOutputStream(entry);
			data.writeByte(0);
			for (final byte[] layer : layers) {
				data.writeShort(WIDTH);
				data.writeShort(HEIGHT);
				data.writeShort(0);
				data.write(layer);
			}
			entries[stage] = entry.toByteArray();
		}
		write("p", framed(entries));
	}

	/**
	 * "/c": entries 0-7 the stages' scene records, entry 8 the scripts. A record: u16 length,
	 * kind, character, flags (0x08 may spawn, 0x04 anywhere), x, y (u16), facing, the spawn box
	 * left, top, right, bottom (u16), cursorPos, cursorMax.
	 */
	static void scenes() throws IOException {
		final byte[][] entries = new byte[9][];
		for (int stage = 0; stage < 8; ++stage) {
			final ByteArrayOutputStream records = new ByteArrayOutputStream();
			int count = 0;
			// The spies stand together at the start: records 0-2
			for (int c = 0; c < 3; ++c, ++count) {
				record(records, 0, c, 0x0C, 16 + c * 16, 144, 0, 0, 0);
			}
			// Record 3, the enemy of the stage group, and record 4, the item every stage has
			record(records, stage < 3 ? 6 : (stage < 6 ? 4 : 5), 0, 0x08, 216, 144, 1, 0, 0);
			record(records, 9, 0, 0x08, 112, 144, 0, 0, 0);
			count += 2;
			if (stage < 3) {
				record(records, 11, 0, 0x08, 240, 144, 0, 0, 0);
				record(records, 23, 0, 0x08, 400, 144, 0, 0, 0);
				count += 2;
			} else if (stage >= 6) {
				record(records, 15, 0, 0x08, 240, 144, 0, 0, 0);
				++count;
			}
			if (stage == 0) {
				// Record 7 speaks lines 43-45 when the first script flips it; record 8 starts it
				record(records, 22, 0, 0x08, 340, 144, 0, 43, 45);
				record(records, 29, 0, 0x08, 296, 144, 0, 1, 0);
				count += 2;
			} else if (stage == 1) {
				// Record 7 is flipped, so its script hands control to a spy that stands by and
				// wakes record 8, which sleeps until then and starts the third script
				record(records, 29, 0, 0x08, 72, 144, 1, 2, 0);
				record(records, 29, 0, 0x08, 104, 144, 0, 3, 1);
				count += 2;
			}
			final ByteArrayOutputStream entry = new ByteArrayOutputStream();
			new DataOutputStream(entry).writeShort(count);
			records.writeTo(entry);
			entries[stage] = entry.toByteArray();
		}
		// Script commands: type (0 camera, 1 actor), 0 to wait for the one before or -1 to run
		// with it, duration, then camera x, y in 16 px or the actor's record, frame, flip
		final byte[][] scripts = {
				{ 0, 0, 6, 18, 3, 0, 0, 0, 1, 0, 6, 7, 40, 0, 0, 0, 1, -1, 6, 0, 4, 0, 0, 0, 1, -1, 6, 1, 4, 0, 0, 0, 1, -1, 6, 2, 4, 0, 0, 0,
						1, -1, 6, 3, 1, 0, 0, 0, 1, 0, 1, 7, 40, 1, 0, 0, 0, 0, 6, 14, 3, 0, 0, 0 },
				{ 0, 0, 4, 0, 3, 0, 0, 0, 1, 0, 6, 0, 4, 1, 0, 0, 1, -1, 6, 1, 4, 1, 0, 0, 1, -1, 6, 2, 4, 1, 0, 0 },
				{ 0, 0, 6, 6, 3, 0, 0, 0, 0, 0, 6, 1, 3, 0, 0, 0 } };
		final ByteArrayOutputStream entry = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(entry);
		data.writeShort(scripts.length);
		for (final byte[] script : scripts) {
			data.writeShort(script.length);
			data.write(script);
		}
		entries[8] = entry.toByteArray();
		write("c", framed(entries));
	}

	static void record(final ByteArrayOutputStream records, final int kind, final int character, final int flags, final int x, final int y, final int facing, final int cursorPos, final int cursorMax) throws IOException {
		final DataOutputStream data = new DataOutputStream(records);
		data.writeShort(18);
		data.writeByte(kind);
		data.writeByte(character);
		data.writeByte(flags);
		data.writeShort(x);
		data.writeShort(y);
		data.writeByte(facing);
		// A box no bigger than the actor's on-screen margin, so it never spawns where it is
		// dropped again at once
		data.writeShort(x - 16);
		data.writeShort(y - 16);
		data.writeShort(x + 16);
		data.writeShort(y);
		data.writeByte(cursorPos);
		data.writeByte(cursorMax);
	}

	/**
	 * "/sound.bin": entries 0-1 short WAV effects, 2-11 short MIDI tunes.
	 */
	static void sounds() throws IOException {
		final byte[][] entries = new byte[12][];
		for (int sound = 0; sound < 12; ++sound) {
			final ByteArrayOutputStream file = new ByteArrayOutputStream();
			final DataOutputStream data = new DataOutputStream(file);
			if (sound < 2) {
				final int samples = 1600;
				data.writeBytes("RIFF");
				data.writeInt(Integer.reverseBytes(36 + samples));
				data.writeBytes("WAVEfmt ");
				data.writeInt(Integer.reverseBytes(16));
				data.writeShort(Short.reverseBytes((short)1));
				data.writeShort(Short.reverseBytes((short)1));
				data.writeInt(Integer.reverseBytes(8000));
				data.writeInt(Integer.reverseBytes(8000));
				data.writeShort(Short.reverseBytes((short)1));
				data.writeShort(Short.reverseBytes((short)8));
				data.writeBytes("data");
				data.writeInt(Integer.reverseBytes(samples));
				for (int i = 0; i < samples; ++i) {
					data.writeByte((i / (10 + sound * 6)) % 2 == 0 ? 96 : 160);
				}
			} else {
				final ByteArrayOutputStream track = new ByteArrayOutputStream();
				for (int i = 0; i < 4; ++i) {
					final int note = 60 + (sound * 3 + i * 4) % 12;
					track.write(new byte[] { 0, (byte)0x90, (byte)note, 80, 48, (byte)0x80, (byte)note, 0 });
				}
				track.write(new byte[] { 0, (byte)0xFF, 0x2F, 0 });
				data.writeBytes("MThd");
				data.writeInt(6);
				data.writeShort(0);
				data.writeShort(1);
				data.writeShort(96);
				data.writeBytes("MTrk");
				data.writeInt(track.size());
				track.writeTo(data);
			}
			entries[sound] = file.toByteArray();
		}
		write("sound.bin", framed(entries));
	}

	// openStream's framing: u16 entry count, u32 end offsets, then the entries
	static byte[] framed(final byte[][] entries) throws IOException {
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(file);
		data.writeShort(entries.length);
		int end = 0;
		for (final byte[] entry : entries) {
			end += entry.length;
			data.writeInt(end);
		}
		for (final byte[] entry : entries) {
			data.write(entry);
		}
		return file.toByteArray();
	}

	// A blank placeholder: 8 px wide boxes of alternating shades of one colour
	static byte[] picture(final int width, final int height, final int hue) throws IOException {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				image.setRGB(x, y, Color.HSBtoRGB(hue / 13f, 0.5f, (x / 8) % 2 == 0 ? 0.8f : 0.6f));
			}
		}
		return png(image);
	}

	static byte[] png(final BufferedImage image) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static void write(final String name, final byte[] bytes) throws IOException {
		Files.write(new File(Resources.out, name).toPath(), bytes);
	}
}
