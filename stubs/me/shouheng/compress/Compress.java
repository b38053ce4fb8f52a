// Replacement for EasyCompressor's Compress (outside code, not served): holds the settings that
// SourceCompress gives and hands them to the strategy, which does the work with android.graphics.
package me.shouheng.compress;

import android.content.Context;

import java.io.File;

import me.shouheng.compress.listener.CompressListener;
import me.shouheng.compress.naming.CacheNameFactory;
import me.shouheng.compress.strategy.Compressor;

public class Compress {
	public final File source;
	public int quality = 75;
	public CacheNameFactory cacheNameFactory;
	public String targetDir;
	public CompressListener compressListener;

	private Compress(File source) {
		this.source = source;
	}

	public static Compress with(Context context, File file) {
		return new Compress(file);
	}

	public Compress setQuality(int quality) {
		this.quality = quality;
		return this;
	}

	public Compress setCacheNameFactory(CacheNameFactory cacheNameFactory) {
		this.cacheNameFactory = cacheNameFactory;
		return this;
	}

	public Compress setTargetDir(String targetDir) {
		this.targetDir = targetDir;
		return this;
	}

	public Compress setCompressListener(CompressListener compressListener) {
		this.compressListener = compressListener;
		return this;
	}

	public Compressor strategy(Compressor compressor) {
		compressor.compress = this;
		return compressor;
	}
}
