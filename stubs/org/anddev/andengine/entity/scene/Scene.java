/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.entity.scene;

import java.util.ArrayList;
import java.util.Collections;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;

/** A root entity with its layers as the first children, a background and touch areas. */
public class Scene extends Entity {
	private final ArrayList<Sprite> mTouchAreas = new ArrayList<Sprite>();
	private SpriteBackground mBackground;
	private boolean mTouchAreaBindingEnabled;
	private boolean mFrontToBack;
	private Sprite mBoundTouchArea;

	public Scene(final int pLayerCount) {
		for (int i = 0; i < pLayerCount; i++) {
			attachChild(new Entity());
		}
	}

	public void setBackground(final SpriteBackground pBackground) {
		this.mBackground = pBackground;
	}

	public void registerTouchArea(final Sprite pTouchArea) {
		this.mTouchAreas.add(pTouchArea);
	}

	public boolean unregisterTouchArea(final Sprite pTouchArea) {
		return this.mTouchAreas.remove(pTouchArea);
	}

	public void setTouchAreaBindingEnabled(final boolean pTouchAreaBindingEnabled) {
		this.mTouchAreaBindingEnabled = pTouchAreaBindingEnabled;
	}

	public void setOnAreaTouchTraversalFrontToBack() {
		this.mFrontToBack = true;
	}

	/**
	 * Gives the touch to the area bound by an earlier DOWN, else to the first area, in traversal
	 * order, whose scaled bounds hold the point and that takes it.
	 */
	public boolean onSceneTouchEvent(final TouchEvent pEvent) {
		final Sprite bound = this.mBoundTouchArea;
		if (bound != null && pEvent.getAction() != TouchEvent.ACTION_DOWN) {
			if (pEvent.getAction() == TouchEvent.ACTION_UP) {
				this.mBoundTouchArea = null;
			}
			return touch(bound, pEvent);
		}
		final ArrayList<Sprite> areas = new ArrayList<Sprite>(this.mTouchAreas);
		if (this.mFrontToBack) {
			Collections.reverse(areas);
		}
		for (final Sprite area : areas) {
			if (area.contains(pEvent.getX(), pEvent.getY()) && touch(area, pEvent)) {
				if (this.mTouchAreaBindingEnabled && pEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.mBoundTouchArea = area;
				}
				return true;
			}
		}
		return false;
	}

	private static boolean touch(final Sprite pArea, final TouchEvent pEvent) {
		final float[] local = pArea.convertSceneToLocalCoordinates(pEvent.getX(), pEvent.getY());
		return pArea.onAreaTouched(pEvent, local[0], local[1]);
	}
}
