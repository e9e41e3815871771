/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.opengl.font;

import java.util.ArrayList;

public class FontManager extends ArrayList<Font> {
	public void loadFont(final Font pFont) {
		add(pFont);
	}
}
