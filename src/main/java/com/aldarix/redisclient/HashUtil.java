/*
 * Maps a string or byte array to a 32-bit int. Each byte is XORed in and multiplied, then five
 * shift steps mix the bits; overflow wraps, so negative hashes are normal.
 */
package com.aldarix.redisclient;

/**
 * 32-bit FNV-1a hash with a final mixing of the bits, so that keys and virtual nodes spread
 * evenly over the consistent-hash ring of RedisProxy.
 */
public class HashUtil {

	private static final int FNV_32_INIT = (int) 2166136261L;
	private static final int FNV_32_PRIME = 16777619;

	public static int getFNV132Hash(String s) {
		return getFNV132Hash(s.getBytes());
	}

	public static int getFNV132Hash(byte[] bytes) {
		int hash = FNV_32_INIT;
		for (byte b : bytes) {
			// Masking with 0xff makes bytes above 127 count as 128 to 255 instead of negative
			// values.
			hash = (hash ^ (b & 0xff)) * FNV_32_PRIME;
		}
		hash += hash << 13;
		hash ^= hash >>> 7;
		hash += hash << 3;
		hash ^= hash >>> 17;
		hash += hash << 5;
		return hash;
	}
}
