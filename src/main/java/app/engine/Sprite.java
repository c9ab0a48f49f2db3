package app.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Animation player over one BitmapFont of GameScreen.sprites: an animation is a block of the
 * font (getCharWidth gives its frame count, getCharFlag each frame's length in updates) and
 * drawCharFlipped draws one of its frames.
 *
 * start = { animation, first frame, loop }: a non-zero loop sets renderFlags bit 0x10000, which
 * makes a finished animation start again; renderFlags bits 1, 2 and 4 are the flip passed to
 * the font.
 */
final class Sprite {

    short spriteId;
    // Position in 8.8 fixed point, drawn at posX >> 8, posY >> 8.
    int posX, posY;
    byte animState;
    // The same animation under the name Actor reads.
    byte currentSequence;
    int frame;
    private int time;
    private byte step;
    private int page;
    int renderFlags;
    private boolean done;

    /**
     * start must hold at least three values; only the animation, first frame and loop entries are
     * read. time starts at 0 whatever frame start[1] names.
     */
    Sprite(byte step, int x, int y, int[] start, short id) {
        this.step = step;
        posX = x;
        posY = y;
        spriteId = id;
        animState = currentSequence = (byte) start[0];
        frame = start[1];
        if (start[2] != 0) {
            renderFlags = 0x10000;
        }
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    // Starts an animation unless it is already the one playing, so it can be called every frame.
    final void setAnimation(byte anim) {
        if (anim != animState) {
            queueSequence(anim);
        }
    }

    final void playSequence(byte anim) {
        setAnimation(anim);
    }

    // Starts an animation from its first frame, even the one already playing.
    final void queueSequence(byte anim) {
        // done is cleared here, so isAnimationDone reports only on the animation just started.
        animState = currentSequence = anim;
        frame = 0;
        time = 0;
        done = false;
    }

    // Selects the font page (palette) the sprite is drawn with.
    final void setSequence(int p) {
        page = p;
    }

    final void update() {
        BitmapFont s = GameScreen.sprites[spriteId];
        // step is the time added per update. With step 2 and a frame length of 6, each frame shows
        // for 3 updates.
        time += step;
        if (time < s.getCharFlag(animState, frame)) {
            return;
        }
        time = 0;
        if (++frame < s.getCharWidth(animState)) {
            return;
        }
        // The animation counts as done once its last frame has run, whether or not it loops.
        done = true;
        // A looping animation wraps to frame 0. Otherwise frame is stepped back onto the last
        // frame, and every later update lands there again.
        frame = (renderFlags & 0x10000) != 0 ? 0 : frame - 1;
    }

    final void tick() {
        update();
    }

    final void draw(Graphics g) {
        BitmapFont s = GameScreen.sprites[spriteId];
        s.setCurrentPage(page);
        // Masking with 7 keeps the loop bit 0x10000 out of the flip passed to the font.
        s.drawCharFlipped(g, animState, frame, posX >> 8, posY >> 8, renderFlags & 7);
    }

    final void paint(Graphics g) {
        draw(g);
    }

    final boolean isAnimationDone() {
        return done;
    }

    final boolean isFinished() {
        return done;
    }
}
