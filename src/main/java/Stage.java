import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One cell of "/a": the frames that actors of one type show. Body: u8 bank (255 for a cell with
 * its own picture), u8 frame count, 4 signed bytes a frame (x and y offset from the anchor,
 * width, height), then for an own picture a u16 length and the PNG bytes, frames side by side.
 */
public final class Stage {
	public byte[] frameTable;
	// The bank this cell draws, or null for a cell with its own picture
	public Font palette;
	public Image pixels;
	private int bank;
	private byte[] png;

	void load(final DataInputStream stream) throws Exception {
		this.bank = stream.readUnsignedByte();
		this.frameTable = new byte[stream.readUnsignedByte() * 4];
		stream.readFully(this.frameTable);
		if (this.bank == 255) {
			this.png = new byte[stream.readUnsignedShort()];
			stream.readFully(this.png);
		}
	}

	// Called every frame for some cells, so only what is missing is built
	void init() {
		if (this.bank != 255) {
			this.palette = GameCanvas.fonts[this.bank];
		} else if (this.pixels == null) {
			this.pixels = Image.createImage(this.png, 0, this.png.length);
		}
	}

	void draw(final int frame, final int x, final int y, final boolean flipX, final boolean flipY) {
		final int width = this.frameTable[frame * 4 + 2];
		final int height = this.frameTable[frame * 4 + 3];
		// Offsets mirror with the frame. Mirror and vertical flip together make TRANS_ROT180.
		final int left = flipX ? x - this.frameTable[frame * 4] - width : x + this.frameTable[frame * 4];
		final int top = flipY ? y - this.frameTable[frame * 4 + 1] - height : y + this.frameTable[frame * 4 + 1];
		final int transform = (flipX ? Sprite.TRANS_MIRROR : 0) | (flipY ? Sprite.TRANS_MIRROR_ROT180 : 0);
		// The clip is the frame's own box within the 130 x 112 view (or the strip translated
		// below it), whatever was drawn before; callers set theirs again
		GameCanvas.screenGraphics.setClip(0, 0, 130, 112);
		GameCanvas.screenGraphics.clipRect(left, top, width, height);
		if (this.palette != null) {
			this.palette.drawGlyph(GameCanvas.screenGraphics, frame, left, top, transform);
		} else if (this.pixels != null) {
			int source = 0;
			for (int i = 0; i < frame; ++i) {
				source += this.frameTable[i * 4 + 2];
			}
			GameCanvas.screenGraphics.drawRegion(this.pixels, source, 0, width, height, transform, left, top, Graphics.TOP | Graphics.LEFT);
		}
	}
}
