import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite bank: glyphs cut from one indexed-colour sheet with several palettes. File layout: u16
 * glyph count, then x, y (u16) and width, height (u8) per glyph, u8 palette count, u8 colours per
 * palette, the palettes as 0xRRGGBB ints, u16 sheet width and height, then one index per pixel.
 */
public final class Font {
	// Width of the glyph drawn last, which drawText advances by
	static int spacing;
	private short[] glyphX;
	private short[] glyphY;
	private byte[] glyphWidth;
	private byte[] glyphHeight;
	private int[][] palettes;
	private int sheetWidth;
	private int sheetHeight;
	private byte[] sheet;
	private Image[] images;
	private int current;

	void load(final String path) {
		try {
			final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			final int count = stream.readUnsignedShort();
			this.glyphX = new short[count];
			this.glyphY = new short[count];
			this.glyphWidth = new byte[count];
			this.glyphHeight = new byte[count];
			for (int i = 0; i < count; ++i) {
				this.glyphX[i] = stream.readShort();
				this.glyphY[i] = stream.readShort();
				this.glyphWidth[i] = stream.readByte();
				this.glyphHeight[i] = stream.readByte();
			}
			this.palettes = new int[stream.readUnsignedByte()][stream.readUnsignedByte()];
			for (int p = 0; p < this.palettes.length; ++p) {
				for (int c = 0; c < this.palettes[p].length; ++c) {
					this.palettes[p][c] = stream.readInt();
				}
			}
			this.sheetWidth = stream.readUnsignedShort();
			this.sheetHeight = stream.readUnsignedShort();
			this.sheet = new byte[this.sheetWidth * this.sheetHeight];
			stream.readFully(this.sheet);
			stream.close();
		} catch (Exception ex) {}
	}

	/**
	 * Builds one image per palette with colour index transparent see-through, and makes palette
	 * current.
	 */
	void init(final int palette, final int transparent) {
		this.images = new Image[this.palettes.length];
		final int[] rgb = new int[this.sheet.length];
		for (int p = 0; p < this.palettes.length; ++p) {
			for (int i = 0; i < rgb.length; ++i) {
				final int index = this.sheet[i] & 0xFF;
				rgb[i] = (index == transparent) ? 0 : (0xFF000000 | this.palettes[p][index]);
			}
			this.images[p] = Image.createRGBImage(rgb, this.sheetWidth, this.sheetHeight, true);
		}
		this.current = palette;
	}

	void setPalette(final int palette) {
		this.current = palette;
	}

	// An unloaded bank draws nothing until init builds its images again
	void drawGlyph(final Graphics graphics, final int glyph, final int x, final int y, final int transform) {
		spacing = this.glyphWidth[glyph];
		if (this.images != null) {
			graphics.drawRegion(this.images[this.current], this.glyphX[glyph], this.glyphY[glyph], spacing, this.glyphHeight[glyph], transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	void unload() {
		this.images = null;
	}

	void release() {
		this.unload();
		this.sheet = null;
		this.palettes = null;
	}
}
