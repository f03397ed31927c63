/*
 * Stand-in for the JAI codec class of this name (Java Advanced Imaging is not served by any
 * registry). Decoders are built on the JDK's ImageIO readers (the JDK reads TIFF, PNG, JPEG, GIF,
 * BMP). Only what this application calls is here.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public abstract class ImageCodec {

	/**
	 * A decoder for the format name (e.g. "tiff") reading from src, or null when the JDK has no
	 * reader for that format.
	 */
	public static ImageDecoder createImageDecoder(String name, SeekableStream src, ImageDecodeParam param) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
		if (!readers.hasNext()) {
			return null;
		}
		final ImageReader reader = readers.next();
		ImageInputStream input = ImageIO.createImageInputStream(src);
		reader.setInput(input);
		return new ImageDecoder() {
			@Override
			public int getNumPages() throws IOException {
				return reader.getNumImages(true);
			}

			@Override
			public RenderedImage decodeAsRenderedImage(int page) throws IOException {
				return reader.read(page);
			}
		};
	}
}
