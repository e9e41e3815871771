/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.engine.options.resolutionpolicy;

/** The render surface fills its view. */
public class FillResolutionPolicy {
}
