/*
 * Stand-in for the JAI class of this name (Java Advanced Imaging is not served by any registry).
 * Only the "filestore" operation that this application calls is here, done with ImageIO.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	/**
	 * "filestore": source 0 is the image, parameter 0 the file name, parameter 1 the format name
	 * (e.g. "jpeg"); the file is written at once, as JAI does for sink operations.
	 */
	public static RenderedOp create(String opName, ParameterBlock args) {
		if (!"filestore".equalsIgnoreCase(opName)) {
			throw new IllegalArgumentException("Operation not supported: " + opName);
		}
		RenderedImage image = (RenderedImage) args.getSource(0);
		String fileName = (String) args.getObjectParameter(0);
		String format = args.getNumParameters() > 1 ? (String) args.getObjectParameter(1) : "tiff";
		// JPEG holds no alpha channel: such images are drawn onto an opaque one first.
		if (image.getColorModel().hasAlpha() && ("jpeg".equalsIgnoreCase(format) || "jpg".equalsIgnoreCase(format))) {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = rgb.createGraphics();
			graphics.drawRenderedImage(image, null);
			graphics.dispose();
			image = rgb;
		}
		try {
			if (!ImageIO.write(image, format, new File(fileName))) {
				throw new IOException("No writer for format " + format);
			}
		} catch (IOException exc) {
			throw new RuntimeException("filestore failed for " + fileName, exc);
		}
		return new RenderedOp(image);
	}
}
