/*
 * Resizes and crops a picture held as encoded bytes, then writes the result back as JPEG bytes.
 * The bytes are decoded only when needed and the decoded Image is cached. Resizing builds a
 * filtered producer scaled by area averaging, and cropping chains a second filter onto that
 * producer. updateImageBytes encodes the final producer and stores it through setImageBytes, which
 * drops the cached Image so the next call decodes the new bytes. The public methods log any
 * failure and report it as UCatalogException.
 */
package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.filters.AreaAverageScaleFilter;
import com.sun.jimi.core.filters.EnhancedCropImageFilter;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class PictureHandler {
	/**
	 * Selects how the private ResizePicture fits the box when the image exceeds a limit. MIN_BASED
	 * scales so the image covers both limits, with one side possibly larger than its limit, ready
	 * for cropping. MAX_BASED scales so the image fits inside both limits.
	 */
	public static final int RESIZE_MIN_BASED = 1;
	public static final int RESIZE_MAX_BASED = 2;

	/**
	 * Crop anchors read by CropPicture; LEFT, TOP or any unlisted value starts the crop at 0.
	 */
	public static final int HORIZONTAL_LEFT = 1;
	public static final int HORIZONTAL_MIDDLE = 2;
	public static final int HORIZONTAL_RIGHT = 3;

	public static final int VERTICAL_TOP = 1;
	public static final int VERTICAL_MIDDLE = 2;
	public static final int VERTICAL_BOTTOM = 3;

	private static Logger logger = Logger
			.getLogger(PictureHandler.class);

	private byte[] imageBytes;

	private Image image;

	public byte[] getImageBytes() {
		return imageBytes;
	}

	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
		// Clearing the cache makes getImage decode these bytes instead of returning the previous
		// picture.
		image = null;
	}

	/**
	 * ImageIO.read returns null when no reader recognises the bytes; the size lookup that follows
	 * then fails and is reported as UCatalogException.
	 */
	private void getImage() throws IOException {
		if (image == null) {
			InputStream is = new ByteArrayInputStream(imageBytes);
			image = ImageIO.read(is);
			is.close();
		}
	}

	public Dimension GetPictureSize() throws UCatalogException {
		try {
			getImage();
			return GetPictureSize(image);
		} catch (Exception exc) {
			logger.error("PictureUtil.GetPictureSize error", exc);
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR,
					exc);
		}

	}

	public Dimension GetPictureSize(Image img) {
		Dimension d = new Dimension();
		// The observer ignores updates; ImageIO returns fully decoded images whose size is known
		// at once, while an Image still loading would report -1.
		ImageObserver io = new ImageObserver() {
			@Override
			public boolean imageUpdate(Image img, int infoflags, int x, int y,
					int width, int height) {
				return true;
			}
		};
		int iw = img.getWidth(io);
		int ih = img.getHeight(io);
		d.setSize(iw, ih);
		return d;
	}

	/**
	 * Scales the picture down to fit within maxWidth by maxHeight, keeping the aspect ratio, and
	 * replaces the bytes with the JPEG result. An image already within both limits is re-encoded
	 * at its own size.
	 */
	public void ResizePicture(int maxWidth, int maxHeight) throws UCatalogException {
		try {
			getImage();
			ImageProducer imageProducer = (ImageProducer) (ResizePicture(
					maxWidth, maxHeight, RESIZE_MAX_BASED)[0]);
			updateImageBytes(imageProducer);

		} catch (UCatalogException ucexc) {
			logger.error("PictureUtil.ResizePicture error", ucexc);
			throw ucexc;
		} catch (Exception exc) {
			logger.error("PictureUtil.ResizePicture error", exc);
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR,
					exc);
		}
	}

	public void ResizeAndCropPicture(String path, String newPath,
			int cropHArea, int cropYArea, int new_x, int new_y) throws UCatalogException {
		try {
			getImage();
			// MIN_BASED makes the scaled image at least as large as the target on the side being
			// cropped, so the crop window can be filled. Index 1 of the result holds the scaled
			// size the crop is positioned against.
			Object[] resize_res = ResizePicture(new_x, new_y, RESIZE_MIN_BASED);
			ImageProducer imageProducer = (ImageProducer) resize_res[0];
			Dimension dimension = (Dimension) resize_res[1];
			updateImageBytes(CropPicture(imageProducer, dimension,
					new Dimension(new_x, new_y), cropHArea, cropYArea));

		} catch (UCatalogException ucexc) {
			logger.error("PictureUtil.ResizeAndCropPicture error", ucexc);
			throw ucexc;
		} catch (Exception exc) {
			logger.error("PictureUtil.ResizeAndCropPicture error", exc);
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR,
					exc);
		}
	}

	private Object[] ResizePicture(int maxWidth, int maxHeight, int resize_type)
			throws Exception {

		Dimension dimension = GetPictureSize();
		int iw = (int) dimension.getWidth();
		int ih = (int) dimension.getHeight();
		int new_iw = 0;
		int new_ih = 0;
		// Both sides are within the limits, so this case keeps the original size.
		if ((iw <= maxWidth) && (ih <= maxHeight)) {
			new_iw = iw;
			new_ih = ih;
		} else {
			double widthRatio = ((double) iw) / maxWidth;
			double heightRatio = ((double) ih) / maxHeight;

			// Example with an 800x400 image and a 200x200 box: the ratios are 4 and 2. MIN_BASED
			// gives 400x200, because the smaller ratio fixes the height. MAX_BASED gives 200x100,
			// because the larger ratio fixes the width.
			if (resize_type == RESIZE_MIN_BASED) {
				if (widthRatio > heightRatio) {
					new_ih = maxHeight;
					new_iw = (int) (iw / heightRatio);
				} else {
					new_iw = maxWidth;
					new_ih = (int) (ih / widthRatio);
				}
			} else {
				if (widthRatio > heightRatio) {
					new_iw = maxWidth;
					new_ih = (int) (ih / widthRatio);
				} else {
					new_ih = maxHeight;
					new_iw = (int) (iw / heightRatio);
				}
			}

		}
		Dimension new_size = new Dimension(new_iw, new_ih);
		Object[] res = {
				new FilteredImageSource(image.getSource(),
						new AreaAverageScaleFilter(new_iw, new_ih)),
				new_size };
		return res;
	}

	private ImageProducer CropPicture(ImageProducer imageProducer,
			Dimension cur_size, Dimension new_size, int cropHArea, int cropYArea) {
		int cur_x = (int) cur_size.getWidth();
		int cur_y = (int) cur_size.getHeight();
		int res_x = (int) new_size.getWidth();
		int res_y = (int) new_size.getHeight();
		// A target larger than the scaled image is reduced so the crop window stays inside the
		// picture.
		if (res_x > cur_x) {
			res_x = cur_x;
		}
		if (res_y > cur_y) {
			res_y = cur_y;
		}
		int start_x = 0;
		int start_y = 0;
		switch (cropHArea) {
		case HORIZONTAL_MIDDLE:
			// Example: a 400-wide image cropped to 200 in the middle starts at 200 - 100 = 100,
			// while RIGHT starts at 400 - 200 = 200.
			start_x = (cur_x >> 1) - (res_x >> 1);
			break;
		case HORIZONTAL_RIGHT:
			start_x = cur_x - res_x;
			break;
		}
		switch (cropYArea) {
		case VERTICAL_MIDDLE:
			start_y = (cur_y >> 1) - (res_y >> 1);
			break;
		case VERTICAL_BOTTOM:
			start_y = cur_y - res_y;
			break;
		}
		if (start_x < 0) {
			start_x = 0;
		}
		if (start_y < 0) {
			start_y = 0;
		}
		return CropPicture(imageProducer, start_x, start_y, res_x, res_y);
	}

	private ImageProducer CropPicture(ImageProducer imageProducer, int ix,
			int iy, int x, int y) {
		ImageProducer newImageProducer = null;
		newImageProducer = new FilteredImageSource(imageProducer,
				new EnhancedCropImageFilter(ix, iy, x, y));
		return newImageProducer;
	}

	private void updateImageBytes(ImageProducer imageProducer) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Jimi.putImage("image/jpeg", imageProducer, baos);
		baos.close();
		setImageBytes(baos.toByteArray());
	}

}
