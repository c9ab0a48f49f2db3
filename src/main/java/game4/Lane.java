/*
 * Holds one group's mutable state as plain package-private fields with no methods; every field
 * keeps its Java default (null, false or zero) until other code assigns it.
 */
package game4;

final class Lane {
	Actor[] members;
	Actor core;
	boolean active;

	/**
	 * These four offsets are shorts, so each holds only values from -32768 to 32767.
	 */
	short startOffset;
	short endOffset;
	short loopStart;
	short loopEnd;

	int position;
	int remaining;

	short headerSize;
	short tempo;

	Sprite sprite;

	int bytesPerSecond;
	int capacity;

	int sampleRate;
	int channels;


	boolean looping;
	boolean paused;

	int width;
	int height;
	int x;
	int y;
	int frame;

	short size;
	int limit;
	int index;

	/**
	 * Cluster bounds relative to the core, in 16.16 fixed point.
	 */
	int minX;
	int minY;
	int maxX;
	int maxY;
	int targetX;
	int targetY;
	int velX;
	int velY;
	int forcedVelY;
	int spriteFrame;
	int screenX;
	int screenY;
	int screenW;
	int screenH;
	/**
	 * Being shorts, insertCount and prevInsertCount wrap to negative past 32767, unlike the int
	 * counters around them.
	 */
	short insertCount;
	short prevInsertCount;
	int matchedCount;
	int addedCount;
	short prevSize;
	boolean hasSprite;
	boolean pushUp;
	boolean pushDown;
	boolean marked;
	short combo;
	int state;
	int speed;
	int progress;
	int startProgress;
	int elapsed;
	int ticks;
	int offsetX;
	int offsetY;

	int cursor;
	int slotX;
	int slotY;
	int slotW;
	int slotH;
	int tag;
	int anchorX;
	int anchorY;
	int startIndex;
	int endIndex;
	boolean locked;
	boolean hidden;
	int rowHeight;
	int velocity;
	int phase;
	int step;
	int timer;
	int delay;
	int target;
	int gap;
}
