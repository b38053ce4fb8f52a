// Replacement for EasyCompressor's Strategies (outside code, not served).
package me.shouheng.compress.strategy;

public class Strategies {
	public static Compressor compressor() {
		return new Compressor();
	}
}
