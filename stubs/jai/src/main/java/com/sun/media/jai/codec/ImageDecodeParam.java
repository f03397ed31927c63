/*
 * Stand-in for the JAI codec interface of this name (Java Advanced Imaging is not served by any
 * registry): decoding options. The stand-in decoders take none.
 */
package com.sun.media.jai.codec;

public interface ImageDecodeParam {
}
