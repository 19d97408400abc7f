/*
 * Draws strings from three sprite-sheet images, one per size, in which the glyphs sit in a grid
 * ten cells wide. drawText measures the string with charWidth and shifts the start for alignment.
 * For each character it then clips drawing to one cell at the pen position and paints the whole
 * sheet, offset so that the cell charIndex picks lands inside the clip. The pen then advances by
 * the proportional width rather than the cell width. measureWidth gives the same sum without
 * drawing, and the sheets load once in the static initializer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text using image-based bitmap fonts instead of built-in MIDP fonts.
 * Three pre-rendered font sheets are used
 * (SmallChars.i, MediumChars.i, LargeChars.i). Each sheet is a grid of
 * characters; {@link #charIndex} maps characters to grid positions, and
 * {@link #charWidth} stores per-character pixel widths for proportional spacing.
 */
public final class BitmapFont
{

    /** Font sheet image for small text (size 1). */
    public static Image smallCharsImage;
    /** Font sheet image for medium text (size 2). */
    public static Image mediumCharsImage;
    /** Font sheet image for large text (other sizes). */
    public static Image largeCharsImage;
    /** Draw width of small font cells in pixels. */
    public static int smallCharWidth = 9;
    /** Draw height of small font cells in pixels. */
    public static int smallCharHeight = 10;
    /** Draw width of medium font cells in pixels. */
    public static int mediumCharWidth = 17;
    /** Draw height of medium font cells in pixels. */
    public static int mediumCharHeight = 13;
    /** Draw width of large font cells in pixels. */
    public static int largeCharWidth = 22;
    /** Draw height of large font cells in pixels. */
    public static int largeCharHeight = 15;


    /**
     * All three loads share one try, so a failure leaves that sheet and every later one null while
     * the earlier ones stay loaded.
     */
    static
    {
        try
        {
            smallCharsImage = Image.createImage("/SmallChars.i");
            mediumCharsImage = Image.createImage("/MediumChars.i");
            largeCharsImage = Image.createImage("/LargeChars.i");
        }
        catch (Exception e)
        {
            // images not loaded stay null
        }
    }

    /**
     * Returns the total pixel width of a string at the given size without drawing.
     */
    public static int measureWidth(String text, int size)
    {
        // Sums charWidth over the characters; an empty string gives 0, and every width is 0 for
        // sizes outside 1-3. Example at size 1: "Mi" is 9 + 6 = 15.
        int width = 0;
        for (int i = 0; i < text.length(); i++)
        {
            width += charWidth(text.charAt(i), size);
        }
        return width;
    }

    /**
     * Draws text using the specified font size and horizontal alignment.
     * The full text width is pre-calculated so the starting X
     * position can be shifted left for centered and right-aligned text.
     * @param textAlign 0=left, 1=center, 2=right
     */
    public static void drawText(Graphics g, String text, int xPos, int yPos, int size, int textAlign)
    {
        // Right-aligned text ends one pixel left of xPos, so its last glyph finishes at xPos - 1.
        if (textAlign == 2)
        {
            xPos = xPos - 1;
        }

        // The caller's clip is saved and put back at the end.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int drawXPos = xPos;
        int cellRow = 0;
        int charWidthVal = 0;
        int cellIndex = 0;

        // Starts at xPos so that totalTextWidth - drawXPos below is the plain sum of advances.
        int totalTextWidth = xPos;
        for (int i = 0; i < text.length(); i++)
        {
            charWidthVal = charWidth(text.charAt(i), size);
            totalTextWidth += charWidthVal;
        }

        // centered text starts far enough left to place center at requested x
        if (textAlign == 0)
        {
            // left-aligned text starts at xPos
        }
        else if (textAlign == 1)
        {
            // Example: "Hi" at size 2 is 12 + 5 = 17 wide, so with xPos 100 drawing starts at 100
            // - 17/2 = 92 under integer division.
            drawXPos = drawXPos - ((totalTextWidth - drawXPos) / 2);
        }
        else
        {
            // Right alignment moves the start left by the whole width, so the text ends at the
            // adjusted xPos.
            drawXPos = drawXPos - ((totalTextWidth - drawXPos));
        }

        for (int i = 0; i < text.length(); i++)
        {
            cellIndex = charIndex(text.charAt(i));
            charWidthVal = charWidth(text.charAt(i), size);
            if (size == 1)
            {
                // The clip is always a whole cell, wider than many advances, so the clips of
                // neighbouring characters overlap by the difference.
                g.setClip(drawXPos, yPos, smallCharWidth, smallCharHeight);
            }
            else if (size == 2)
            {
                g.setClip(drawXPos, yPos, mediumCharWidth, mediumCharHeight);
            }
            else
            {
                g.setClip(drawXPos, yPos, largeCharWidth, largeCharHeight);
            }
            // The sheet index splits into a grid row (index / 10) and column (index - 10 * row).
            cellRow = cellIndex / 10;
            if (size == 1)
            {
                // Shifting the sheet left by column cells and up by row cells puts the wanted
                // cell's top-left at the pen position. Example: 'Z' is index 25, row 2, column 5,
                // so at size 1 the sheet is drawn at (x - 45, y - 20).
                g.drawImage(smallCharsImage, drawXPos - (cellIndex - 10 * cellRow) * smallCharWidth, yPos - smallCharHeight * cellRow, Graphics.TOP | Graphics.LEFT);
            }
            else if (size == 2)
            {
                g.drawImage(mediumCharsImage, drawXPos - (cellIndex - 10 * cellRow) * mediumCharWidth, yPos - mediumCharHeight * cellRow, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(largeCharsImage, drawXPos - (cellIndex - 10 * cellRow) * largeCharWidth, yPos - largeCharHeight * cellRow, Graphics.TOP | Graphics.LEFT);
            }
            // The pen advances by the character's own width, not the cell width, which gives
            // proportional spacing.
            drawXPos = drawXPos + charWidthVal;
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Returns the pixel width of a character at the given font size
     * (sizes 1-3), or 0 for any other size.
     */
    private static int charWidth(char c, int size)
    {
        // Size 1 uses five width classes with 8 as the default; letters are matched in both cases
        // because charIndex gives both cases the same glyph cell.
        if (size == 1)
        {
            if (c == 'M' || c == 'm' || c == 'W' || c == 'w' ||
                    c == '/' || c == '*' || c == '#')
            {
                return 9;
            }
            if (c == 'I' || c == 'i' || c == 'J' || c == 'j')
            {
                return 6;
            }
            if (c == '[' || c == ']' || c == ',')
            {
                return 5;
            }
            if (c == ':' || c == '.' || c == '\'' || c == '!' || c == ' ')
            {
                return 4;
            }
            return 8;
        }
        // Size 2 defaults to 9 pixels for anything not listed, including most digits.
        if (size == 2)
        {
            if (c == 'W' || c == 'w')
            {
                return 17;
            }
            if (c == 'A' || c == 'a' || c == 'K' || c == 'k' ||
                    c == 'Q' || c == 'q' || c == 'V' || c == 'v' ||
                    c == 'X' || c == 'x' || c == 'Y' || c == 'y' ||
                    c == '&' || c == 'M' || c == 'm')
            {
                return 13;
            }
            if (c == 'G' || c == 'g' || c == 'H' || c == 'h' ||
                    c == 'N' || c == 'n' || c == 'O' || c == 'o' ||
                    c == 'R' || c == 'r' || c == 'U' || c == 'u')
            {
                return 12;
            }
            if (c == 'B' || c == 'b' || c == 'C' || c == 'c' ||
                    c == 'D' || c == 'd' || c == 'T' || c == 't' ||
                    c == '4' || c == '#')
            {
                return 11;
            }
            if (c == 'E' || c == 'e' || c == 'J' || c == 'j' ||
                    c == 'P' || c == 'p' || c == 'S' || c == 's' ||
                    c == 'Z' || c == 'z' || c == '?')
            {
                return 10;
            }
            if (c == '1' || c == '*')
            {
                return 8;
            }
            if (c == '-' || c == '[' || c == ']')
            {
                return 7;
            }
            if (c == '/')
            {
                return 6;
            }
            if (c == 'I' || c == 'i' || c == ':' || c == '.' ||
                    c == '\'' || c == '!' || c == ',' || c == ' ')
            {
                return 5;
            }
            return 9;
        }
        // Size 3 falls back to 22, the full large cell width, for anything unlisted, for example
        // 'W' and space.
        if (size == 3)
        {
            if (c == 'M' || c == 'm')
            {
                return 19;
            }
            if (c == 'K' || c == 'k' || c == 'N' || c == 'n' || c == '&')
            {
                return 17;
            }
            if (c == 'G' || c == 'g' || c == 'H' || c == 'h' ||
                    c == 'Q' || c == 'q' || c == 'R' || c == 'r' ||
                    c == 'U' || c == 'u' || c == 'Y' || c == 'y' || c == '@')
            {
                return 16;
            }
            if (c == 'A' || c == 'a' || c == 'B' || c == 'b' ||
                    c == 'D' || c == 'd' || c == 'L' || c == 'l' ||
                    c == 'O' || c == 'o' || c == 'V' || c == 'v' ||
                    c == 'X' || c == 'x')
            {
                return 15;
            }
            if (c == 'C' || c == 'c' || c == 'E' || c == 'e' ||
                    c == 'P' || c == 'p' || c == '3' || c == '#')
            {
                return 14;
            }
            if (c == 'F' || c == 'f' || c == 'T' || c == 't' ||
                    c == 'Z' || c == 'z')
            {
                return 13;
            }
            if (c == 'J' || c == 'j' || c == 'S' || c == 's' ||
                    c == '2' || c == '4' || c == '7' || c == '0')
            {
                return 12;
            }
            if (c == '5' || c == '6' || c == '8' || c == '9' || c == '$')
            {
                return 11;
            }
            if (c == '1' || c == '?')
            {
                return 10;
            }
            if (c == 'I' || c == 'i' || c == '/' || c == '*')
            {
                return 9;
            }
            if (c == '[' || c == ']' || c == '!')
            {
                return 7;
            }
            if (c == ':' || c == '.' || c == '\'' || c == ',')
            {
                return 5;
            }
            return 22;
        }
        // Any other size measures every character as 0 wide.
        return 0;
    }

    /**
     * Maps a character to its index in the font sheet grid.
     * Uppercase A-Z = 0-25, lowercase a-z = 0-25, digits 1-9 = 26-34,
     * 0 = 35, then punctuation and symbols from index 36 onward.
     */
    private static int charIndex(char c)
    {
        // Case is folded, so 'a' and 'A' both give 0 and share one glyph cell.
        if (c >= 'A' && c <= 'Z')
        {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z')
        {
            return c - 'a';
        }
        if (c >= '1' && c <= '9')
        {
            return 26 + (c - '1');
        }
        // '0' follows '9' at index 35, which is row 3, column 5 of the grid.
        if (c == '0')
        {
            return 35;
        }
        if (c == ':')
        {
            return 36;
        }
        if (c == '$')
        {
            return 37;
        }
        if (c == '(')
        {
            return 38;
        }
        if (c == ')')
        {
            return 39;
        }
        if (c == '.')
        {
            return 40;
        }
        if (c == '/')
        {
            return 41;
        }
        if (c == '&')
        {
            return 42;
        }
        // Double and single quotes share cell 43.
        if (c == '"' || c == '\'')
        {
            return 43;
        }
        if (c == '@')
        {
            return 44;
        }
        if (c == '!')
        {
            return 45;
        }
        if (c == ',')
        {
            return 46;
        }
        if (c == '?')
        {
            return 47;
        }
        if (c == '*')
        {
            return 48;
        }
        if (c == '#')
        {
            return 49;
        }
        // Every unmapped character, including space, falls to index 50, row 5, column 0.
        return 50;
    }
}
