/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

/**
 * Changes its entity linearly over its duration, ends exactly on the target, then calls its
 * listener once.
 */
public abstract class DurationEntityModifier implements IEntityModifier {
	private final float mDuration;
	private final IEntityModifierListener mListener;
	private float mSecondsElapsed;
	private boolean mFinished;

	protected DurationEntityModifier(final float pDuration, final IEntityModifierListener pListener) {
		this.mDuration = pDuration;
		this.mListener = pListener;
	}

	/** The value at pPercent of the way from pFrom to pTo, exactly pTo at the end. */
	protected static float interpolate(final float pFrom, final float pTo, final float pPercent) {
		return pPercent >= 1 ? pTo : pFrom + (pTo - pFrom) * pPercent;
	}

	protected abstract void onSetValue(IEntity pEntity, float pPercent);

	@Override
	public void onUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		if (this.mFinished) {
			return;
		}
		this.mSecondsElapsed = Math.min(this.mSecondsElapsed + pSecondsElapsed, this.mDuration);
		final boolean finished = this.mSecondsElapsed >= this.mDuration;
		onSetValue(pEntity, finished ? 1 : this.mSecondsElapsed / this.mDuration);
		if (finished) {
			this.mFinished = true;
			if (this.mListener != null) {
				this.mListener.onModifierFinished(this, pEntity);
			}
		}
	}

	@Override
	public boolean isFinished() {
		return this.mFinished;
	}

	@Override
	public void reset() {
		this.mSecondsElapsed = 0;
		this.mFinished = false;
	}
}
