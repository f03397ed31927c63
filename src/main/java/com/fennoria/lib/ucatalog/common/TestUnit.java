/*
 * Holds two standalone checks. main opens a file as a zip stream, prints its first entry (null
 * when there is none) and logs any failure. testOutput serializes a Test object through a
 * byte-counting filter stream that refuses output past a size limit, then prints whatever got
 * through.
 */
package com.fennoria.lib.ucatalog.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class TestUnit {
  private static Logger logger = Logger.getLogger(TestUnit.class);


  public static void main(String[] argc) {
    try {
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream("d:/test.txt")));
      System.out.println(zis.getNextEntry());
      zis.close();
    } catch (Exception exc) {
      logger.error("error", exc);
    }

  }

  private static void testOutput() throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    FilterOutputStream fos = new FilterOutputStream(baos) {
      private int count = 0;
      private static final int MAX_COUNT = 30;

      @Override
      public void write(int b) throws IOException {
        // A count of -1 marks the limit as already tripped, and later bytes then pass unchecked.
        // With MAX_COUNT at 30, the 30th single-byte write throws and that byte is not written.
        if (count != -1) {
          if (++count >= MAX_COUNT) {
            count = -1;
            throw new IOException("Недопустимый размер потока: " + count);
          }
        }
        super.write(b);
      }

      @Override
      public void write(byte[] b) throws IOException {
        if (count != -1) {
          count += b.length;
          if (count >= MAX_COUNT) {
            count = -1;
            throw new IOException("Недопустимый размер потока: " + count);
          }
        }
        out.write(b);
      }
    };
    ObjectOutputStream oos = new ObjectOutputStream(fos);
    try {
      // An IOException from the size limit is swallowed here, so the printed result holds only the
      // bytes that reached baos before the limit.
      oos.writeObject(new Test());
    } catch (Exception exc) {
    }
    fos.close();
    System.out.println("result: " + new String(baos.toByteArray()));
  }
}
