package game4;

/**
 * Plain field holder; anim and all values keep their defaults until assigned.
 */
final class Sprite {
	Sprite2 anim;

	byte version;
	short tableSize;
	short reserved;
	byte flags;
	byte type;
	byte channelCount;
	byte trackCount;
	byte format;
	short ticks;
	short division;
	short tempoBpm;
	short timeSigNum;
	short timeSigDen;
	short clocks;
	byte bank;
	byte program;
	short volumeLevel;
	short panLevel;
	short reverbLevel;
	byte chorus;

	byte palette;
	short x;
	short y;
	byte seq;
	byte frame;
	byte frameTimer;
	byte playMode;
	/**
	 * The draw layer (0 to 3) the sprite belongs to.
	 */
	byte layer;
	byte state;
	short prevX;
	short prevY;
	short boundsX;
	short boundsY;
	short boundsW;
	short boundsH;
	byte nextSeq;
	byte nextMode;
	short event;
	short altEvent;
}
