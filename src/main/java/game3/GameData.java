package game3;

/**
 * Tables the game keeps in its code rather than in its resources.
 */
final class GameData {

    /**
     * The tint entry of each of the four colour slots Sprite draws in, as red, green and blue in
     * percent: slot 0 is the plain colours.
     */
    static final int[][] table = {
        {100, 100, 100},
        {100, 90, 80},
        {80, 80, 100},
        {60, 60, 80},
    };
}
