/*
 * Stand-in for the JAI class of this name (Java Advanced Imaging is not served by any registry):
 * the result of JAI.create. Only what this application calls is here.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;

public class RenderedOp {

	private RenderedImage rendering;

	RenderedOp(RenderedImage rendering) {
		this.rendering = rendering;
	}

	/**
	 * Drops the reference to the rendered image.
	 */
	public void dispose() {
		rendering = null;
	}
}
