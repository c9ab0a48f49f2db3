package game4;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static AppMain engine;
	public static GameCanvas instance;
	public static Graphics graphics;
	public static boolean running = true;
	private static int x;
	private static int y;
	public static int frameCounter2;
	private static int[] pixelBuffer;
	private static int[] indexBuffer;
	private static byte[][][] chunkData;
	public static byte[] dataBuffer;
	private static int[] chunkOffsets;
	private static Sprite2[] spriteSets = new Sprite2[3];
	private static Sprite2 currentSprite;
	private static Image backBuffer;
	private static Graphics backGraphics;
	public static boolean dirty2;
	public static int screenState;
	public static int mode;
	public static int currentLevel;
	public static int score;
	public static boolean paused;
	private static int bonus;
	private static int hitCount;
	private static int killCount;
	private static Sprite2 cursorSprite;
	public static int lives;
	private static boolean firstRun = true;
	private static boolean ready = false;
	private static boolean loaded = false;
	private static int[] keyBuffer;
	private static boolean dirty3;
	private static int[] keyBuffer2 = new int[20];
	public static int gold;
	public static int health;
	static Lane[] lanes = new Lane[5];
	public static int cursor;
	private static int inputHeld;
	private static int exitX;
	private static int exitY;
	private static int checkpointIndex;
	private static short[] levelTable2;
	private static int baseX;
	private static int baseY;
	private static int comboTimer;
	private static int bonusMultiplier;
	private static int powerUpTimer;
	private static int flashColor;
	private static int speedTimer;
	private static int rageTimer;
	private static int animTick;
	private static int slowTimer;
	private static int burnTimer;
	private static int attackSprite;
	private static int nextAttackSprite;
	private static int blindTimer;
	private static int nextSlot;
	private static int bannerDelay;
	private static Sprite bossUnit;
	private static Sprite currentB;
	private static Sprite closeActor;
	private static int countdown2;
	private static int idleTicks;
	private static int gravity;
	private static int jumpPower;
	private static int friction;
	private static byte[] frequency = new byte[21];
	private static int menuCursor;
	public static int hudY2;
	private static int comboCount2;
	private static int bonusTimer2;
	private static short[] buttonKeys;
	private static short[] buttonActions;
	private static boolean menuOpen;
	private static int fogDistance;
	private static int lastSlot;
	private static boolean musicLoop;
	private static int facing;
	private static int animFrame2;
	private static Sprite[] bullets = new Sprite[10];
	private static Sprite2 bgMap;
	private static Sprite bgSprite;
	private static int cachedA;
	private static boolean emitterActive;
	private static Sprite2 cacheC;
	private static Sprite centerItem;
	private static int cachedRowB;
	private static int cachedB;
	private static boolean flagQ;
	private static Sprite2 cachedSpriteC;
	private static Sprite ballSprite;
	private static int cachedC;
	private static Sprite2[] doorTargets = new Sprite2[18];
	private static int[] doorStates = new int[18];
	private static short[][][] frameData = new short[2][16][];
	private static Image[] images = new Image[2];
	private static int[] offsetsX = new int[2];
	private static int[] lastSlots = new int[2];
	private static int[] bodyY = new int[2];
	private static int[] bodyZ = new int[2];
	private static byte[] dataBytes = new byte[20];
	private static int dataCount;
	private static int dataLimit;
	private static int gameSpeed;
	static int[] stats = new int[10];
	private static byte[] bitWidths;
	private static byte[] dataG;
	private static int[] bitTableIndex;
	private static int stageIndex;
	private static int meterStep;
	private static int meterLevel;
	private static int hasTarget;
	public static int playerMode;
	private static int bonusCount;

	private static void positionPair(final int first, final int second, final int dx, final int dy)
	{
		final int angle = atan2(dy, dx);
		final int sin = sin(angle);
		final int cos = cos(angle);
		final int stepX = cos << 1;
		final int stepY = sin << 1;
		lanes[first].actor.velY = (lanes[first].actor.velX = 0);
		GameCanvas.setLanePosition(first, lanes[first].actor.posX - lanes[first].offsetX - stepX, lanes[first].actor.posY - lanes[first].offsetY - stepY);
		lanes[second].actor.velY = (lanes[second].actor.velX = 0);
		GameCanvas.setLanePosition(second, lanes[second].actor.posX - lanes[second].offsetX + stepX, lanes[second].actor.posY - lanes[second].offsetY + stepY);
	}

	public static final boolean isNearActor(final int px, final int py)
	{
		for (int i = 0; i < 5; ++i)
		{
			if (lanes[i].count > 0 && Actor.distance(px, py, lanes[i].actor.posX, lanes[i].actor.posY - 2621440) < 1310720)
			{
				GameCanvas.cursor = i;
				return true;
			}
		}
		return false;
	}

	// Collects the current event flags and records which of them were raised or cleared since the last call.
	private static void updateKeyStates()
	{
		// The previous call's flags are kept in checkpointIndex so the edge masks below can
		// compare old against new.
		GameCanvas.checkpointIndex = GameCanvas.inputHeld;
		GameCanvas.inputHeld = 0;
		if (GameCanvas.bonus == 1)
		{
			GameCanvas.inputHeld |= 0x1;
		}
		if (isTargetReady())
		{
			GameCanvas.inputHeld |= 0x2;
		}
		if (GameCanvas.centerItem != null && GameCanvas.centerItem.frame == GameCanvas.cachedRowB)
		{
			GameCanvas.inputHeld |= 0x4;
		}
		if (Actor.landed)
		{
			GameCanvas.inputHeld |= 0x8;
		}
		final int period = GameCanvas.stats[1];
		if (Actor.selected != null && Actor.selected.laneIndex >= 0)
		{
			final short combo = lanes[Actor.selected.laneIndex].combo;
			// Bit 0x10 is set on every combo that is a positive multiple of stats[1]; a zero
			// stats[1] would throw here, since this branch is not guarded like the ones below it.
			if (combo > 0 && combo % period == 0)
			{
				GameCanvas.inputHeld |= 0x10;
			}
		}
		if (Actor.chainActive)
		{
			GameCanvas.inputHeld |= 0x20;
		}
		if (Actor.state == 1)
		{
			GameCanvas.inputHeld |= 0x40;
		}
		if (GameCanvas.idleTicks > GameCanvas.stats[2])
		{
			GameCanvas.inputHeld |= 0x80;
		}
		if (GameCanvas.idleTicks > GameCanvas.stats[3])
		{
			GameCanvas.inputHeld |= 0x100;
		}
		// A zero or negative stats[6] turns off both hit-count flags and also avoids the modulo by
		// zero.
		if (GameCanvas.stats[6] > 0)
		{
			if (GameCanvas.hitCount > GameCanvas.stats[6])
			{
				GameCanvas.inputHeld |= 0x200;
			}
			if (GameCanvas.hitCount > 0 && GameCanvas.hitCount % GameCanvas.stats[6] == 0)
			{
				GameCanvas.inputHeld |= 0x400;
			}
		}
		if (GameCanvas.stats[7] > 0)
		{
			if (GameCanvas.killCount > GameCanvas.stats[7])
			{
				GameCanvas.inputHeld |= 0x800;
			}
			if (GameCanvas.killCount > 0 && GameCanvas.killCount % GameCanvas.stats[7] == 0)
			{
				GameCanvas.inputHeld |= 0x1000;
			}
		}
		// Bits that went from clear to set since the previous call accumulate in exitX; bits that
		// went from set to clear accumulate in exitY. Both are only ever OR-ed here, so they keep
		// growing until cleared elsewhere.
		GameCanvas.exitX |= (GameCanvas.checkpointIndex ^ GameCanvas.inputHeld) & GameCanvas.inputHeld;
		GameCanvas.exitY |= (GameCanvas.checkpointIndex ^ GameCanvas.inputHeld) & GameCanvas.checkpointIndex;
	}
	private static void updateFrame() {
		 hudY2 = GameCanvas.baseY - 52;

		 powerUpTimer = bonusMultiplier;

		 final int modeFlag = (lives == 4) ? 0 : 1;
		 if (GameCanvas.isKeyDown(2064)) {
			 if (speedTimer >= 0) {
				 // Holding the key ramps speedTimer up by 294912 per frame (4.5 in 16.16) to a cap
				 // of 9830400 (150.0). A negative speed is first reset to 0 so reversing direction
				 // starts from rest.
				 if ((speedTimer += 294912) > 9830400) {
					 speedTimer = 9830400;
				 }
			 } else {
				 speedTimer = 0;
			 }
		 }
		 else if (GameCanvas.isKeyDown(8256) && speedTimer <= 0) {
			 if ((speedTimer -= 294912) < -9830400) {
				 speedTimer = -9830400;
			 }
		 } else {
			 speedTimer = 0;
		 }
		 // The aim value is clamped to plus or minus flashColor after the speed is added.
		 if ((bonusMultiplier += speedTimer) > flashColor) {
			 bonusMultiplier = flashColor;
		 }
		 if (bonusMultiplier < -flashColor) {
			 bonusMultiplier = -flashColor;
		 }
		 // The aim frame is only recomputed when the aim actually moved this frame.
		 if (powerUpTimer != bonusMultiplier) {
			 int frame;
			 if (bonusMultiplier <= 0) {
				 // For negative aim, the frame index grows with the magnitude; positive aim starts
				 // at frame 26 and is capped at bannerDelay - 1 so it never runs past the last
				 // frame.
				 frame = (-bonusMultiplier * (bannerDelay >> 1) / 219 >> 16);
			 } else {
				 frame = 0x1A + (bonusMultiplier * (bannerDelay >> 1) / 219 >> 16);
				 if (frame >= bannerDelay) {
					 frame = bannerDelay - 1;
				 }
			 }
			 GameCanvas.setFrame(GameCanvas.bossUnit, 0, frame);
		 }
		 if (GameCanvas.isTriggered(42)) {
			 // State 5 is the paused aim state. The state it interrupted is saved in burnTimer
			 // once, so a repeated trigger does not overwrite the saved state with 5.
			 if (slowTimer != 5) {
				 burnTimer = slowTimer;
			 }
			 slowTimer = 5;
		 }
		 else if (GameCanvas.isTriggered(40)) {
			 menuOpen = true;
		 }
		 else if (GameCanvas.isTriggered(41)) {
			 menuOpen = false;
			 if (slowTimer == 5) {
				 slowTimer = burnTimer;
			 }
		 }

		 // Breaking out of this label skips the state switch for the rest of its body, leaving
		 // slowTimer unchanged this frame.
		 Label_2292: {
			 if (GameCanvas.slowTimer != 5) {
				 final short[] buttonKeys = GameCanvas.buttonKeys;
				 final short[] array = buttonKeys;
				 int pressedIndex = -1;
				 for (int length = GameCanvas.buttonKeys.length, l = 0; l < length; ++l) {
					 if (GameCanvas.isTriggered(array[l])) {
						 pressedIndex = l;
						 break;
					 }
				 }
				 final int buttonIndex = pressedIndex;
				 if (buttonIndex >= 0) {
					 GameCanvas.startAttack(GameCanvas.buttonActions[buttonIndex]);
				 }
				 if (GameCanvas.countdown2 > 0) {
					 // countdown2 runs 4..1, so step runs from 1.0 to 0.25 in 16.16 fixed point.
					 // The ball follows an arc whose x offset is step * 30 and whose height comes
					 // from a sine term.
					 final int step = (GameCanvas.countdown2 << 16) / 4;
					 final int ballX = GameCanvas.baseX + (step * 30 >> 16);
					 final int ballY = GameCanvas.baseY + (step * 2 >> 16) - (GameCanvas.sin(step << 9 >> 16) * 20 >> 16);
					 GameCanvas.moveSprite(GameCanvas.currentB, ballX, ballY - 26);
					 GameCanvas.moveSprite(GameCanvas.closeActor, GameCanvas.baseX + 30, GameCanvas.baseY + 2 + 6 * GameCanvas.countdown2 / 4 - 26);
					 --GameCanvas.countdown2;
					 // Only in lives == 3 mode, and only once the countdown reaches zero, does the
					 // meter rise by meterStep, capped at 11.
					 if (GameCanvas.lives == 3 && GameCanvas.countdown2 == 0 && meterLevel < 11 && (meterLevel += meterStep) > 11) {
						 meterLevel = 11;
					 }
				 }
				 else {
					 GameCanvas.moveSprite(GameCanvas.currentB, GameCanvas.baseX, GameCanvas.baseY - 26);
					 GameCanvas.moveSprite(GameCanvas.closeActor, GameCanvas.baseX + 30, GameCanvas.baseY + 2 - 26);
				 }
				 GameCanvas.moveSprite(GameCanvas.bossUnit, GameCanvas.baseX, GameCanvas.baseY - 26);
				 if (--GameCanvas.bonusTimer2 == 0) {
					 GameCanvas.playAnimation(bgSprite, 0, 2, true, -1, -1, 0);
				 }
			 }
			 switch (GameCanvas.slowTimer) {
				 default: {
					 break;
				 }
				 case 6: {
					 musicLoop = false;
					 break;
				 }
				 case 0: {
					 GameCanvas.setVisible(GameCanvas.currentB, true);
					 GameCanvas.setVisible(GameCanvas.closeActor, true);
					 final boolean waiting = GameCanvas.bonusTimer2 > 0;
					 GameCanvas.musicLoop = !waiting;
					 // Firing needs no pending wait, no open menu, and either the held mask or
					 // trigger 39. Otherwise this branch may swap in a new colour when the loaded
					 // ones are no longer present in Actor.colorMask().
					 if (waiting || menuOpen || (!isHeld(262176) && !GameCanvas.isTriggered(39))) {
						 int mask;
						 if (GameCanvas.mode != 2 && GameCanvas.lives != 4 && GameCanvas.mode != 4 && (mask = Actor.colorMask()) > 0) {
							 GameCanvas.attackSprite = GameCanvas.blindTimer;
							 GameCanvas.nextAttackSprite = GameCanvas.nextSlot;
							 // A slot value of 8 or more is never tested against the mask, because
							 // the shift would fall outside the 8 colour bits.
							 if (GameCanvas.blindTimer < 8 && (1 << GameCanvas.blindTimer & mask) == 0x0) {
								 startAttack(pickRandomKey());
							 }
							 if (GameCanvas.nextSlot < 8 && (1 << GameCanvas.nextSlot & mask) == 0x0) {
								 GameCanvas.nextAttackSprite = GameCanvas.currentLevel = pickRandomKey();
								 GameCanvas.setLifetime(GameCanvas.spawnEffect(Actor.effectSprite, 0, GameCanvas.baseX + 30, GameCanvas.baseY + 2 - 26, 0, 1, 1, true, false, -1, -1, 51), 50);
								 GameCanvas.slowTimer = 4;
								 GameCanvas.menuCursor = 16;
							 }
							 break;
						 }
						 break;
					 }
					 else {
						 if (modeFlag == 0 && Actor.isMoving()) {
							 break Label_2292;
						 }
						 if (GameCanvas.lives == 4 && (Actor.isLocked() || GameCanvas.playerMode == 2)) {
							 break Label_2292;
						 }
						 // Shots fired within 8 ticks of each other build comboCount2. Reaching 2
						 // in state 1 starts the bonus wait.
						 if (GameCanvas.idleTicks < 8) {
							 ++GameCanvas.comboCount2;
						 }
						 else {
							 GameCanvas.comboCount2 = 0;
						 }
						 GameCanvas.playSound(103);
						 GameCanvas.playAnimation(GameCanvas.bgSprite, 1, 1, true, 0, 2, 0);
						 GameCanvas.playAnimation(GameCanvas.centerItem, 0, 1, true, GameCanvas.cachedRowB, 2, 0);
						 int frameOffset = 0;
						 if (GameCanvas.lives == 3) {
							 // This scales progress times 4 by the stage's divisor to get a frame
							 // offset of 0 to 4. A zero entry in dataG would throw.
							 frameOffset = Actor.progress << 2;
							 frameOffset /= dataG[stageIndex];
						 }
						 GameCanvas.playAnimation(GameCanvas.ballSprite, 4 + frameOffset, 1, true, 0 + frameOffset, 2, 0);
						 GameCanvas.idleTicks = 0;
						 GameCanvas.slowTimer = 1;
						 GameCanvas.menuCursor = 8;
						 break;
					 }
				 }
				 // Case 0 can fall through into case 1 only through the breaks above, so state 1
				 // is entered on the next frame. It launches once trigger 27 fires or menuCursor
				 // runs out.
				 case 1: {
					 GameCanvas.musicLoop = false;
					 if (GameCanvas.isTriggered(27) || GameCanvas.menuCursor < 0) {
						 ++GameCanvas.animTick;
						 final Actor actor = Actor.spawn();
						 if (actor != null) {
							 int launchY;
							 if (hasTarget > 0) {
								 launchY = GameCanvas.comboTimer;
							 }
							 else {
								 launchY = GameCanvas.baseY;
							 }
							 actor.setPosition(GameCanvas.baseX, launchY - 26);
							 // Launch velocity is a unit vector at the aim angle plus 512, scaled
							 // by rageTimer.
							 actor.velX = GameCanvas.sin((GameCanvas.bonusMultiplier >> 16) + 512);
							 actor.velY = GameCanvas.cos((GameCanvas.bonusMultiplier >> 16) + 512);
							 actor.velX *= GameCanvas.rageTimer;
							 actor.velY *= GameCanvas.rageTimer;
							 actor.colorIndex = GameCanvas.blindTimer;
						 }
						 GameCanvas.slowTimer = 2;
						 if (GameCanvas.comboCount2 >= 2) {
							 GameCanvas.comboCount2 = 0;
							 GameCanvas.bonusTimer2 = scaleTime(3000);
							 break;
						 }
						 break;
					 }
					 break;
				 }
				 case 2: {
					 GameCanvas.musicLoop = false;
					 GameCanvas.resetTurn();
					 GameCanvas.slowTimer = 3;
					 break;
				 }
				 case 3: {
					 GameCanvas.musicLoop = false;
					 if (modeFlag == 0 && GameCanvas.countdown2 > 0) {
						 break;
					 }
					 GameCanvas.slowTimer = 0;
					 break;
				 }
				 case 4: {
					 GameCanvas.musicLoop = false;
					 if (GameCanvas.isTriggered(50) || GameCanvas.menuCursor < 0) {
						 GameCanvas.setAnimation(GameCanvas.currentB, GameCanvas.blindTimer = GameCanvas.attackSprite, 2);
						 GameCanvas.setAnimation(GameCanvas.closeActor, GameCanvas.nextSlot = GameCanvas.nextAttackSprite, 2);
					 }
					 if (!GameCanvas.isTriggered(51) && GameCanvas.menuCursor >= 0) {
						 break;
					 }
					 GameCanvas.slowTimer = 0;
					 break;
				 }
				 case 5: {
					 GameCanvas.musicLoop = false;
					 if (GameCanvas.isTriggered(43)) {
						 GameCanvas.slowTimer = GameCanvas.burnTimer;
						 break;
					 }
					 break;
				 }
			 }
		 }
		 if (!GameCanvas.paused) {
			 ++GameCanvas.idleTicks;
		 }
		 // menuCursor counts down every frame; the states above treat a negative value as a
		 // timeout.
		 --GameCanvas.menuCursor;
		 if (GameCanvas.isTriggered(44)) {
			 GameCanvas.dirty2 = true;
			 facing = 0;
		 }
		 if (GameCanvas.isTriggered(45)) {
			 GameCanvas.dirty2 = true;
			 facing = 1;
		 }
		 GameCanvas.fogDistance = (GameCanvas.bonusMultiplier >> 16) + 512;
		 if (GameCanvas.lastSlot != GameCanvas.blindTimer) {
			 // Slots of 8 or more all map to tint 8.
			 GameCanvas.lastSlot = ((GameCanvas.blindTimer < 8) ? GameCanvas.blindTimer : 8);
		 }
		 final int sin2 = GameCanvas.sin(GameCanvas.fogDistance);
		 final int cos2 = GameCanvas.cos(GameCanvas.fogDistance);
		 final int dotLimit = (facing == 1) ? 10 : 5;
		 // dotShift cycles through 0, 3, 6, 9, 12 over five frames, so the dots appear to crawl
		 // along the aim line.
		 final int dotShift = 15 * (GameCanvas.animFrame2 % 5) / 5;
		 ++GameCanvas.animFrame2;
		 int originY;
		 if (hasTarget > 0) {
			 originY = GameCanvas.comboTimer;
		 }
		 else {
			 originY = GameCanvas.baseY;
		 }
		 // Aiming dots, in 16.16 fixed point, reflected off the side walls.
		 int dotX = (GameCanvas.baseX << 16) + (dotShift + 30) * sin2;
		 int dotY = (originY - 26 << 16) + (dotShift + 30) * cos2;
		 int stepX = sin2 * 15;
		 int stepY = cos2 * 15;
		 int blocked = 0;
		 for (int i = 0; i < 10; ++i) {
			 if (blocked != 0 || !GameCanvas.musicLoop) {
				 GameCanvas.setVisible(GameCanvas.bullets[i], false);
			 }
			 else {
				 // A dot that passes a wall is mirrored back across it and its x step is negated,
				 // which draws the bounce.
				 if (dotX < Actor.x) {
					 dotX += 2 * (Actor.x - dotX);
					 stepX = -stepX;
				 }
				 else if (dotX > Actor.y) {
					 dotX -= 2 * (dotX - Actor.y);
					 stepX = -stepX;
				 }
				 // The first dot that hits the field, touches a lane actor, or exceeds dotLimit
				 // hides itself and every later dot.
				 if (!Actor.collides(dotX, dotY) && !isNearActor(dotX, dotY) && i < dotLimit) {
					 GameCanvas.moveSprite(GameCanvas.bullets[i], dotX >> 16, dotY >> 16);
					 final Sprite bullet = GameCanvas.bullets[i];
					 if (bullet != null) {
						 bullet.tint = (byte)GameCanvas.lastSlot;
					 }
					 GameCanvas.setVisible(GameCanvas.bullets[i], true);
					 dotX += stepX;
					 dotY += stepY;
				 }
				 else {
					 blocked = 1;
					 GameCanvas.setVisible(GameCanvas.bullets[i], false);
				 }
			 }
		 }
	 }
	public static final int pickRandomSlot() {
		final int mask = Actor.colorMask();
		if (mask > 0) {
			// This picks one of the set bits uniformly: the nth set bit, with n running from 1 to
			// bitCount. With an empty mask, any of the 8 slots can be chosen.
			return findBitIndex(mask, nextRandom(GameCanvas.bitCount(mask)) + 1);
		}
		return nextRandom(8);
	}

	private static int pickRandomKey()
	{
		// Allowed colours come from a stage bit width in lives == 3 mode, otherwise from the
		// colours present on the board. When the result is empty, or mode is 4, all 8 are allowed.
		int allowed = (lives == 3) ? ((1 << bitWidths[stageIndex]) - 1) : Actor.colorMask();
		if (allowed == 0 || mode == 4)
		{
			allowed = 255;
		}
		int result;
		// The scripted queue dataBytes takes priority. Otherwise the weighted table is used only
		// when gravity exceeds a roll from 0 to 99.
		if (dataCount != 0 || gravity <= GameCanvas.nextRandom(100))
		{
			int tries = 0;
			do
			{
				if (dataCount > 0)
				{
					result = dataBytes[--dataCount];
					// When the queue empties it refills to dataLimit; gameSpeed counts the
					// remaining refills, and -1 means unlimited.
					if (dataCount == 0 && (gameSpeed == -1 || gameSpeed-- > 0))
					{
						dataCount = dataLimit;
					}
				}
				else
				{
					result = nextRandom(8);
				}
				++tries;
			}
			while (result < 8 && (1 << result & allowed) == 0x0 && tries < 20);
		}
		else
		{
			if (lives == 3)
			{
				final int bits = bitTableIndex[stageIndex];
				final int nth = nextRandom(GameCanvas.bitCount(bits)) + 1;
				final int index = findBitIndex(bits, nth);
				result = levelTable2[index];
			}
			else
			{
				int total = 0;
				for (int l = 0; l < 21; ++l)
				{
					total += frequency[l];
				}
				if (total > 0)
				{
					// Weighted pick over the frequency table.
					final int roll = nextRandom(total);
					int sum = 0;
					int index = 0;
					do
					{
						sum += frequency[index];
						++index;
					}
					while (roll > sum && index <= 21);
					result = levelTable2[index - 1];
				}
				else
				{
					result = pickRandomSlot();
				}
			}
			// A table pick resets gravity to jumpPower. When no queue is active, each pick then
			// adds friction, raising the table chance again.
			gravity = jumpPower;
		}
		if (dataCount == 0)
		{
			gravity += friction;
		}
		return result;
	}

	private static void resetTurn()
	{
		GameCanvas.slowTimer = 3;
		GameCanvas.burnTimer = 3;
		// The queued next colour becomes current, and a fresh one is drawn for the queue.
		GameCanvas.blindTimer = GameCanvas.nextSlot;
		GameCanvas.nextSlot = pickRandomKey();
		GameCanvas.setAnimation(GameCanvas.currentB, GameCanvas.blindTimer, 2);
		GameCanvas.setVisible(GameCanvas.currentB, true);
		GameCanvas.moveSprite(GameCanvas.currentB, GameCanvas.baseX + 30, GameCanvas.baseY + 2 - 26);
		GameCanvas.setAnimation(GameCanvas.closeActor, GameCanvas.nextSlot, 2);
		GameCanvas.setVisible(GameCanvas.closeActor, true);
		GameCanvas.moveSprite(GameCanvas.closeActor, 0, -100);
		// This starts the 4-frame arc that carries the next ball to the launcher in updateFrame.
		GameCanvas.countdown2 = 4;
	}

	private static void startAttack(final int attack)
	{
		GameCanvas.attackSprite = attack;
		GameCanvas.setLifetime(GameCanvas.spawnEffect(Actor.effectSprite, 0, GameCanvas.baseX, GameCanvas.baseY - 26, 0, 1, 1, true, false, -1, -1, 51), 50);
		GameCanvas.slowTimer = 4;
		GameCanvas.menuCursor = 16;
	}

	private static void updateSpriteCaches(final int first, final int second, final int cachedC)
	{
		// Each cached sprite is dropped only when the id it depends on changes, so it is reloaded
		// lazily.
		final int cachedA = GameCanvas.emitterActive ? second : first;
		if (GameCanvas.cachedA != cachedA)
		{
			GameCanvas.bgMap = null;
			GameCanvas.cachedA = cachedA;
		}
		final int cachedB = GameCanvas.flagQ ? second : first;
		if (GameCanvas.cachedB != cachedB)
		{
			GameCanvas.cacheC = null;
			GameCanvas.cachedB = cachedB;
		}
		if (GameCanvas.cachedC != cachedC)
		{
			GameCanvas.cachedSpriteC = null;
		}
		GameCanvas.cachedC = cachedC;
	}

	private static boolean isTargetReady()
	{
		return GameCanvas.bgSprite != null && GameCanvas.bgSprite.frame == 0;
	}

	public static final Sprite2 getSprite(final int id)
	{
		return loadSpriteCached(id, true, 0);
	}

	private static Sprite2 loadSpriteCached(final int id, final boolean prepare, final int unused)
	{
		final Sprite2 cached = findCachedSprite(id);
		if (cached != null)
		{
			return cached;
		}
		final Sprite2 loaded = loadSprite(id, 0, prepare);
		// Free slots have id -1 and are searched from index 16 down, so index 17 is never filled
		// here. When no slot is free, the sprite is returned without being cached.
		for (int i = 16; i >= 0; --i)
		{
			if (GameCanvas.doorStates[i] == -1)
			{
				GameCanvas.doorStates[i] = id;
				GameCanvas.doorTargets[i] = loaded;
				break;
			}
		}
		return loaded;
	}

	private static void evictSprite(final int id)
	{
		// All slots holding the id are cleared, in case it was cached more than once.
		for (int i = 0; i < 18; ++i)
		{
			if (GameCanvas.doorStates[i] == id)
			{
				GameCanvas.doorTargets[i] = null;
				GameCanvas.doorStates[i] = -1;
			}
		}
	}

	private static Sprite2 findCachedSprite(final int id)
	{
		for (int i = 0; i < 18; ++i)
		{
			if (GameCanvas.doorStates[i] == id)
			{
				return GameCanvas.doorTargets[i];
			}
		}
		return null;
	}

	private static Sprite2 loadSprite(final int id, final int palette, final boolean prepare)
	{
		final Sprite2 sprite2 = new Sprite2();
		try
		{
			final InputStream openChunkStream = openChunkStream(id);
			// The stream is not closed when load throws; any exception makes this return null.
			sprite2.load(openChunkStream, 0, GameCanvas.bonusCount);
			openChunkStream.close();
			if (prepare)
			{
				sprite2.createImages(palette, 0, -1, -1);
				// Once images are built the raw data is dropped, so a prepared sprite cannot be
				// rebuilt from it.
				sprite2.rawData = null;
			}
			sprite2.selectPalette(palette);
		}
		catch (Exception ex)
		{
			return null;
		}
		return sprite2;
	}

	private static void drawSprite(final int id, final Graphics graphics, final int j, final int frame, final int l, final int y)
	{
		Sprite2 sprite2;
		if ((sprite2 = findCachedSprite(id)) == null)
		{
			sprite2 = loadSprite(id, 0, false);
			sprite2.persistent = true;
			sprite2.buffered = true;
			sprite2.selectPalette(0);
		}
		// The x argument is ignored and the frame is always drawn at x 120.
		sprite2.drawFrame(graphics, frame, 120, y);
	}

	private static void startTimer(final int offset)
	{
		handleEvent2(GameCanvas.frameCounter2 - offset, 3);
	}

	private static void drawSoftKeys(final Graphics graphics, final int rightLabel, final int leftLabel)
	{
		final Sprite2 sprite2 = GameCanvas.spriteSets[0];
		sprite2.selectFont(0);
		if (rightLabel >= 0)
		{
			// Labels are anchored to the bottom corners at y 318, right at x 238 and left at x 2.
			sprite2.drawText(graphics, getChunkBytes((short)rightLabel), 238, 318, 40);
		}
		if (leftLabel >= 0)
		{
			sprite2.drawText(graphics, getChunkBytes((short)leftLabel), 2, 318, 36);
		}
	}

	private static void startLevel(final int record, final int unused)
	{
		clearSpritePool();
		loadRecord(0, record);
		drawScreen(4);
		GameCanvas.images[0] = GameCanvas.backBuffer;
		GameCanvas.dirty2 = true;
	}

	private static void renderFrame(final boolean withSoftKeys)
	{
		if (GameCanvas.dirty2)
		{
			GameCanvas.clipFullScreenAndRefresh();
			if (withSoftKeys)
			{
				GameCanvas.drawSoftKeys(GameCanvas.graphics, 1846, 1844);
			}
		}
		flushSprites(-1);
		updateAllLayers();
		GameCanvas.clipFullScreen();
		// The full-screen refresh and soft keys are redrawn only when dirty2 is set; the sprite
		// layers update every call.
		drawRow(0, GameCanvas.dirty2);
	}

	// Draws a framed box from the tiles of image 66; the edges are tiled in 8-pixel steps.
	private static void drawBox(final Graphics graphics, final int left, final int top, final int width, final int height)
	{
		final Sprite2 frameSprite = loadSpriteCached(66, true, 0);
		drawHorizontalEdges(graphics, left + 8, top, width - 16, height);
		final int right = left + width - 8;
		final int bottom = top + height - 8;
		final int innerHeight = height - 16;
		frameSprite.drawFrame(graphics, 0, left, top);
		frameSprite.drawFrame(graphics, 2, right, top);
		frameSprite.drawFrame(graphics, 5, left, bottom);
		frameSprite.drawFrame(graphics, 7, right, top + height - 8);
		frameSprite.drawFrame(graphics, 3, left, top + 8);
		frameSprite.drawFrame(graphics, 4, right, top + 8);
		// Any remainder of the inner height is placed above the repeated tiles. Example:
		// innerHeight 20 gives 2 tiles starting 4 pixels below the top corner.
		int tiles = innerHeight / 8;
		if (tiles > 0)
		{
			int rowY = top + 8 + innerHeight % 8;
			while (tiles-- > 0)
			{
				frameSprite.drawFrame(graphics, 3, left, rowY);
				frameSprite.drawFrame(graphics, 4, right, rowY);
				rowY += 8;
			}
		}
	}

	private static void drawHorizontalEdges(final Graphics graphics, final int left, final int top, final int width, final int height)
	{
		final Sprite2 frameSprite = loadSpriteCached(66, true, 0);
		final int bottom = top + height - 8;
		frameSprite.drawFrame(graphics, 1, left, top);
		frameSprite.drawFrame(graphics, 6, left, bottom);
		int tiles = width / 8;
		if (tiles > 0)
		{
			// The leftover width shifts the tiles to the right, so the row ends flush with the
			// right corner.
			int columnX = left + width % 8;
			while (tiles-- > 0)
			{
				frameSprite.drawFrame(graphics, 1, columnX, top);
				frameSprite.drawFrame(graphics, 6, columnX, bottom);
				columnX += 8;
			}
		}
		graphics.setColor(16763194);
		// The interior fill leaves 8 pixels at the top and bottom for the edge tiles.
		graphics.fillRect(left, top + 8, width, height - 16);
	}

}
