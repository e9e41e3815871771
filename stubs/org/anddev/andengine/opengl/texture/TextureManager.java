/* Stand-in for AndEngine (org.anddev.andengine), written for this game: no rendering and no sound output. */
package org.anddev.andengine.opengl.texture;

import java.util.ArrayList;
import java.util.Arrays;

public class TextureManager extends ArrayList<Texture> {
	public void loadTexture(final Texture pTexture) {
		add(pTexture);
	}

	public void loadTextures(final Texture... pTextures) {
		addAll(Arrays.asList(pTextures));
	}
}
