package app.engine;

/**
 * A group of map units that move together (GameScreen.units). params are the group's 11 values
 * from the level file: [0] kind (0 swings sideways by cos, 1 drifts up and down by sin, 2 swings
 * sideways by sin with each unit's phase, 4 like 2 but every kind-4 group in step), [3] non-zero
 * when the group waits for a hit before it moves, [5] the swing size in map units (2560 a cell),
 * [6] the current sideways offset of kinds 2 and 4, [10] set once a unit of the group is hit.
 */
final class Movement {

    int[] params;

    Movement(int[] params) {
        // The array is stored as given, not copied, so values later written to params[6] or
        // params[10] are seen by everything holding the same array.
        this.params = params;
    }

    // brick is the unit's brickIndex, its index in GameScreen.bricks.
    final void setOffsetX(int offset, int brick) {
        GameScreen.bricks[brick].offsetX = offset;
    }

    final void setOffsetY(int offset, int brick) {
        GameScreen.bricks[brick].offsetY = offset;
    }
}
