/*
 * Stand-in for the JAI codec interface of this name (Java Advanced Imaging is not served by any
 * registry): reads the pages of an image. Only what this application calls is here.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageDecoder {

	int getNumPages() throws IOException;

	RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
