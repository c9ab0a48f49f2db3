package game4;

/**
 * Plain field holder with no constructor or methods, so every field starts at its Java default.
 */
final class Lane {
	Actor[] blocks;
	Actor currentBlock;
	boolean active;

	short startOffset;
	short endOffset;
	short loopStart;
	short loopEnd;

	int position;
	int remaining;

	short headerSize;
	short tempo;

	Sprite header;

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

	int count;
	int limit;
	int index;
}
