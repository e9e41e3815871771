/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.util.modifier;

public interface IModifier<T> {
	/** Advances the modifier on its item by the seconds elapsed. */
	void onUpdate(float pSecondsElapsed, T pItem);

	boolean isFinished();

	void reset();
}
