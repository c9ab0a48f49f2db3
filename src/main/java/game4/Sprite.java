package game4;

/**
 * Plain field holder; info and all values keep their defaults until assigned.
 */
final class Sprite {
	Sprite2 info;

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
}
