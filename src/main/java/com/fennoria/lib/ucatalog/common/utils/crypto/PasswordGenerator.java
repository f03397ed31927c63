/*
 * Generates random 8-character passwords from four character groups: lowercase, uppercase, digits
 * and punctuation. It also checks passwords against per-group requirement flags. generatePassword
 * draws each character uniformly from the combined pool with a SecureRandom and retries until
 * validatePassword accepts the candidate. validatePassword passes only when every result from
 * validatePasswordByRule is true.
 */
package com.fennoria.lib.ucatalog.common.utils.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PasswordGenerator {

	/**
	 * Each group's index matches the position of its flag in setRequired.
	 */
	private static final String[] SYMBOL_SET = { "abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
			"0123456789", "/\\#*+-_.:,;!\"$%&(){[]}?@~|<>" };

	public static String generatePassword( boolean ... setRequired ) {
		int min = 8;
		int max = 8;
		List<Character> buf = new ArrayList<Character>();
		for (int i = 0; i < SYMBOL_SET.length; i++) {
			char[] chArray = SYMBOL_SET[i].toCharArray();
			for (int j = 0; j < chArray.length; j++) {
				buf.add(chArray[j]);
			}
		}
		Random random = null;

        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ex) {
            random = new SecureRandom();
        }
        int length;
        
        // min and max are both 8, so length is always 8; otherwise it would be drawn from min to
        // max inclusive.
        if ( max == min ) {
        	length = min;
        } else {
        	length = random.nextInt(max - min + 1) + min;
        }

        String password;
        
        // Rejection loop: flags (true, false, true) keep drawing until the password holds at least
        // one lowercase letter and one digit, while no flags accept the first candidate.
        do {
			int _length = length;
	        StringBuilder _strBuilder = new StringBuilder();
	        while( _length-- > 0 ) {
	        	_strBuilder.append(buf.get(random.nextInt(buf.size())));
	        }
	        password = _strBuilder.toString();
        } while( ! validatePassword( password, setRequired ) );

        return password;
    }
	public static boolean validatePassword(String password, boolean ... setRequired ) {
		boolean[] validateResult = validatePasswordByRule( password, setRequired );
		boolean result = true;
		for (boolean validateResultItem : validateResult) {
			if( ! validateResultItem ) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	public static boolean[] validatePasswordByRule(String password, boolean ... setRequired ) {
		// Null or empty flags return an empty array, which validatePassword treats as valid.
		if( setRequired != null && setRequired.length != 0 ) {
			boolean[] validateResult = new boolean[setRequired.length]; 
			for (int index = 0; index < setRequired.length; index++) {
				boolean setItemRequired = setRequired[index];
				validateResult[index] = false;
				// A required group passes if any password character belongs to it; unrequired
				// groups always pass.
				if( setItemRequired ) {
					for ( char passwordCh : password.toCharArray() ) {
						if( SYMBOL_SET[index].indexOf(passwordCh) != -1 ) {
							validateResult[index] = true;
							break;
						}
					}
				} else {
					validateResult[index] = true;
				}
			}
			return validateResult;
		}
		return new boolean[0];
	}
	
    public static void main(String[] args) {
    	
    	// Prints ten passwords that each require all four groups.
    	for (int i = 0; i < 10; i++) {
    		System.out.println(generatePassword( true, true, true, true ));
		}

    }

}
