/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.audio.music;

/** Keeps whether it loops and whether it plays; nothing is heard. */
public class Music {
	private boolean mLooping;
	private boolean mPlaying;

	public void setLooping(final boolean pLooping) {
		this.mLooping = pLooping;
	}

	public void play() {
		this.mPlaying = true;
	}

	public void pause() {
		this.mPlaying = false;
	}

	public boolean isPlaying() {
		return this.mPlaying;
	}
}
