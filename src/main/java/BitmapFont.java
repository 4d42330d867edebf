import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Custom font rendering system.
 */

public final class BitmapFont
{
    // Glyph images for the different character sets
    private static Image [] fonts = new Image [6];

    // Symbol offsets for the different character sets
    private static final int [] _rsym1 = new int []
    {-1,4,9,13,21,25,30,37,47,54,63,71,80,88,97,105,113,
            122,135,157,162,169,174};
    /**
     * Each symbol table has one more entry than _syms has characters, so glyph k spans sym[k] to
     * sym[k+1]; the leading -1 widens the first glyph by one column.
     */
    private static final int [] _rsym0 = new int []
    {-1,4,9,13,21,25,30,37,47,54,63,71,80,88,97,105,113,
            122,135,157,162,169,174};
    /**
     * This table belongs to the smaller style 2, whose glyphs are 12 pixels high.
     */
    private static final int [] _rsym2 = new int []
    {-1,3,6,10,16,19,22,27,34,39,45,51,58,64,71,77,84,
            91,101,120,123,128,132};

    // Character offsets for the different character sets
    private static final int [] _roff1 = new int []
    {0,10,20,30,37,48,56,67,76,84,92,101,111,
            122,130,141,150,159,168,177,186,
            198,207,217,226,238,250,261,272,
            281,290,302,311,320,328,338,342,
            349,357,366,375,384,393,403,413,
            424,433,441,451};
    /**
     * Each offset table has one more entry than _alph has letters; letter k occupies columns
     * off[k] to off[k+1] of the strip image.
     */
    private static final int [] _roff0 = new int []
    {0,10,20,30,37,48,56,67,76,84,92,101,111,
            122,130,141,150,159,168,177,186,
            198,207,217,226,238,250,261,272,
            281,290,302,311,320,328,338,342,
            349,357,366,375,384,393,403,413,
            424,433,441,451};
    private static final int [] _roff2 = new int []
    {0,8,15,22,29,37,45,54,60,67,74,81,89,98,105,
            112,119,126,132,140,148,158,166,174,
            181,191,202,211,220,227,233,242,
            249,256,263,270,274,279,286,293,301,
            308,315,322,329,339,347,354,364};

    // The symbol glyphs (punctuation, digits and space)
    private static final String _syms = ".,!?:;-0123456789@\u00a9'+ ";

    // The letter glyphs
    private static final String _alph = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044fdfgijlnqrsuvwyz";

    // The text width
    private int m_w;

    // The type of font
    public int m_type;

    // The string to draw
    private String m_text;

    // The character codes
    private int [] m_codes;

    // Constructor / no-arg
    public BitmapFont ()
    {

    }

    // Constructor
    public BitmapFont (String   s,
                       int      font)
    {
        // A null string leaves the object empty, so draw does nothing and toString returns null.
        init(s, font);
    }

    // Method to init
    public final void init (String   s,
                            int      font)
    {
        // Clear first
        reset();

        // Make sure we don't get here without a string
        if (s == null)
        {
            // No string
            return;
        }
        else
        {
            // Set the type
            m_type = font;
        }

        // Hold any general information
        int [] off, sym;

        // Normalize the string
        s = s.toLowerCase();

        // Set the actual string
        m_text = s;

        // Load the glyph images on first use
        if (fonts [0] == null)
        {
            // Images are shared across all instances and loaded once; the check on slot 0 alone
            // assumes all six load together.
            fonts [0] = MainCanvas.loadImage(4898, 984, 0);
            fonts [1] = MainCanvas.loadImage(5882, 919, 0);
            fonts [2] = MainCanvas.loadImage(6801, 582, 0);
            fonts [3] = MainCanvas.loadImage(7383, 470, 0);
            fonts [4] = MainCanvas.loadImage(8185, 470, 0);
            fonts [5] = MainCanvas.loadImage(7853, 332, 0);
        }

        // Create the codes
        m_codes = new int [s.length()];
        // The width starts at 1 and the loop subtracts 1 per character, so n glyphs overlap by one
        // column each; glyph widths 10 and 7 give 1 - 2 + 17 = 16.
        m_w = 1;

        // Only styles 0, 1 and 2 set tables; any other style leaves them null and the width loop
        // fails on the first character.
        sym = null;
        off = null;

        // Set based on the type
        switch (m_type)
        {
            // Type 0
            case 0:
                sym = _rsym0;
                off = _roff0;
                break;
            // Type 1
            case 1:
                sym = _rsym1;
                off = _roff1;
                break;
            // Type 2
            case 2:
                sym = _rsym2;
                off = _roff2;
                break;
        }

        // Handle the string
        for (int i = 0; i < m_codes.length; ++i)
        {
            // Initialize the width
            --m_w;

            // Hold the current character
            char c = s.charAt(i);

            // See if we can map the character to a code
            m_codes[i] = _alph.indexOf(c);

            // Check for match
            if (m_codes[i] < 0)
            {
                // Check the symbol table
                m_codes[i] = _syms.indexOf(c);

                // Check for a match
                if (m_codes[i] < 0)
                {
                    // We couldn't use that character
                    m_codes[i] = _syms.length() - 1;
                }

                // Mark the character as a symbol
                m_w += sym[m_codes[i] + 1] - sym[m_codes[i]];
                // The sign bit marks a symbol code so draw can pick the symbol strip; the low bits
                // keep the index into _syms.
                m_codes[i] |= Integer.MIN_VALUE;
            }
            else
            {
                // Mark the character as a normal character
                m_w += off[m_codes[i] + 1] - off[m_codes[i]];
            }
        }

        // The string has been initialized
    }

    // Method to clear memory
    public final void reset ()
    {
        // Reset the string information
        m_text = null;

        // Reset the string codes
        m_codes = null;
    }

    // Method to draw bitmap
    public final void draw (Graphics g,
                            int      x,
                            int      y,
                            int      anch)
    {
        // If there is no string, then just quit
        if (m_text == null)
        {
            // Soft error
            return;
        }

        // Set the clip
        g.clipRect(0, 0, 240, 320);

        // Hold the clip
        int cx = g.getClipX();
        // The caller's clip is saved so each glyph can start from it and the original is restored
        // after drawing.
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Hold the x and y
        int sx = x;
        // sy is the top edge of the glyph row; with BOTTOM it moves up by the style height.
        int sy = y;

        // Hold the offset tables
        int [] t;
        int [] sym;

        // Hold the width and height
        int w, h = 0;

        // Hold the glyph image
        Image g1 = null;

        // Hold the offsets
        int o1;

        // Initialize the height
        switch (m_type)
        {
            // Type 0
            case 0: h = 14; break;
            // Type 1
            case 1: h = 14; break;
            // Type 2
            case 2: h = 12; break;
        }

        // Handle the y position
        if ((anch & Graphics.BOTTOM) != 0)
        {
            // Bottom anchored
            sy -= h;
        }

        // Handle the x position
        if ((anch & Graphics.HCENTER) != 0)
        {
            // Center the string
            sx -= m_w >> 1;
        }
        else if ((anch & Graphics.RIGHT) != 0)
        {
            // Right anchored
            sx -= m_w;
        }

        // Initialize the tables
        t = null;
        // Draw picks tables again from m_type, so changing m_type after init can mismatch the
        // stored width and codes.
        sym = null;

        switch (m_type)
        {
            // Type 0
            case 0:
                sym = _rsym0;
                t = _roff0;
                break;
            // Type 1
            case 1:
                sym = _rsym1;
                t = _roff1;
                break;
            // Type 2
            case 2:
                sym = _rsym2;
                t = _roff2;
                break;
        }

        // Initialize the start position
        o1 = 0;
        w = 0;

        // Handle the drawing of the string
        for (int i = 0; i < m_codes.length; ++i)
        {
            // Check for a symbol
            if ((m_codes[i] & Integer.MIN_VALUE) != 0)
            {
                // Initialize the image

                switch (m_type)
                {
                    // Type 0
                    case 0:
                        // Symbol strips are fonts 4, 3 and 5 for styles 0, 1 and 2, paired with
                        // the tables chosen above.
                        g1 = fonts [4];
                        break;
                    // Type 1
                    case 1:
                        g1 = fonts [3];
                        break;
                    // Type 2
                    case 2:
                        g1 = fonts [5];
                        break;
                }

                // Use symbol offsets
                o1 = sym[m_codes[i] & Integer.MAX_VALUE];
                // Masking off the sign bit recovers the index into _syms before reading the symbol
                // table.
                w = sym[(m_codes[i] & Integer.MAX_VALUE) + 1] - o1;
            }
            else
            {
                // Initialize the image
                switch (m_type)
                {
                    // Type 0
                    case 0:
                        // Letter strips are fonts 1, 0 and 2 for styles 0, 1 and 2.
                        g1 = fonts [1];
                        break;
                    // Type 1
                    case 1:
                        g1 = fonts [0];
                        break;
                    // Type 2
                    case 2:
                        g1 = fonts [2];
                        break;
                }

                // Use regular offsets
                o1 = t[m_codes[i]];
                w = t[m_codes[i] + 1] - o1;
            }

            // Clip to the character's area to show
            g.setClip(cx, cy, cw, ch);
            // Restricting the clip to the glyph cell lets the whole strip be drawn while only one
            // glyph's columns show.
            g.clipRect(sx, sy, w, h);

            // Reset the clip again
            g.clipRect(0, 0, 240, 320);

            // Draw only part of the image
            g.drawImage(g1, sx - o1,
                    sy,
                    Graphics.TOP | Graphics.LEFT);

            // Check if there is more to draw
            if (i + 1 < m_codes.length)
            {
                // Update x position
                sx += (w - 1);
            }
        }

        // Reset the clip
        g.setClip(cx, cy, cw, ch);
    }

    // Method to return the height of the specified font
    public static final int heightForStyle (int s)
    {
        // Any style other than 0 or 1 reports 12, while draw uses a height of 0 for such styles.
        switch (s)
        {
            // Type 0
            case 0: return 14;
            // Type 1
            case 1: return 14;
            // Type 2
            default: return 12;
        }
    }

    // Method to return the text height
    public final int getHeight ()
    {
        // Height depends only on the style, not on the text.
        return heightForStyle(m_type);
    }

    // Method to return the text width
    public final int getWidth ()
    {
        // This is the width computed in init with the one-column overlap between glyphs already
        // applied.
        return m_w;
    }

    // Method to return the text as a string
    public final String toString ()
    {
        // The text is the lower-cased copy made by init, or null before init or after reset.
        return m_text;
    }

    // Method to return the width of a character with the specified style
    public static final int charWidth (char c, int type)
    {
        // Handle the width of the character
        int [] sym = null, off = null;
        // Unlike init, a single character carries no overlap adjustment, so summing charWidth over
        // a string exceeds getWidth by one less than the length.
        int t;

        // An unknown style leaves the tables null and the lookup below throws.
        switch (type)
        {
            // Type 0
            case 0:
                sym = _rsym0;
                off = _roff0;
                break;
            // Type 1
            case 1:
                sym = _rsym1;
                off = _roff1;
                break;
            // Type 2
            case 2:
                sym = _rsym2;
                off = _roff2;
                break;
        }

        // Hold the character position
        t = _alph.indexOf(c);

        // Check if a normal character
        if (t < 0)
        {
            // Check if it is a symbol
            t = _syms.indexOf(c);

            // Check if a symbol
            if (t < 0)
            {
                // Make the symbol a space
                t = _syms.length() - 1;
            }

            // Return the symbol width
            return sym[t + 1] - sym[t];
        }
        else
        {
            // Return the normal character width
            return off[t + 1] - off[t];
        }
    }
}
