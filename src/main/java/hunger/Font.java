package hunger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font and localized string table. Widths, charset and strings are static and shared by all
 * instances; charIndexes and height belong to the instance that ran setCharset.
 */
public final class Font
{
  /** FONT TABBLES: array of widths */
  private static int[] charWidths;

  /** STRING, CAN CONTAIN CHARACTER FROM THE FONT FOR CALCULATING LENGHT */
  private static String charset;

  /** IMAGE WITH THE CURRENT SCREEN'S SPRITES */
  private Image sheetImage;

  /** IMAGE WITH INTERFACE */
  private Image uiImage;

  /** SPRITES OBJECT USED TO LOAD IMAGES */
  public static Sprites canvas = null;

  /** BASELINE */
  public int height;

  /**
   * Hashtable to store localized strings: Integer(string id) -> char[]
   */
  private static Hashtable strings;

  // The function that draws text direct from the font picture to the screen
  public final void drawString(Graphics g, int x, int y, Glyph[] font,
      String text, boolean isNormalSprites)
  {
    // setCharset must run first; without widths nothing is drawn.
    if(null==charWidths)
    {
      System.out.println("NEED CALL tools_initFontWidth");
      return;
    }
    if(text.length() > 0)
    {
      int vert_offset = 0;
      int currentx = x;
      int charIndex = 0;
      // Every glyph is bottom-aligned to the height of the 'А' glyph in font; for example with 'А'
      // 9 pixels high, a 7-pixel glyph is drawn 2 pixels lower.
      int baseHeight = font[charToIndex('\u0410', true)].srcHeight;
      for(int i = 0; i != text.length(); i++)
      {
        char c = text.charAt(i);
        // Newlines are skipped without advancing the pen.
        if('\n' == c)
        {
          continue;
        }
        if((charIndex = charToIndex(c, true)) != -1)
        {
          Glyph glyph = font[charIndex];
          if(null != glyph)
          {
            // VERTICAL OFFSET = baseline-height
            vert_offset = baseHeight - glyph.srcHeight;
            // these letters are drawn one pixel lower
            if((c == '\u0429') || (c == '\u0449') || (c == '\u0426') || (c == '\u0446'))
              vert_offset += 1;
            // The glyph is always drawn from the interface set, whatever font array was passed.
            drawSprite(g, charIndex, 1, currentx, y + vert_offset);
          }
        }
        // The advance comes from charIndexes, not from the drawn glyph. Characters outside the
        // charset, and the one at charset position 0 (which also maps to 0), advance by the width
        // of 'а' (code 1072) plus a one-pixel gap.
        if(c < charIndexes.length && charIndexes[c] != 0)
        {
          currentx += getCharWidth(charIndexes[c]) + 1;
        }
        else
        {
          currentx += (getCharWidth(charIndexes[1072])) + 1;
        }
      }
    }
  }

  /** ARRAY-DICTIONARY TO TRANSLATE CHAR TO INDEX */
  private short[] charIndexes;

  // Function where you make dictionary of charIndex: short-array symbol-> index
  private void buildCharIndex(String tmp_charset)
  {
    // The table is sized by the largest code in the charset; for example a charset ending in 'я'
    // (1103) gives 1104 entries. An empty charset gives one entry.
    char maxChar = 0;
    for(int i = 0; i < tmp_charset.length(); i++)
    {
      if(tmp_charset.charAt(i) > maxChar)
      {
        maxChar = tmp_charset.charAt(i);
      }
    }
    charIndexes = new short[maxChar + 1];
    for(int i = 0; i < tmp_charset.length(); i++)
    {
      // A character listed twice keeps its last position.
      charIndexes[tmp_charset.charAt(i)] = (short)i;
    }
  }

  // Function that gets width of char in pixels again char-index
  private static int getCharWidth(int i)
  {
    // Any out-of-range index, including -1 from indexOf, falls back to the width at position 0.
    try
    {
      return charWidths[i];
    }
    catch(Exception e)
    {
      return charWidths[0];
    }
  }

  public final void setCharset(String tmp_charset, Glyph[] font)
  {
    // charset and charWidths are static, so this replaces them for every instance; charWidths
    // follows charset order.
    charset = tmp_charset;
    charWidths = new int[tmp_charset.length()];
    // Baseline is the height of the 'а' glyph in the interface set.
    height = spriteSize(1, (charToIndex((char)1072, true)), 1);
    for(int i = 0; i < tmp_charset.length(); i++)
    {
      char c = tmp_charset.charAt(i);
      // Characters with no glyph take the width of 'а'.
      if(charToIndex(c, true) < 0)
        c = ((char)1072);
      charWidths[i] = font[charToIndex(c, true)].srcWidth;
    }
    // Built last; drawString needs both this table and charWidths.
    buildCharIndex(tmp_charset);
  }

  public final void finishLoading()
  {
    reloadSheet();
  }

  public final void reloadSheet()
  {
    // Dropping the old reference first lets the old image be collected while the new one loads.
    sheetImage = null;
    sheetImage = canvas.getImage(Sprites.resourcePath);
  }

  public final void initFont()
  {
    uiImage = null;
    uiImage = canvas.getImage("/interface.png");
  }

  public final void loadSprites(String sheetName, Glyph[] glyphs)
  {
    // Each key is a glyph index into glyphs and must be below its length; an unknown sheet name
    // gives a null table and a NullPointerException.
    Hashtable tbl = (Hashtable)Sprites.spriteFrameMap.get(sheetName);
    Enumeration keys = tbl.keys();
    Integer key;
    while(keys.hasMoreElements())
    {
      key = (Integer)keys.nextElement();
      glyphs[key.intValue()] = (Glyph)tbl.get(key);
    }
  }

  public final int clamp(int value, int startBound, int endBound)
  {
    // The upper bound is applied first, so if startBound exceeds endBound the result is
    // startBound; clamp(5, 10, 3) returns 10.
    int result = value;
    if(value > endBound)
    {
      result = endBound;
    }
    if(result < startBound)
    {
      result = startBound;
    }
    return result;
  }

  public final int spriteSize(int spriteSet, int index, int dimension)
  {
    // Set 0 is the current screen's sprites, set 1 the interface glyphs, any other yields 0.
    // dimension 0 asks for the width, any other value for the height.
    if(spriteSet == 0)
    {
      if(dimension == 0)
      {
        return Sprites.sprites[index].srcWidth;
      }
      else
      {
        return Sprites.sprites[index].srcHeight;
      }
    }
    else if(spriteSet == 1)
    {
      if(dimension == 0)
      {
        return Sprites.uiSprites[index].srcWidth;
      }
      else
      {
        return Sprites.uiSprites[index].srcHeight;
      }
    }
    else
    {
      return 0;
    }
  }

  public final void drawSpriteClipped(Graphics g, int spriteIndex, int x, int y,
      int width, int height, int direction)
  {
    // Draws part of a screen sprite in place. Direction 2 draws its bottom height rows, direction 1
    // the rows below the first height rows, and direction 0 the top height rows shifted down to
    // end at the glyph's bottom edge. Other directions draw nothing.
    if(direction == 2)
    {
      Glyph glyph = Sprites.sprites[spriteIndex];
      drawClipped(g, sheetImage, x, y + glyph.srcHeight - height, glyph.srcX, glyph.srcY
          + glyph.srcHeight - height, width, height);
    }
    else if(direction == 1)
    {
      Glyph glyph = Sprites.sprites[spriteIndex];
      drawClipped(g, sheetImage, x, y + height, glyph.srcX, glyph.srcY + height, width,
          glyph.srcHeight - height);
    }
    else if(direction == 0)
    {
      Glyph glyph = Sprites.sprites[spriteIndex];
      drawClipped(g, sheetImage, x, y + glyph.srcHeight - height, glyph.srcX, glyph.srcY,
          width, height);
    }
  }

  public final void drawSprite(Graphics g, int spriteIndex, int spriteSet,
      int x, int y)
  {
    Glyph glyph = null;
    Image textureImage = null;
    // Only types 0 and 1 set a glyph; any other type leaves it null and the draw throws
    // NullPointerException.
    if(spriteSet == 0)
    {
      textureImage = sheetImage;
      glyph = Sprites.sprites[spriteIndex];
    }
    else if(spriteSet == 1)
    {
      textureImage = uiImage;
      glyph = Sprites.uiSprites[spriteIndex];
    }
    drawClipped(g, textureImage, x, y, glyph.srcX, glyph.srcY, glyph.srcWidth,
        glyph.srcHeight);
  }

  private void drawClipped(Graphics g, Image img, int dstX, int dstY,
      int srcX, int srcY, int width, int height)
  {
    // The unclipped destination is kept so the image offset stays right after the clip rectangle
    // is trimmed.
    int originY = dstY;
    int originX = dstX;
    // Trim what lies left of or above the screen; for example dstX -5 with width 20 becomes dstX 0
    // with width 15. Rectangles fully off screen return early.
    if(dstX < 0)
    {
      width += dstX;
      if(width <= 0)
        return;
      dstX = 0;
    }
    if(dstY < 0)
    {
      height += dstY;
      if(height <= 0)
        return;
      dstY = 0;
    }
    // Keep the rectangle inside screenWidth by clipHeight.
    if(height + dstY >= (Sprites.clipHeight))
    {
      height = (Sprites.clipHeight) - dstY;
    }
    if(width + dstX >= (Sprites.screenWidth))
    {
      width = (Sprites.screenWidth) - dstX;
    }
    if(dstX >= (Sprites.screenWidth))
      return;
    if(dstY >= (Sprites.clipHeight))
      return;
    // Save the caller's clip so it can be restored after drawing.
    int clipY = g.getClipY();
    int clipX = g.getClipX();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(dstX, dstY, width, height);
    // The whole image is drawn shifted by the source position, so only the source rectangle shows
    // through the clip at the destination.
    g.drawImage(img, originX - srcX, originY - srcY, Graphics.LEFT | Graphics.TOP);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final int readInt(DataInputStream is) throws IOException
  {
    // readInt reads big-endian; swapping the bytes yields the little-endian value, so bytes 01 00
    // 00 00 give 1.
    int ret = is.readInt();
    ret = ((ret & 255) << 24) | (((ret >> 8) & 255) << 16)
        | (((ret >> 16) & 255) << 8) | ((ret >> 24) & 255);
    return ret;
  }

  public final String readString(DataInputStream is) throws IOException
  {
    // A four-byte little-endian length, then that many bytes decoded with the platform default
    // encoding. A negative length throws NegativeArraySizeException.
    int length = readInt(is);
    byte[] bytes = new byte[length];

    for(int j = 0; j != length; j++)
      bytes[j] = is.readByte();

    return new String(bytes);
  }

  // The function that gets index of symbol in fontset
  public final int charToIndex(char c, boolean isNormalSprites)
  {
    // Upper and lower case share an index, 'ё' shares the index of 'е', and the flag changes no
    // result. Unlisted characters return -1.
    switch(c)
    {
      case 'а':
      case 'А':
        return 12;
      case 'б':
      case 'Б':
        return 13;
      case 'в':
      case 'В':
        return 14;
      case 'г':
      case 'Г':
        return 15;
      case 'д':
      case 'Д':
        return 16;
      case 'е':
      case 'Е':
        return 17;
      case 'ё':
      case 'Ё':
        return 17;
      case 'ж':
      case 'Ж':
        return 18;
      case 'з':
      case 'З':
        return 19;
      case 'и':
      case 'И':
        return 20;
      case 'й':
      case 'Й':
        return 64;
      case 'к':
      case 'К':
        return 21;
      case 'л':
      case 'Л':
        return 22;
      case 'м':
      case 'М':
        return 23;
      case 'н':
      case 'Н':
        return 24;
      case 'о':
      case 'О':
        return 25;
      case 'п':
      case 'П':
        return 26;
      case 'р':
      case 'Р':
        return 27;
      case 'с':
      case 'С':
        return 28;
      case 'т':
      case 'Т':
        return 29;
      case 'у':
      case 'У':
        return 30;
      case 'ф':
      case 'Ф':
        return 31;
      case 'х':
      case 'Х':
        return 32;
      case 'ц':
      case 'Ц':
        return 33;
      case 'ч':
      case 'Ч':
        return 34;
      case 'ш':
      case 'Ш':
        return 35;
      case 'щ':
      case 'Щ':
        return 36;
      case 'ы':
      case 'Ы':
        return 38;
      case 'ъ':
      case 'Ъ':
        return 37;
      case 'ь':
      case 'Ь':
        return 39;
      case 'э':
      case 'Э':
        return 40;
      case 'ю':
      case 'Ю':
        return 41;
      case 'я':
      case 'Я':
        return 42;
      case '(':
        return 79;
      case ')':
        return 80;
      case ':':
        return 48;
      case '.':
        if(isNormalSprites)
        {
          return 47;
        }
        else
        {
          return 47;
        }
      case '?':
        return 44;
      case '!':
        return 45;
      case '#':
        return 51;
      case '*':
        return 52;
      case ',':
        return 63;
      case '/':
        return 43;
      case '\'':
        return 49;
      case '$':
        return 65;
      case '-':
        return 50;
      case '1':
        if(isNormalSprites)
        {
          return 53;
        }
        else
        {
          return 53;
        }
      case '2':
        if(isNormalSprites)
        {
          return 54;
        }
        else
        {
          return 54;
        }
      case '3':
        if(isNormalSprites)
        {
          return 55;
        }
        else
        {
          return 55;
        }
      case '4':
        if(isNormalSprites)
        {
          return 56;
        }
        else
        {
          return 56;
        }
      case '5':
        if(isNormalSprites)
        {
          return 57;
        }
        else
        {
          return 57;
        }
      case '6':
        if(isNormalSprites)
        {
          return 58;
        }
        else
        {
          return 58;
        }
      case '7':
        if(isNormalSprites)
        {
          return 59;
        }
        else
        {
          return 59;
        }
      case '8':
        if(isNormalSprites)
        {
          return 60;
        }
        else
        {
          return 60;
        }
      case '9':
        if(isNormalSprites)
        {
          return 61;
        }
        else
        {
          return 61;
        }
      case '0':
        if(isNormalSprites)
        {
          return 62;
        }
        else
        {
          return 62;
        }
      default:
        return -1;
    }
  }

  /**
   * Loads and parses data from the given resource file with localized strings.
   * 
   * @param filePath
   *          full path to the file with localized strings, must not be null
   * @param encoding
   *          encoding of the file, "UTF-16LE" or "windows-1251"
   * 
   * @return number of loaded strings
   * 
   * @throws IOException
   *           if the file was not found or could not be read or parsed
   */
  public static final int loadResource(String filePath, String encoding)
      throws IOException
  {

    // create new string collection replacing the old one, if there was
    strings = new Hashtable();

    // INPUT
    InputStream inputStream = null;

    // TEMPORARY VARS
    int i;
    int stringCount = 0;

    // try to load strings
    char[] buff = null;
    // The table has already been replaced, so a failure below leaves it empty or partly filled.
    try
    {
      inputStream = Class.forName("java.lang.Object").getResourceAsStream(filePath);
      // Encodings are compared by reference, so only the string literals match; any other value
      // leaves buff null and parsing fails.
      if(encoding == "UTF-16LE")
      {
        buff = readUtf16(inputStream);
      }
      else if(encoding == "windows-1251")
      {
        buff = readWindows1251(inputStream);
      }
      stringCount = parseStrings(buff);
    }
    catch(Exception e)
    {
      // Every failure, including a missing resource, an unknown encoding or malformed data, is
      // reported with this "not found" message.
      throw new IOException(new StringBuffer().append("File ").append(
          filePath).append(" not found ").toString());
    }
    finally
    {
      if(inputStream != null)
      {
        inputStream.close();
      }
    }

    return stringCount;
  }

  /**
   * Converts the given UTF-16 stream into UTF-16 string. No endian signatures
   * support.
   * 
   * @param inputStream
   *          stream of bytes from UTF-16-incoded file
   * 
   * @return string read from the stream
   */
  private static char[] readUtf16(InputStream inputStream) throws IOException
  {
    // conversion buffer
    StringBuffer stringBuff = new StringBuffer();

    // Each char takes two bytes, low byte first. An odd trailing byte reads -1 as the high byte,
    // giving 0xFF00 | c. A byte order mark is kept as an ordinary character.
    int c;

    // read all bytes from stream
    while((c = inputStream.read()) != -1)
    {
      // low byte first, then the high byte
      stringBuff.append((char)(c | inputStream.read() << 8));
    }

    return stringBuff.toString().toCharArray();
  }

  /**
   * Converts the given windows-1251-encoded stream into UTF-16 string.
   * 
   * @param inputStream
   *          stream of bytes from windows-1251 file
   * 
   * @return string read from the stream
   */
  private static char[] readWindows1251(InputStream inputStream)
      throws IOException
  {
    // conversion buffer
    StringBuffer stringBuff = new StringBuffer();

    int c;

    // read all bytes from stream
    char tmp_ch;
    while((c = inputStream.read()) != -1)
    {

      // convert the symbol to UTF-16 - handle different intervals by
      // different ways
      if(c >= 192)
      {// А-я
        // Bytes 192 to 255 map in order onto U+0410 to U+044F, so 192 gives 'А' and 255 gives 'я'.
        tmp_ch = (char)('А' + (c - 192));
      }
      else if(c >= 160)
      {
        // Bytes 160 to 191 index the first 32 entries of this table.
        tmp_ch = ("\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7"
                 + "\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"
                 + "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7"
                 + "\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457"
                 + "`\'\u00ab\u00bb\u00b7--").charAt(c - 160);
      }
      else if(c >= 145 && c <= 151)
      {
        // Bytes 145 to 151 use the table's last seven entries, positions 32 to 38.
        tmp_ch = ("\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7"
                 + "\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"
                 + "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7"
                 + "\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457"
                 + "`\'\u00ab\u00bb\u00b7--").charAt(c - 145 + 32);
      }
      else
      {
        // All other bytes keep their value as the code point.
        tmp_ch = (char)c;
      }

      // append the character to the string
      stringBuff.append(tmp_ch);
    }

    return stringBuff.toString().toCharArray();
  }

  /**
   * Parses localized strings of the form "[id]text" from the given characters.
   * 
   * @param strings
   *          input characters to parse
   * 
   * @return number of loaded strings
   * 
   * @throws IllegalArgumentException
   *           if the data is malformed
   */
  private static int parseStrings(char[] strings)
      throws IllegalArgumentException
  {
    // lines counter
    int stringCount = 0;
    // current data for value insertion
    Integer key = null;// must be reset at the key formation moments
    StringBuffer val = new StringBuffer();
    // Format is "[id]text" repeated, with a decimal id. "[[" stands for a literal '['. Carriage
    // returns are dropped, as are a newline right before '[' and a newline at the very end. A '['
    // as the last character, a non-numeric id or any other exception becomes
    // IllegalArgumentException.
    try
    {
      for(int i = 0; i < strings.length; i++)
      {
        // find the beginning of a token
        if(strings[i] == '[' && strings[i + 1] != '[')
        {
          // check if we have to store the previous value
          if(key != null)
          {
            // A repeated id replaces the earlier text but is still counted.
            Font.strings.put(key, val.toString().toCharArray());

            // forget the old key and the old value
            key = null;
            val = new StringBuffer();
            stringCount++;
          }
          // look for the end of token
          for(int j = i + 1; j < strings.length; j++)
          {
            // i is left at the closing bracket, so the text's first character goes through the
            // same checks as the rest.
            if(strings[j] == ']')
            {

              // now have the whole token string
              key = Integer.valueOf(new String(strings, i + 1, j - i
                  - 1));

              // continue right after the closing bracket
              i = j;

              break;
            }
          }
          continue;
        }
        else if(strings[i] == '[' && strings[i + 1] == '[')
        {
          // "[[" is an escaped '['
          i++;
        }

        // skip carriage returns
        if(strings[i] != '\r')
        {
          // do not append a newline that is directly followed by '['
          if(i + 1 < strings.length)
          {
            if(!(strings[i + 1] == '[' && strings[i] == '\n'))
            {
              val.append(strings[i]);
            }
          }
          else if(strings[i] != '\n')
          {
            val.append(strings[i]);
          }
        }
      }// for

      // store the last element
      Font.strings.put(key, val.toString().toCharArray());
      // Hashtable rejects a null key, so data without any "[id]" is reported as wrong format.
      stringCount++;

    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("Wrong format");
    }

    // return the number of loaded values to the calling code
    return stringCount;
  }

  /**
   * Returns the string by localization identifier.
   * 
   * @param id
   *          identifier of the desired line
   * 
   * @return requested string or null if no such string exists
   */
  public static final String getString(int id)
  {
    // get string from localized collection
    char[] value = (char[])strings.get(new Integer(id));

    // return the results
    if(value == null)
    {
      return null;
    }
    else
    {
      // A new String is built on every call.
      return new String(value);
    }
  }

  /**
   * Splits the text into lines that fit into the given width, breaking at
   * spaces and newlines.
   * 
   * @param text
   *          - text to split
   * @param maxWidth
   *          - maximum width of a line in pixels
   * @return array of lines, or null if the text is empty
   */
  public final static String[] wrapText(String text, int maxWidth)
  {
    // Static, so it measures with the static charset and widths; setCharset must have run. Every
    // character costs its width plus one gap pixel, and tabs are output as spaces.
    int i = 0, j = 0;
    int length = text.length();
    int wordWidth = 0;
    boolean breaker = false;
    Vector lines = new Vector();
    StringBuffer word = new StringBuffer();
    StringBuffer line = new StringBuffer();

    // Empty text gives null, not an empty array.
    if(0 == length)
    {
      return null;
    }

    while(i != length)
    {
      breaker = false;
      wordWidth = 0;
      j = i;
      int lineWidth = 0;
      // end of the last word that was put into the line
      int lastFit = i;
      line.delete(0, line.toString().length());
      while(!breaker && j != length)
      {
        wordWidth = 0;
        word.delete(0, word.toString().length());
        // Process word
        if(text.charAt(j) == ' ' || text.charAt(j) == '\t')
        {
          while(j != length && (text.charAt(j) == ' ' || text.charAt(j) == '\t'))
          {
            word.append(' ');
            wordWidth += getCharWidth(charset.indexOf(text.charAt(j))) + 1;
            j++;
          }
        }
        else
        {
          while(j != length && (text.charAt(j) != ' ' && text.charAt(j) != '\n' && text.charAt(j) != '\t'))
          {
            word.append(text.charAt(j));
            wordWidth += getCharWidth(charset.indexOf(text.charAt(j))) + 1;
            j++;
          }
        }

        // Check to see if the whole word will fit on the screen ...
        if(lineWidth + wordWidth <= maxWidth)
        {
          // Yes it did..
          // if its first word in the text line then put only nonspace symbols
          if(line.toString().length() != 0
              || (word.length() != 0 && word.charAt(0) != ' ' && word.charAt(0) != '\t'))
          {
            // Leading blanks of a line are measured but not kept, so they do not count toward
            // lineWidth.
            line.append(word);
            lineWidth += wordWidth;
            lastFit = j;
          }
          // A newline ends the line and is consumed; a line starting at a newline becomes an empty
          // line.
          if(j != length && text.charAt(j) == '\n')
          {
            j++;
            breaker = true;
          }
        }
        else
        {
          // No it didn't, make sure this isn't just the first word
          if(line.toString().length() == 0 && wordWidth > maxWidth)
          {
            // If the first word is larger than the whole line, put it
            // on the line as it is
            line.append(word.toString());
            // A first word wider than the whole line is kept intact and may overflow maxWidth.
            breaker = true;
          }
          else
          {
            // Rewind to the end of the last fitted run so the rejected word starts the next line.
            // With maxWidth 19 and every character costing 4 pixels with its gap, "ab " fits at
            // 12, "cd" would reach 20, and the lines are "ab" and "cd".
            breaker = true;
            // the next line starts with the word that did not fit
            j = lastFit;
          }
        }
      }// while(!breaker && j != length)
      // Lines are trimmed, so trailing blanks are dropped.
      lines.addElement(line.toString().trim());
      i = j;
    }// while(i != length)
    String[] textLines = new String[lines.size()];
    for(int k = 0; k < lines.size(); k++)
    {
      textLines[k] = (String)lines.elementAt(k);
    }
    return textLines;
  }

  public final int stringWidth(String orig)
  {
    int ret = 0;
    int i = 0;
    for(i = 0; i < orig.length(); i++)
    {
      // Characters outside the charset use the width at position 0.
      int ind = charset.indexOf(orig.charAt(i));
      if(ind < 0 || ind >= charWidths.length)
        ind = 0;
      ret += getCharWidth(ind) + 1;
    }
    // The gap after the last character is not counted; "ab" with widths 3 and 4 gives 8, and an
    // empty string gives -1.
    return ret - 1;
  }
}
