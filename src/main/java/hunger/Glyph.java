/*
 * Source rectangle of one sprite in a sheet image; Font clips drawing to it and measures glyphs by
 * it.
 */
package hunger;

final class Glyph
{
  public int srcX;

  public int srcY;

  public int srcWidth;

  public int srcHeight;

  Glyph()
  {
    this.srcX = 0;
    this.srcY = 0;
    this.srcWidth = 0;
    this.srcHeight = 0;
  }

  Glyph(int srcX, int srcY, int w, int h)
  {
    this.srcX = srcX;
    this.srcY = srcY;
    this.srcWidth = w;
    this.srcHeight = h;
  }
}
