package game.rpg;

import javax.microedition.lcdui.Font;

/**
 * Public class holding static items used for display of components
 *
 */
public final class UiStyle {
	public static final byte[] sizes = { 
		10, 10, 20, 9
	};

	public static final int colors[] = { 
		0x60686C, 0x70787C
	};
	/**
	 * fontHeight is read from font, so it must stay declared below it.
	 */
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int fontHeight = font.getHeight();
	/**
	 * Both start at 0; Monster uses screenWidth for its activation window and wander target.
	 */
	static int screenWidth = 0;
	static int screenHeight = 0;

	static {
		byte[] altSizes = { 
		    9, 7, 9, 9
		};
		int fullCols[][] = {
			{0xE8ECF8, 0xC0C9E8, 0xD8DEF0}, 
			{0xF0E7F9, 0xD5BDEA, 0xE3D6F1}
		};
		int menuCols[][] = { 
			{ 0x000000, 0xFFFFFF }, 
			{ 0xF6320C, 0xF6900C }, 
			{ 0x4CBB79, 0x32EA32 }
		};
		int selCols[] = { 0xFFFEFB, 0xFFB503 };
		byte creditsCircleX[] = { 50, 30, 70 }; 
		byte creditsCircleY[][] = {
			{}, {}, {}, {}, {}
		};
		int[] waveX = {
			 0,  11,  20,  29,  37,  43,  49,  53,  56,  59,  61,
			61,  59,  56,  53,  49,  43,  37,  29,  20,  11,
		};
		int[] fourDirX = { -1, 1, 0, 0 };
		int[] fourDirY = { 0, 0, -1, 1 };
	}
}
