/*
 * Drawing helpers shared by the screens: a rectangle overlap test, clipped drawing of part of an
 * image, one-pixel outlined text, and word wrapping. wrapText() measures with the given Font and
 * returns a Vector of line strings. drawWrappedText() passes it the graphics' current font and
 * stacks the lines one font height apart.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    /**
     * Overlap is strict, so rectangles that only share an edge do not intersect. For A at x 0 with
     * width 10 and B at x 10, the overlap runs from 10 to 10, so the result is false.
     */
    static boolean intersects(Rect rectA, Rect rectB) {
        int offsetX = Math.max(rectA.x, rectB.x);
        int offsetY = Math.max(rectA.y, rectB.y);
        int endX = Math.min(rectA.x + rectA.width, rectB.x + rectB.width);
        int endY = Math.min(rectA.y + rectA.height, rectB.y + rectB.height);

        if (offsetX < endX && offsetY < endY) {
            return true;
        }

        return false;
    }

    /**
     * Draws the clipWidth × clipHeight part of the image that starts at its pixel (imgX, imgY),
     * placing it at (clipX, clipY). The image is positioned at (clipX − imgX, clipY − imgY) so
     * that pixel lands on the clip corner. Afterwards the clip becomes the full screen, not its
     * previous value.
     */
    static void drawImageClipped(Graphics graphics, Image image, int imgX, int imgY, int clipX, int clipY, int clipWidth, int clipHeight) {
        try {
            if (image != null) {

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);

                graphics.drawImage(image, clipX - imgX, clipY - imgY, Graphics.LEFT | Graphics.TOP);

                graphics.setClip(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
            } else {
                System.out.println("Image Null");
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            ex.printStackTrace();
        }
    }

    public static void drawOutlinedString(Graphics gfx, int fillColor, int outlineColor, String text, int x, int y, int anchor) {
        // Four copies shifted by one pixel in the outline colour, then the fill on top, give a
        // one-pixel outline.
        gfx.setColor(outlineColor);
        gfx.drawString(text, x + 1, y, anchor);
        gfx.drawString(text, x - 1, y, anchor);
        gfx.drawString(text, x, y + 1, anchor);
        gfx.drawString(text, x, y - 1, anchor);
        gfx.setColor(fillColor);
        gfx.drawString(text, x, y, anchor);
    }

    public static void drawWrappedText(Graphics gfx, String text, int x, int y, int width, int align, int color) {
        gfx.setColor(color);

        // Lines break after spaces, commas, question marks and exclamation marks.
        Vector lines = wrapText(text, gfx.getFont(), width, " ,?!");

        for (int i = 0; i < lines.size(); i++) {
            gfx.drawString((String) lines.elementAt(i), x, y + gfx.getFont().getHeight() * i, align);
        }
    }

    // Splits text into lines no wider than maxWidth, honouring "\n" and preferring to break after a break char.
    public static Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
        Vector lines = new Vector();
        String remaining = text;
        // lineEnd carries over from one line to the next as the starting guess, so the width
        // search steps from the last line's length instead of starting from scratch.
        int lineEnd = 1;
        byte direction = 0;

        try {
            while (!remaining.equals("")) {
                int breakPos;
                // A newline past the first character is ignored (breakPos −1) when the text before
                // it is too wide, so the width search runs instead. With no newline, indexOf
                // already gives −1.
                if ((breakPos = remaining.indexOf("\n")) > 0
                        && font.stringWidth(remaining.substring(0, breakPos)) > maxWidth) {
                    breakPos = -1;
                }

                if (breakPos == -1) {
                    // The whole remainder becomes the last line when the carried guess already
                    // covers it and it fits.
                    if (lineEnd >= remaining.length() && font.stringWidth(remaining) <= maxWidth) {
                        lineEnd = remaining.length();
                    } else {
                        lineEnd = Math.min(lineEnd, remaining.length() - 1);
                        if (font.stringWidth(remaining.substring(0, lineEnd)) > maxWidth) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }

                        if (lineEnd < remaining.length()) {
                            // Steps lineEnd by one in direction until the prefix fits and one more
                            // character would not, or the text end is reached. For example, if 9
                            // characters fit and lineEnd starts at 12, it steps down to 9.
                            while (font.stringWidth(remaining.substring(0, lineEnd)) > maxWidth
                                    || font.stringWidth(remaining.substring(0, lineEnd + 1)) <= maxWidth) {
                                lineEnd += direction;

                                if (lineEnd == remaining.length()) {
                                    break;
                                }
                            }
                        }
                    }

                    // Pulls the end back to just after the last break character in the line,
                    // keeping the width-based end when there is none. This is skipped for the
                    // final line.
                    if (!breakChars.equals("")) {
                        int originalEnd = lineEnd;
                        if (lineEnd < remaining.length()) {
                            boolean foundBreak = false;
                            do {
                                if (breakChars.indexOf(remaining.substring(lineEnd - 1, lineEnd)) != -1) {
                                    foundBreak = true;
                                    break;
                                }
                            } while (--lineEnd != 0);
                            if (!foundBreak) {
                                lineEnd = originalEnd;
                            }
                        }
                    }
                }

                lineEnd = breakPos == -1 ? lineEnd : breakPos;
                lines.addElement(remaining.substring(0, lineEnd));

                if (lineEnd == remaining.length()) {
                    remaining = "";
                } else {
                    // A newline right after the line is consumed and adds an empty line, so
                    // "ab\ncd" gives "ab", "", "cd".
                    if ((remaining = remaining.substring(lineEnd)).substring(0, 1).equals("\n")) {
                        lines.addElement("");
                        remaining = remaining.substring(1);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops wrapping, and the lines gathered so far are returned.
            System.out.println("getSubsection:" + e);
        }

        return lines;
    }
}
