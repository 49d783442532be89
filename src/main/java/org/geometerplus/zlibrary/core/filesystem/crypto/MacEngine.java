/*
 * Minimal MAC contract: init with key bytes, then one doFinal per message.
 */
package org.geometerplus.zlibrary.core.filesystem.crypto;

interface MacEngine {
	public int getMacLength();
	public byte[] doFinal(byte input[]);
	public void init(byte password[]);
}
