/*
 * Exposes one shared registration-details object for this product, built with its key converter
 * and used for license lookup and registration.
 */
package com.zaltarix.ixgyro.android.demo;

import com.zaltarix.license.android.RegistrationDetails;

public class IxGyroRegistrationDetails extends RegistrationDetails {
	private static final long serialVersionUID = 2298777469805770855L;

	public static final IxGyroRegistrationDetails INSTANCE = new IxGyroRegistrationDetails();

	private IxGyroRegistrationDetails() {
		super( Product.IXGYRO, KeyConverter.BASEXX );
	}
}
