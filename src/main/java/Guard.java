/**
 * The integrity key table. Each class compares its own static field beside a check with the
 * entry at that field's index: GameCanvas guard0..7, ScoreCanvas integrityKey8..13, TileMap and
 * PagedText checkToken14..19.
 */
public final class Guard
{
  /**
   * There are twenty entries, indexes 0 to 19, and their order must match the field numbering
   * described above.
   */
  public static final int[] keys = {
    18711, 29726, 51941, 61485, 16429, 26184, 59980, 38417,
    51310, 11989, 4335, 60059, 26581, 21994,
    57643, 15211, 28088, 28088, 51845, 54985
  };
}
