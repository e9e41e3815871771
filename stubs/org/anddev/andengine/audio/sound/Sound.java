/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.audio.sound;

public class Sound {
	/** No sound device: playing does nothing. */
	public void play() {
	}
}
