/*
 * Stand-in for the JAI codec class of this name (Java Advanced Imaging is not served by any
 * registry): an input stream over image data. Only what this application calls is here.
 */
package com.sun.media.jai.codec;

import java.io.InputStream;

public abstract class SeekableStream extends InputStream {
}
