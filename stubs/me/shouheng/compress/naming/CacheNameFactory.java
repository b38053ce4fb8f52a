// Replacement for EasyCompressor's CacheNameFactory (outside code, not served): names the output file.
package me.shouheng.compress.naming;

public interface CacheNameFactory {
	String getFileName();
}
