/*
 * Stand-in for the Jimi class of this name (Jimi is not served by any registry). putImage pulls
 * the pixels from an ImageProducer into a BufferedImage and encodes it with ImageIO. Only what
 * this application calls is here.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Jimi {

	/**
	 * Encodes the image that producer gives, in the format of the MIME type (e.g. "image/jpeg").
	 */
	public static void putImage(String mimeType, ImageProducer producer, OutputStream out) throws IOException {
		BufferedImage image = new PixelCollector().collect(producer);
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
		if (!writers.hasNext()) {
			throw new IOException("No writer for " + mimeType);
		}
		ImageWriter writer = writers.next();
		try (ImageOutputStream output = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(output);
			writer.write(image);
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Receives the pixels of one frame into an opaque RGB image.
	 */
	private static class PixelCollector implements ImageConsumer {

		private BufferedImage image;
		private int status = -1;

		synchronized BufferedImage collect(ImageProducer producer) throws IOException {
			producer.startProduction(this);
			try {
				while (status == -1) {
					wait();
				}
			} catch (InterruptedException exc) {
				Thread.currentThread().interrupt();
				throw new IOException(exc);
			} finally {
				producer.removeConsumer(this);
			}
			if (status == IMAGEERROR || status == IMAGEABORTED || image == null) {
				throw new IOException("Image production failed");
			}
			return image;
		}

		@Override
		public synchronized void setDimensions(int width, int height) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}

		@Override
		public void setProperties(Hashtable<?, ?> props) {
		}

		@Override
		public void setColorModel(ColorModel model) {
		}

		@Override
		public void setHints(int hintflags) {
		}

		@Override
		public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					image.setRGB(x + col, y + row, model.getRGB(pixels[off + row * scansize + col] & 0xFF));
				}
			}
		}

		@Override
		public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					image.setRGB(x + col, y + row, model.getRGB(pixels[off + row * scansize + col]));
				}
			}
		}

		@Override
		public synchronized void imageComplete(int imageStatus) {
			if (status == -1) {
				status = imageStatus;
				notifyAll();
			}
		}
	}
}
