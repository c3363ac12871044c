/*
 * Receives trace text, each line tagged with a numeric level.
 */
package com.hp.nis.doloader;

public interface TracerIF {

	void trace(int level, String text);
}
