package com.fennoria.lib.ucatalog.common.utils.crypto;

import java.security.SecureRandom;

import org.apache.log4j.Logger;

/**
 * Псевдогенератор случайных последовательностей байт на заданном ключе.
 */
public class CryptoSecureRandom extends SecureRandom {
    private static Logger logger = Logger.getLogger(CryptoSecureRandom.class);
    
    private static final long serialVersionUID = 1L;

    private byte[] initialKey = null;
    private static CryptoModule module = CryptoModule.getInstance();

    private CryptoSecureRandom(final byte[] key) {
        this.initialKey = key;
    }

    /**
     * Функция, возвращающая новый экземпляр генератора, настроенный на заданный ключ.
     *
     * @param key исходный ключ получения начального состояния для генератора.
     * @return экземпляр случайной последовательности.
     */
    public static SecureRandom getInstance(final byte[] key)  {
        return new CryptoSecureRandom(key);
    }

    /**
     * Функция, заполняющая переданный массив фиксированным (с учетом ключа)
     * псевдослучайным составом байт.
     *
     * @param bytes заполняемый массив байт.
     */
    public synchronized void nextBytes(final byte[] bytes) {
		try {
	        final byte[] md = module.getDigest(initialKey);
	        final int mdLength = md.length;
	        final int bytesLength = bytes.length;

	        int mdIndex;
	        int b4;
	        for (int i=0; i < bytesLength; i++) {
	            mdIndex = i - i/mdLength*mdLength;
	            b4 = ((byte) (i/mdLength)) * md[(mdLength-mdIndex)-1] ^ md[mdIndex];

	            bytes[i] = (byte) b4;
	        }
		} catch (Exception exc) {
			logger.error("error", exc);
			throw new IllegalStateException("Unable to compute digest", exc);
		}
    }
}
