/*
 * Holds constant layout tables of positions, offsets and stops as public static final arrays; the
 * only derived values are two arrays built from slingshotPosition during class initialization.
 */
package hunger;

public final class Layout
{
  /**
   * Thirteen entries, one for each pair in characterPositions.
   */
  public static final int[] characterTypes =
  {
      1, 0,
      0, 0,
      1, 1,
      1, 0,
      1, 0,
      1, 1,
      0,
  };
  /**
   * Each entry is an {x, y} pair; adding or removing one needs a matching change in characterTypes
   * so that indexes stay aligned.
   */
  public static final int[][] characterPositions =
  {
      {12, 103, }, {24, 101, }, {43, 86, }, {53, 79, }, {68, 67, }, {
          69,
          90, }, {85, 60, }, {98, 68, }, {111, 69, }, {104, 91, }, {134, 86, }, {
          147,
          112, }, {161, 113, },
  };
  public static final int[] scorePosition =
  { 29, 9, };
  public static final int[] timePosition =
  { 67, 9, };
  public static final int[] laneOffsets =
  { -34, 38, 110, };

  /**
   * final fixes only the array references; the elements of this and every other table here can
   * still be overwritten by any class.
   */
  public static final long[][] stopPositions =
  {
      { 167936, 131072, 77824, },
      { 73728, 24576, -20480, },
  };
  public static final int[] gasPlayerStart =
  { 106496, 65536, };
  public static final int[] playerStops =
  { 20480, 65536, 112640, };

  /**
   * Must stay declared above rubberAnchor and launchPosition, because static initializers run in
   * textual order and a simple-name forward reference would not compile.
   */
  public static final int[] slingshotPosition =
  { 125, 6, };
  /**
   * Derived from slingshotPosition: {9 + 125, 6 - 5} gives {134, 1}.
   */
  public static final int[] rubberAnchor =
  { 9 + slingshotPosition[0], slingshotPosition[1] - 5, };
  /**
   * Derived from slingshotPosition: {2 + 125, 49} gives {127, 49}.
   */
  public static final int[] launchPosition =
  { 2 + slingshotPosition[0], 49, };
  public static final int[] powerBarPosition =
  { 140, 130, };

  public static final int[][] fieldBounds =
  {
      {85, 85, 103, }, {66, 20, 61, },
  };
  public static final int[] pizzaOffset =
  { 5120, 138240, };
  public static final int[] pizzaStart =
  { 50176, 140288, };
  public static final int[] pizzaTargets =
  { 0, 36864, 86016, 131072, };

  public static final int[] meterOffsets =
  { 2, 3, 16, };

  public static final int[] laneRows =
  { 38912, 62464, 86016, 110592, };
  public static final int[] columnXs =
  { -16384, 28672, 73728, 118784, 163840, 208896, };
  public static final int[] dancerPosition =
  { 45, 152, };
  public static final int[][] barmanEnds =
  {
      { 65536, 27648, }, { 163840, 76800, },
  };

  public static final int[] barmanStops =
  { 65536, 106496, 147456, 188416, };
  /**
   * Four {x, y} rows, the same count as barmanStops and counterOffsets.
   */
  public static final int[][] counterPositions =
  {
      { 46080, 53248, }, { 86016, 72704, }, { 122880,
          92160, }, { 162816, 111616, },
  };
  public static final int[] counterOffsets =
  { 0, 0, 0, 0, };
}
