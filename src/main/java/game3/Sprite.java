package game3;

final class Sprite {

	Sprite(byte[] data, int offset) {
	}
}
