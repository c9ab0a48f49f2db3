/*
 * Models one moving object on a 240x320 playfield whose positions are fixed-point, shifted right
 * by 8 to get pixels. Kind 0 actors get an animator and raise GameScreen.actorCount when built,
 * while kind 2 actors are larger, start with no speed and draw nothing. launch and onHit raise
 * speed and then call clampSpeed, which rescales the velocity vector to that speed. Each frame,
 * move advances the position, or carries the actor along its parent while attached, and update
 * picks the animation sequence from flags and size. addFlag, cycleSize and resetSize share the
 * size, radius and flags state and can arm GameScreen.resetTimer.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;

final class Actor {
    byte kind;
    boolean pulled;
    int posX, posY;
    int prevX, prevY;
    int velX, velY;
    /**
     * Target length of the velocity vector; clampSpeed scales (velX, velY) to it, plus boost for
     * kind 0.
     */
    int speed = 0;
    int size;
    /**
     * Every size change in this class sets radius to half of size, and the edge and overlap tests
     * use radius.
     */
    int radius;
    /**
     * Bit mask: the bits in 0x77 are cleared by clearFlags and arm resetTimer in addFlag, bit 8
     * makes update clamp again, and 0x40 caps speed and enables the hit animations.
     */
    int flags;
    /**
     * Frames left showing sequence 4; onHit sets it to 4 and update counts it down.
     */
    int pause = 0;
    private int bufferTicks;
    private int pendingX, pendingY;
    int idleTicks;
    boolean hitWall;
    int lastHit;
    private boolean visible;
    boolean wasHit;
    private Sprite animator;
    private int animTick;
    int angle;
    int timer;
    int lastTarget;
    boolean facingRight;
    boolean flipped = false;
    private boolean movingRight;
    int hitCooldown = 0;
    int dodgeTimer = 0;
    int targetIndex;
    boolean attached;
    Player2 parent;
    int lockedTarget;
    boolean seen[];
    int shotCount;
    int boost;
    boolean exploded;

    int lockX = -1;
    int lockY = -1;

    /**
     * Kind 2 keeps speed 0, size 80<<6 and no animator or seen array; every other kind takes the
     * one-shot pendingSpeed (clearing its flag so only this actor uses it), except in mode 6, and
     * otherwise takes baseSpeed.
     */
    Actor(int x, int y, int vx, int vy, byte type)  {
    	flipped = false;
        pause = 0;
        lockX = -1;
        lockY = -1;
        dodgeTimer = 0;
        hitCooldown = 0;
        lastHit = -1;
        boost = 0;
        kind = type;
        posX = x;
        prevX = x;
        posY = y;
        prevY = y;
        pendingX = 0;
        pendingY = 0;
        animTick = 0;
        angle = 0;
        timer = 1000;
        exploded = false;
        idleTicks = 0;
        velX = vx;
        velY = vy;
        size = 28 << 6;
        radius = size / 2;
        facingRight = true;
        lastTarget = -1;
        wasHit = false;
        lockedTarget = -1;
        seen = null;

        switch (kind) {
            case 2:
                targetIndex = -1;
                speed = 0;
                size = 80 << 6;
                radius = size / 2;
                break;
            default:
                seen = new boolean[4];
                if (GameScreen.pendingSpeedFlag && GameScreen.mode != 6) {
                    speed = GameScreen.pendingSpeed;
                    GameScreen.pendingSpeedFlag = false;
                } else {
                    speed = GameScreen.baseSpeed();
                }
                pulled = false;
                attached = false;
                movingRight = true;
                visible = true;
                // Skipping the clamp keeps a stationary actor stationary, because clampSpeed would
                // give a kind 0 actor with velY 0 a velY of 1408.
                if (velX != 0 || velY != 0) {
                    clampSpeed();
                }
                if (kind == 0) {
                    animator = new Sprite((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 61);
                }
                shotCount = 0;
                flags = 0;
                break;
        }

        // Counted for every kind 0 actor, including copies made by the copy constructor.
        if (kind == 0) {
            GameScreen.actorCount++;
            animTick = 0;
        }
        parent = null;
    }

    /**
     * Copies motion, size, speed and facing from src, but resets timers, hit state and lock state,
     * and gives the copy its own animator.
     */
    Actor(Actor src)
    {
        boost = src.boost;
        kind = src.kind;
        posX = src.posX;
        prevX = src.posX;
        posY = src.posY;
        prevY = src.posY;
        pendingX = 0;
        pendingY = 0;
        velX = src.velX;
        velY = src.velY;
        size = src.size;
        radius = src.radius;
        speed = src.speed;
        visible = true;
        exploded = false;
        movingRight = true;
        timer = -1;
        idleTicks = 0;
        bufferTicks = 0;
        angle = 0;
        lastHit = -1;
        shotCount = 0;
        wasHit = false;
        animator = new Sprite((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 61);
        lastTarget = -1;
        lockedTarget = -1;
        // addFlag can set resetTimer to 15000, so saving and restoring it keeps copying from
        // touching the global timer.
        long savedResetTimer = GameScreen.resetTimer;
        flags = src.flags & ~8;
        // The bits are passed by value: resetSize clears the 0x77 bits and flags |= flag puts them
        // back, so a source with flags 0x42 yields a copy with 0x42.
        addFlag(flags);
        GameScreen.resetTimer = savedResetTimer;
        // addFlag's resetSize put size back to 28<<6, so the source size and radius are restored
        // here.
        size = src.size;
        radius = src.radius;
        seen = null;
        facingRight = src.facingRight;
        parent = null;
        if (kind == 0) {
            GameScreen.actorCount++;
            seen = new boolean[4];
            animTick = 0;
        }
    }

    final boolean launch(Player2 p, int offsetX, boolean upward) {

    	// This runs before the direction check, so a pulled actor gets the cooldown even when
    	// the launch is then rejected.
    	if(hitCooldown == 0 && pulled)
    		hitCooldown = 5;

        // An upward launch only goes ahead while velY >= 0 and a downward one only while velY
        // <= 0; a rejected call changes nothing after the cooldown step above.
        if (velY < 0 && upward) {
            return false;
        } else if (velY > 0 && !upward) {
            return false;
        }
        // facingRight records the direction before the flip: true if velY was >= 0, false if it
        // was negative.
        facingRight = true;
        if (velY < 0) {
            facingRight = false;
        }
        velY = -velY;
        
		if (GameScreen.mode == 4) 
		{
            // Mode 4 gives a random charge: 256 and 128 take addFlag's size paths, and the other
            // values set bits.
            int charges[] = {1, 2, 4, 16, 32, 64, 256, 128};
            size = 28 << 6;
            radius = 14 << 6;
            clearFlags();
            addFlag(charges[GameScreen.randomIndex(charges.length)]);
        }
        if (p.spinTimer <= 0L) {
            // For example offsetX 800 gives velX 1000; while the player's spinTimer is positive
            // the old velX is kept.
            velX = offsetX * 5 / 4;
        }
        idleTicks = 0;
        if (p == GameScreen.players[0]) {
            flags &= ~8;
            bufferTicks = 0;
        }

        // Each launch adds 10 + scoreBonus/3, so scoreBonus 30 adds 20; clampSpeed then applies
        // the new speed.
        speed += 10 + GameScreen.scoreBonus / 3;
        timer = 1000;
        clampSpeed();

        GameScreen.hitCount++;
        return true;
    }
    

    /**
     * Checks that the two bounding squares intersect, then that the centres are within the sum of
     * the radii. With radius 896 each, dx 1500 and dy 1000, the squares overlap, but 3,250,000 >
     * 3,211,264, so the result is false.
     */
    final boolean overlaps(Actor other)
    {
    	int x = leftEdge() < other.leftEdge() ? other.leftEdge() : leftEdge();
        int y = topEdge() < other.topEdge() ? other.topEdge() : topEdge();
        int x1 = rightEdge() < other.rightEdge() ? rightEdge() : other.rightEdge();
        int y1 = bottomEdge() < other.bottomEdge() ? bottomEdge() : other.bottomEdge();
        if(x > x1)
            return false;
        if(y > y1)
            return false;
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        if(dx * dx + dy * dy > (other.radius + radius) * (other.radius + radius))
        	return false;
        else
        	return true;
    }

    /**
     * For example, with currentSpeed 1024, velX 300 and velY 400, and isqrt giving 500, the result
     * is velX 614 and velY 819. The direction is kept and only the length changes.
     */
    final void clampSpeed() {
        int currentSpeed = speed;

        if (kind == 0) {
            // Ensure minimum speed (except for stage 18)
            if (speed < 1024 && GameScreen.stage != 18) {
                speed = 1024;
            }

            // Add boost
            currentSpeed = speed + boost;

            // Flag 0x40 drops the boost and caps the speed
            if ((flags & 0x40) != 0) {
                currentSpeed = speed;

                // Limit maximum speed
                if (currentSpeed > 2816)
                    currentSpeed = 2816;
            }

            // Prevent division by zero for angle limiting
            if (velY == 0)
                velY = 1408;

            // Limit angle if not pulled
            if (Math.abs((velX << 8) / velY) > 1024 && !pulled) {
                // |velX| more than 4 times |velY| is steeper than allowed off the magnet, so the
                // vector becomes exactly 4:1 (±1024, ±256) and keeps both signs.
                velY = (velY < 0 ? -1 : 1) << 8;
                velX = (velX < 0 ? -1 : 1) * ((velY < 0 ? -velY : velY) << 10 >> 8);
            }
        }
        
        // Normalize velocity vector to desired currentSpeed
        int len = GameScreen.isqrt(velX * velX + velY * velY);
        // Only actors other than kind 0 can reach this with a zero vector, because kind 0 forced
        // velY to be nonzero above.
        if (len == 0)
            return;

        // Apply scaling for larger actors unless stage 18
        if (size == 44 << 6 && GameScreen.stage != 18) {
            // Slightly faster for big actors
            velX = (currentSpeed + (1 << 8)) * velX / len;
            velY = (currentSpeed + (1 << 8)) * velY / len;
        } else {
            velX = currentSpeed * velX / len;
            velY = currentSpeed * velY / len;
        }
    }

    final void render(Graphics g, int index) {
        // Kind 2 draws nothing; kind 0 is set to sequence 0 before drawing.
        switch (kind) {
            case 0:
                animator.setSequence(0);
                break;
            case 2:
                return;
        }
        drawSprite(g, index);
    }

    private void drawSprite(Graphics g, int index) {
        // Clips to the whole 240x320 screen, and sets the clip again after the line so the sprite
        // is clipped the same way.
        g.setClip(0, 0, 240, 320);

        // Draw a line to the first player while its flag 8 is set
        if ((GameScreen.players[0].stateFlags & 8) != 0 && index < GameScreen.magnetBalls && kind == 0) {
            g.setColor(0xFFFFFF);
            g.setStrokeStyle(1);
            g.drawLine(GameScreen.players[0].posX >> 8, GameScreen.players[0].posY >> 8, posX >> 8, posY >> 8);
            g.setStrokeStyle(0);
        }

        g.setClip(0, 0, 240, 320);

        if (visible) {
            animator.setPosition(posX, posY);
            animator.paint(g);
        }
    }

    /**
     * The checks run in priority order and the first match returns. A 0x40 hit sequence (15 or 16)
     * still playing blocks the rest, and every branch except the last sets pause to 0. A pause set
     * by onHit therefore only counts down when no flag, magnet state or special size applies.
     */
    final void update(int index) 
    {
        animator.tick();

        // Bit 8 asks for one re-clamp: update clamps once, clears the bit and resets bufferTicks.
        if((flags & 8) != 0) {
			flags &= ~8;
			bufferTicks = 0;
			clampSpeed();
		}

        animTick = 0;

        if ((flags & 0x40) != 0 && !animator.isFinished() &&
            (animator.currentSequence == 15 || animator.currentSequence == 16)) {
            pause = 0;
            return;
        }

        // Magnet state applies only to the first magnetBalls actors, while players[0] has state
        // bit 8.
        if ((GameScreen.players[0].stateFlags & 8) != 0 && index < GameScreen.magnetBalls) {
            if (pulled) {
                playAnim(5);
            } else {
                playAnim(3);
            }
            pause = 0;
            return;
        }

        if ((flags & 4) != 0) {
            playAnim(12);
            pause = 0;
            return;
        }

        if ((flags & 2) != 0) {
            // Flag 2 shows sequence 13 at the default size 28<<6 and 14 at any other size.
            int anim = (size == 28 << 6) ? 0 : 1;
            playAnim(13 + anim);
            pause = 0;
            return;
        }

        if (size == 44 << 6) {
            playAnim(2);
            pause = 0;
            return;
        }

        if (size == 20 << 6) {
            playAnim(0);
            pause = 0;
            return;
        }

        if (pause == 0) {
            playAnim(1);
        } else {
            animator.playSequence((byte) 4);
            pause--;
        }
    }
    
    /**
     * While attached, velX is reused as the horizontal offset from parent.posX and swings between
     * -(width/2 - 2816) and +(width/2 - 2816). A body width of 10000 gives limits of ±2184, and
     * the direction reverses at each limit.
     */
    final void move(int index)
    {
        if(attached)
        {
            flipped = false;
            if(movingRight)
            {
                velX -= GameScreen.scale(512);
                if(velX < (11 * 256) - (parent.computeBodyWidth() >> 1))
                {
                    velX = (11 * 256) - (parent.computeBodyWidth() >> 1);
                    movingRight = false;
                }
            } 
            else
            {
                velX += GameScreen.scale(512);
                if(velX > (parent.computeBodyWidth() >> 1) - (11 * 256))
                {
                    velX = (parent.computeBodyWidth() >> 1) - (11 * 256);
                    movingRight = true;
                }
            }
            posX = parent.posX + velX;
            posY = parent.posY - radius;
            if(GameScreen.mode == 0 && parent == GameScreen.players[2])
                posY += 10 * 256 + size;
            return;
        }
        else
        {
	        if(GameScreen.stage != 18)
	        {
		        // A zero component is nudged by 10 and the frame ends without moving, so each zero
		        // axis costs one frame.
		        if(velY == 0)
		        {
		            velY += 10;
		            return;
		        }
		        if(velX == 0)
		        {
		            velX += 10;
		            return;
		        }
	        }
	        if((GameScreen.players[0].stateFlags & 8) != 0 && 
                index < GameScreen.magnetBalls)
            {
	            // Timers only count down while cooling, not pulled, or when dodgeTimer is exactly
	            // 10. Otherwise a negative timer (the copy constructor sets -1, while launch sets
	            // 1000) steers toward players[0].
	            if(hitCooldown != 0 || !pulled || pulled && dodgeTimer == 10)
	            {
	            	if(hitCooldown > 0)
	            		hitCooldown --;
	            	
	            	if(dodgeTimer > 0)
	                    dodgeTimer--;
	            }
                else if(timer < 0)
                {
                    // Steer toward the first player, keeping the current speed
                    long dx = GameScreen.players[0].posX - posX;
                    long dy = GameScreen.players[0].posY - posY;
                    long dist = (long) Math.sqrt(dx * dx + dy * dy);
                    long speed = (long) Math.sqrt(velX * velX + velY * velY);
                    if (dist == 0L)
                        return;
                    
                    // With dx 3000, dy 4000 and a speed of 1000, the new velocity is (600, 800).
                    long vx = dx * speed / dist;
                    long vy = dy * speed / dist;
                    velX = (int)vx;
                    velY = (int)vy;
                }
            }
	        
	        // speed never exceeds maxSpeed, and a pulled actor that is dodging is held at exactly
	        // maxSpeed.
	        if(speed > GameScreen.maxSpeed || dodgeTimer > 0 && pulled)
	        	speed = GameScreen.maxSpeed;
	        
	            if(dodgeTimer > 0 || pulled)
	                clampSpeed();
	            
	            posY += GameScreen.scale(velY);
	            posX += GameScreen.scale(velX);
	            pendingX = 0;
	            pendingY = 0;
	            hitWall = false;
	            
	            if(hitWall)
	            {
		            if(GameScreen.players[0].tilt < 0)
		            {
			            if(0 < posX + radius)
			            {
			                if(timer != -1 && timer < 1000)
			                	hitWall = false;
			                else
			                {
			                    posX = 0 - radius;
			                    if(velX > 0)
			                        velX = -velX;
			                }
			            }
		            } else
		            if(GameScreen.players[0].tilt > 0 && 
		                0 > posX - radius)
		            {
		                if(timer != -1 && timer < 1000)
		                	hitWall = false;
		                else
		                {
		                    posX = 0 + radius;
		                    if(velX < 0)
		                        velX = -velX;
		                }
		            }
	            }
	            
	            if(velY < 0)
	                flipped = false;
	                
            }
        }
    /**
     * Starts four frames of sequence 4 in update and raises speed as launch does. With flag 0x40
     * it queues sequence 16 or 15, which update then lets finish before anything else.
     */
    final void onHit(boolean playAnim) {
        pause = 4;
        speed += 10 + GameScreen.scoreBonus / 3;
        clampSpeed();

        if ((flags & 64) != 0) {
            if (playAnim)
                animator.queueSequence((byte) 0x10);
            else
                animator.queueSequence((byte) 0xF);
        }
    }
    
    private void playAnim(int anim)
    {
        animator.playSequence((byte)anim);
    }
    
    /**
     * Returns to the default size 28<<6 and drops the 0x77 flag bits.
     */
    public final void resetSize()
    {
        size = 28 << 6;
        radius = size >> 1;
        clearFlags();
    }
    
    /**
     * Steps the size down from 44<<6 to 28<<6 to 20<<6; 20<<6 and 80<<6 stay as they are. Ending
     * at 20<<6 clears the 0x77 flags and arms resetTimer.
     */
    public final void cycleSize()
    {
        if(size == 44 << 6)
            size = 28 << 6;
        else
        if(size == 28 << 6)
            size = 20 << 6;
        radius = size >> 1;
        if(size == 20 << 6)
        {
            clearFlags();
            GameScreen.resetTimer = 15000L;
        }
    }
    
    /**
     * Returns one bit per direction from the velocity signs, with zero counted as not positive, so
     * velX 0 and velY 5 give 2.
     */
    public final int quadrant()
    {
        if(velX > 0)
        {
            if(velY > 0)
                return 1;
            else
                return 4;
        }
        if(velY > 0)
            return 2;
        else
            return 8;
    }
    
    /**
     * The four edge methods describe a square with half-width radius around the position.
     */
    public final int leftEdge()
    {
        return posX - radius;
    }

    public final int rightEdge()
    {
        return posX + radius;
    }

    public final int bottomEdge()
    {
        return posY + radius;
    }

    public final int topEdge()
    {
        return posY - radius;
    }
    
    final void detach()
    {
        GameScreen.players[0].shieldSprite.queueSequence((byte)GameScreen.players[0].level);
        // In mode 0, above y 167*256, the actor is sent down; otherwise it is sent up.
        if(GameScreen.mode == 0 && posY < 167 * 256)
        {
            velY = -speed;
            // velY is set to minus or plus speed first, so launch's direction check accepts the
            // call. The offset is twice the distance from the parent's centre, scaled by
            // speed/bodyWidth. A distance of 1000, speed 1024 and bodyWidth 8192 give 250, which
            // launch turns into velX 312.
            launch(parent, (posX - parent.posX << 1) * speed / parent.bodyWidth, false);
        } else
        {
            velY = speed;
            launch(parent, (posX - parent.posX << 1) * speed / parent.bodyWidth, true);
        }
        prevX = posX;
        prevY = posY;
        
        attached = false;
        movingRight = true;
        // parent is cleared only after launch has read its spinTimer and bodyWidth.
        parent = null;
        // Each detach gives back one slot in GameScreen.heldBalls.
        GameScreen.heldBalls--;
    }
    
    /**
     * resetSize runs first, so size is always 28<<6 here. Flag 256 then grows it to 44<<6 and arms
     * the timer, flag 128 shrinks it to 20<<6 through cycleSize, and any other value is ORed into
     * flags.
     */
    final void addFlag(int flag)
    {
        resetSize();
        if(flag == 256)
        {
            if(size == 20 << 6)
                size = 28 << 6;
            else
            if(size == 28 << 6)
            {
                GameScreen.resetTimer = 15000L;
                size = 44 << 6;
            }
            radius = size >> 1;
        } else
        if(flag == 128)
            cycleSize();
        else
            flags |= flag;
        // Any flag bit within 0x77 arms a 15000 resetTimer.
        if((flags & 0x77) != 0)
            GameScreen.resetTimer = 15000L;
    }
    
    private void clearFlags()
    {
        // Bits 8 and 0x80 and up are kept.
        flags &= ~0x77;
    }
}
