/*
 * Moves one enemy in 8.8 fixed point: each update drifts it down a pixel per 50 ms and sideways at
 * random, and onHit, called directly or through pendingHit on the next update, starts its blow-up
 * and scores 50.
 */
package app.engine;

/**
 * A creature that comes down from the top of the field and wanders. aiState: 0 coming in,
 * 1 wandering (canHit), 2 blowing up, 3 gone. Every timerReset updates it picks a new sideways
 * direction.
 */
final class Enemy {

    int aiState;
    boolean pendingHit;
    boolean canHit;
    int timer;
    int timerReset;
    int posX, posY;
    private int velX;
    Sprite sprite;

    Enemy(int x) {
        posX = x;
        posY = 39 << 8;
        timerReset = 40;
        sprite = new Sprite((byte) 1, posX, posY, new int[] { 0, 0, 1 }, (short) 76);
    }

    final void update() {
        sprite.update();
        if (pendingHit) {
            pendingHit = false;
            onHit();
        }
        if (aiState >= 2) {
            if (sprite.isAnimationDone()) {
                aiState = 3;
            }
            return;
        }
        if (++timer >= timerReset) {
            timer = 0;
            // randomIndex(3) - 1 gives -1, 0 or 1, so velX is -256, 0 or 256.
            velX = (GameScreen.randomIndex(3) - 1) << 8;
        }
        posX += GameScreen.scale(velX);
        posY += GameScreen.scale(256);
        if (posX < 15 << 8 || posX > 225 << 8) {
            velX = -velX;
            // Clamping keeps a reversed enemy inside the 15 to 225 pixel band instead of leaving
            // it past the edge.
            posX = posX < 15 << 8 ? 15 << 8 : 225 << 8;
        }
        // It turns hittable only once below 55 pixels.
        if (aiState == 0 && posY > 55 << 8) {
            aiState = 1;
            canHit = true;
        }
        if (posY > 330 << 8) {
            aiState = 3;
            canHit = false;
        }
        sprite.setPosition(posX, posY);
    }

    final void onHit() {
        // Further hits while it blows up score nothing.
        if (aiState >= 2) {
            return;
        }
        aiState = 2;
        canHit = false;
        sprite.queueSequence((byte) 1);
        sprite.renderFlags &= ~0x10000;
        GameScreen.score += 50;
    }
}
