/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.audio.sound;

import java.util.ArrayList;

public class SoundManager extends ArrayList<Sound> {
}
