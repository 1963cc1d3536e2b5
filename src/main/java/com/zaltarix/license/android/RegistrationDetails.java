package com.zaltarix.license.android;

import com.zaltarix.license.IRegistration;

import java.io.Serializable;
import java.text.ParseException;

/**
 * What an app registers: its product and how its license keys are read. Passed to
 * RegistrationActivity as an intent extra.
 */
public class RegistrationDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Product product;
	private final KeyConverter keyConverter;

	public RegistrationDetails(Product product, KeyConverter keyConverter) {
		this.product = product;
		this.keyConverter = keyConverter;
	}

	public Product getProduct() {
		return product;
	}

	public KeyConverter getKeyConverter() {
		return keyConverter;
	}

	public enum Product {
		IXGYRO(IRegistration.PRODUCT_ID_IXGYRO, "IxGyro");

		private final byte id;
		private final String name;

		private Product(byte id, String name) {
			this.id = id;
			this.name = name;
		}

		public byte getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	public enum KeyConverter {
		/**
		 * Keys written in base 34: the digits and the letters A to Z without I and O, case
		 * ignored; dashes and blanks between the groups are skipped.
		 */
		BASEXX("0123456789ABCDEFGHJKLMNPQRSTUVWXYZ");

		private final String digits;

		private KeyConverter(String digits) {
			this.digits = digits;
		}

		/**
		 * Returns the value of the key, or throws ParseException for an empty key, a character
		 * outside the alphabet or a value that does not fit in a long.
		 */
		public long convert(String key) throws ParseException {
			long value = 0;
			int count = 0;
			for (int i = 0; i < key.length(); i++) {
				char c = Character.toUpperCase(key.charAt(i));
				if (c == '-' || c == ' ') {
					continue;
				}
				int digit = digits.indexOf(c);
				if (digit < 0) {
					throw new ParseException("invalid character '" + key.charAt(i) + "' in license key", i);
				}
				if (value > (Long.MAX_VALUE - digit) / digits.length()) {
					throw new ParseException("license key too long", i);
				}
				value = value * digits.length() + digit;
				count++;
			}
			if (count == 0) {
				throw new ParseException("empty license key", 0);
			}
			return value;
		}
	}
}
