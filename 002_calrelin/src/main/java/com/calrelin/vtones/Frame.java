/*
 * Holds one frame's image bytes and its delay in ten-millisecond units.
 */
package com.calrelin.vtones;

class Frame {
	public byte[] data;
	public int delay;
	private final AnimationPlayer owner;
	Frame(AnimationPlayer owner) {
		this.owner = owner;
		data = null;
		delay = 0;
	}
}
