package com.hp.nis.doloader;

/**
 * Tracer used wherever the configuration manager hands in none: writes each line to standard error.
 */
public class StdErrTracer implements TracerIF {

	@Override
	public void trace(int level, String text) {
		System.err.println("[" + level + "] " + text);
	}
}
