package hunger;

/**
 * Constant tables read by index; the arrays are final but their elements stay writable.
 */
public final class Layout
{
  /**
   * Thirteen entries, one for each pair in points.
   */
  public static final int[] flags =
  {
      1, 0,
      0, 0,
      1, 1,
      1, 0,
      1, 0,
      1, 1,
      0,
  };
  public static final int[][] points =
  {
      {12, 103, }, {24, 101, }, {43, 86, }, {53, 79, }, {68, 67, }, {
          69,
          90, }, {85, 60, }, {98, 68, }, {111, 69, }, {104, 91, }, {134, 86, }, {
          147,
          112, }, {161, 113, },
  };
  public static final int[] sizeSmall =
  { 29, 9, };
  public static final int[] sizeLarge =
  { 67, 9, };
  public static final int[] offsets =
  { -34, 38, 110, };

  public static final long[][] speeds =
  {
      { 167936, 131072, 77824, },
      { 73728, 24576, -20480, },
  };
  public static final int[] thresholds =
  { 106496, 65536, };
  public static final int[] positions =
  { 20480, 65536, 112640, };

  public static final int[] frameSize =
  { 125, 6, };
  /**
   * Derived from frameSize: {9 + 125, 6 - 5} gives {134, 1}.
   */
  public static final int[] menuBounds =
  { 9 + frameSize[0], frameSize[1] - 5, };
  /**
   * Derived from frameSize: {2 + 125, 49} gives {127, 49}.
   */
  public static final int[] labelBounds =
  { 2 + frameSize[0], 49, };
  public static final int[] buttonSize =
  { 140, 130, };

  public static final int[][] areas =
  {
      {85, 85, 103, }, {66, 20, 61, },
  };
  public static final int[] clipHeights =
  { 5120, 138240, };
  public static final int[] clipOffsets =
  { 50176, 140288, };
  public static final int[] stepOffsets =
  { 0, 36864, 86016, 131072, };

  public static final int[] indices =
  { 2, 3, 16, };

  public static final int[] rowOffsets =
  { 38912, 62464, 86016, 110592, };
  public static final int[] columnOffsets =
  { -16384, 28672, 73728, 118784, 163840, 208896, };
  public static final int[] dimensions =
  { 45, 152, };
  public static final int[][] tileSizes =
  {
      { 65536, 27648, }, { 163840, 76800, },
  };

  public static final int[] spanOffsets =
  { 65536, 106496, 147456, 188416, };
  public static final int[][] cellRects =
  {
      { 46080, 53248, }, { 86016, 72704, }, { 122880,
          92160, }, { 162816, 111616, },
  };
  /**
   * All four slots start at zero; as a static array its contents persist for the life of the
   * class.
   */
  public static final int[] counters =
  { 0, 0, 0, 0, };
}
