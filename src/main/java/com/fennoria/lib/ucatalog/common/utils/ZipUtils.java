/*
 * Zips a byte array into a single-entry archive and unzips the first entry of one. It also builds
 * multi-entry archives in memory. A ZipFile is created through createZipFile, using a shared outer
 * instance made on first use. It owns a commons-compress output stream that writes into a byte
 * buffer. Directory objects only carry a slash-joined path prefix and write file entries straight
 * into that one stream, so entries appear in the order addFile is called. getBytes or close
 * finishes the stream, and after that every add throws UCatalogException.
 */
package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

public class ZipUtils {
	private static Logger logger = Logger.getLogger(ZipUtils.class);
	/**
	 * Shared outer instance required to construct the inner ZipFile and Directory classes; filled
	 * in by getInstance.
	 */
	private static ZipUtils zipUtils;

	/**
	 * Сжатие байтов. Сохраняет в zip с именем "data".
	 * 
	 * @param source массив байтов для сжатия.
	 * @return сжатый массив байтов.
	 * @throws IOException
	 */
	public static byte[] zipBytes(byte[] source) throws IOException {
		// The single entry is always named "data".
		return zipBytes(source, "data");
	}

	/**
	 * Сжатие байтов.
	 * 
	 * @param source массив байтов для сжатия.
	 * @param entryName имя файла zip.
	 * @return сжатый массив байтов.
	 * @throws IOException
	 */
	public static byte[] zipBytes(byte[] source, String entryName) throws IOException {
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(outBytes);
		ZipEntry zipEntry = new ZipEntry(entryName);
		zipOut.putNextEntry(zipEntry);
		zipOut.write(source);
		zipOut.closeEntry();
		// Closing finishes the archive, so toByteArray returns a complete zip rather than a
		// truncated one.
		zipOut.close();
		return outBytes.toByteArray();
	}

	/**
	 * Распаковка zip.
	 * 
	 * @param source массив байтов для распаковки.
	 * @return распакованный массив.
	 * @throws IOException
	 */
	public static byte[] unzipBytes(byte[] source) throws IOException {
		// Only the first entry is read and any later entries are ignored; an archive with no
		// entries gives an empty array.
		ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(source));
		// берем первый entry
		zipIn.getNextEntry();
		// чтение из zip
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		// Copies in chunks of up to 10000 bytes until read returns -1 at the end of the entry,
		// writing only the readSize bytes actually filled.
		byte[] buffer = new byte[10000];
		while (true) {
			int readSize = zipIn.read(buffer);
			if (readSize == -1)
				break;
			outBytes.write(buffer, 0, readSize);
		}
		outBytes.close();
		zipIn.closeEntry();
		zipIn.close();
		return outBytes.toByteArray();
	}
	
	/**
	 * Creates the outer instance on the first call and returns the same object afterwards.
	 */
	private static ZipUtils getInstance(){
		if (zipUtils == null){
			zipUtils = new ZipUtils();
		}
		return zipUtils;
	}

	/**
	 * Reads an archive from disk with CP866 entry names and prints each entry as it is visited.
	 */
	private static void test_ZipFileRead(String fileName) throws Exception {
		ZipArchiveInputStream zipIn = new ZipArchiveInputStream(new FileInputStream(fileName), "CP866", true);
		ZipArchiveEntry zipEntry = null;
		while ((zipEntry = zipIn.getNextZipEntry()) != null) {
			System.out.println(zipEntry);
			ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[10000];
			while (true) {
				int readSize = zipIn.read(buffer);
				if (readSize == -1) {
					System.out.println(new String(buffer));
					break;
				}
				outBytes.write(buffer, 0, readSize);
			}
			outBytes.close();
		}
		zipIn.close();

	}

	/**
	 * Builds a sample two-level tree with one file per directory and writes the archive bytes to a
	 * file in the working directory.
	 */
	private static void test_ZipFileWrite() throws Exception {

		ZipFile zipFile = getInstance().new ZipFile("cp866");

		Directory dir1 = zipFile.addDirectory("дир 1");
		Directory dir11 = dir1.addDirectory("дир 11");
		Directory dir12 = dir1.addDirectory("дир 12");
		Directory dir2 = zipFile.addDirectory("дир 2");
		Directory dir21 = dir2.addDirectory("дир 21");
		Directory dir22 = dir2.addDirectory("дир 22");

		zipFile.addFile("файл.txt", "файл".getBytes());
		dir1.addFile("фа йл1.txt", "файл1".getBytes());
		dir11.addFile("фа йл11.txt", "файл11".getBytes());
		dir12.addFile("файл12.txt", "файл12".getBytes());
		dir2.addFile("файл2.txt", "файл2".getBytes());
		dir21.addFile("файл21.txt", "файл21".getBytes());
		dir22.addFile("файл22.txt", "файл22".getBytes());

		byte[] zipBytes = zipFile.getBytes();

		FileOutputStream fos = new FileOutputStream("тест.zip");
		fos.write(zipBytes);
		fos.close();

	}

	public static void main(String[] args) {
		try {
			StringBuilder b = new StringBuilder("123456789");
			// Deleting indices 3 and 4 from "123456789" removes '4' and '5', printing "1236789".
			b.delete(3,5);
			System.out.println(b.toString());
		}catch(Exception exc){
			logger.error("error",exc);
		}
	}

	/**
	 * The ZipFile constructors are private, so these factories are the way in; this one uses the
	 * CP866 default.
	 */
	public static ZipFile createZipFile() {
		return getInstance().new ZipFile();
	}

	/**
	 * A null encoding falls back to CP866 inside the constructor.
	 */
	public static ZipFile createZipFile(String encoding) {
		return getInstance().new ZipFile(encoding);
	}

	/**
	 * Класс для работы с zip файлом.
	 * 
	 */
	public class ZipFile {

		/**
		 * Has an empty name, so files added to it get no path prefix.
		 */
		private Directory rootDirectory;
		/**
		 * Set once the stream is finished; every add path checks it.
		 */
		private boolean closed;
		private ZipArchiveOutputStream zipOut;
		/**
		 * Receives the archive bytes, which are only complete after close.
		 */
		private ByteArrayOutputStream byteArray;

		private ZipFile() {
			this("CP866");
		}

		private ZipFile(String encoding) {
			try {
				// Built while closed is still false, so the Directory constructor's closed check
				// passes.
				this.rootDirectory = new Directory("", this);
				this.zipOut = new ZipArchiveOutputStream(byteArray = new ByteArrayOutputStream());
				if (encoding == null) {
					encoding = "CP866";
				}
				zipOut.setEncoding(encoding);
			} catch (UCatalogException e) {
			}
		}

		/**
		 * Добавить директорию.
		 * 
		 * @param name
		 *            имя директории.
		 * @throws UCatalogException
		 */
		public Directory addDirectory(String name) throws UCatalogException {
			if (closed) {
				throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
			}
			return this.rootDirectory.addDirectory(name);
		}

		/**
		 * Добавить к корневой директории.
		 * 
		 * @param name
		 * @param content
		 * @throws UCatalogException
		 */
		public void addFile(String name, byte[] content) throws UCatalogException {
			// The closed check happens inside Directory.addFile.
			this.rootDirectory.addFile(name, content);
		}

		private boolean isClosed() {
			return closed;
		}

		/**
		 * Получить массив байтов zip файла.
		 * 
		 * @return байты zip файла.
		 * @throws UCatalogException
		 */
		public byte[] getBytes() throws UCatalogException {
			// Closing first writes the archive's trailing directory; repeat calls return the same
			// bytes because close does nothing once closed is set.
			close();
			return byteArray.toByteArray();
		}

		public void close() throws UCatalogException {
			try {
				if (!closed) {
					// If this throws, closed stays false, so a later call tries again.
					zipOut.close();
					closed = true;
				}
			} catch (IOException ioexc) {
				throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, ioexc);
			}
		}

	}

	/**
	 * Класс для работы с zip директорией.
	 * 
	 */
	public class Directory {
		/**
		 * Full slash-separated path from the root, empty for the root itself.
		 */
		private String name;
		/**
		 * Owning archive; all entries go to its single stream.
		 */
		private ZipFile zipFile;

		private Directory(String name, ZipFile zipFile) throws UCatalogException {
			if (zipFile.isClosed()) {
				throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
			}
			this.name = name;
			this.zipFile = zipFile;
		}

		/**
		 * Добавить директорию.
		 * 
		 * @param name
		 *            имя директории.
		 * @throws UCatalogException
		 */
		public Directory addDirectory(String name) throws UCatalogException {
			// The root gives "дир 1", and that directory's child "дир 11" gives "дир 1/дир 11". No
			// entry is written for a directory, so it appears in the archive only through the
			// paths of files added under it.
			return new Directory((!"".equals(this.name) ? this.name + "/" : "") + name, zipFile);
		}

		/**
		 * Добавить файл.
		 * 
		 * @param name
		 *            имя файла.
		 * @param content
		 *            содержимое.
		 * @throws UCatalogException
		 */
		public void addFile(String name, byte[] content) throws UCatalogException {
			try {
				if (zipFile.isClosed()) {
					throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
				}
				// A file added to "дир 1/дир 11" becomes "дир 1/дир 11/фа йл11.txt".
				String archiveEntryName = (!"".equals(this.name) ? this.name + "/" : "") + name;
				ZipArchiveEntry entry = new ZipArchiveEntry(archiveEntryName);
				// All entries share one stream, so each entry is opened, written and closed before
				// the next one starts.
				zipFile.zipOut.putArchiveEntry(entry);
				zipFile.zipOut.write(content);
				zipFile.zipOut.closeArchiveEntry();
			} catch (IOException ioexc) {
				throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, ioexc);
			}
		}

	}
}
