package com.zaltarix.license;

/**
 * For all functions concerning registration a class that implements this interface has to be used. 
 */
public interface IRegistration {
	/**Address of the license server*/
	public static final String SERVER_ADDRESS="registry.host.example";

	/**Port the license server is listening on*/
	public static final int SERVER_PORT=40500;
	
	/**Registration request for a license given by a product key*/
	public static final byte LICENSE_TYPE_KEY=2;
	
	/**Registration request for a license given by a license provider*/
	public static final byte LICENSE_TYPE_PROVIDER=1;

	/**Registration request for a foreign package license given by a foreign package id*/
	public static final byte LICENSE_TYPE_PACKAGE=3;
	
	/**Constant for android*/
	public static final byte PF_ANDROID = 5;
	
	/**Constant for iPhone*/
	public static final byte PF_IOS = 6;
	/**
	 * Constant for Windows Mobile.
	 */
	public static final byte PF_WM = 3;
	
	/**
	 * Product id constant for the IxMat software
	 */
	public static final byte PRODUCT_ID_IXMAT = 1;
	
	/**
	 * Product id constant for the IxGyro software
	 */
	public static final byte PRODUCT_ID_IXGYRO = 2;
	
	/**
	 * Constant for a blackberry device.
	 */
	public static final byte PF_BB = 2;

	/**WindowsPhone*/
	public static final byte PF_WP = 4;
	
	/**J2ME*/
	public static final byte PF_J2ME = 1;
	
	/**
	 * the result was received with an updated API (License information are available)
	 */
	public static final byte API_HIGH = 1;
	/**
	 * the result was received with an old API (No License information available through the webservice)
	 */
	public static final byte API_LOW = 0;
	
	/**
	 * Location type meaning device information. This value is used to determine the location string in the request
	 */
	public static final byte LOCATION_TYPE_DEVICE_INFO=0;
	
	/**
	 * Starts a registration for the given package name in a separate thread. The listener is
	 * informed about the progress and the result.
	 * @param packageName the foreign package name
	 * @param listener the listener to inform
	 * @return false if a registration is already in progress, true otherwise
	 */
	public boolean registerForeignAccess(String packageName, RegistrationListener listener);
	
	/**
	 * Registers using a license key
	 * @param productKey the license key
	 * @param listener the listener to inform
	 * @return false if a registration is already in progress, true otherwise
	 */
	public boolean registerProduct(String productKey, RegistrationListener listener);
	
	/**
	 * Returns the stored license for a given product name.
	 * @param productName The product name of the product to return a license for.
	 * @return an invalid license if the software of this product hasn't registered successfully, or an
	 * object containing at least the information if the license of the product is valid,
	 * its end date and its id.
	 */
	public ILicense getLicense(String productName);
	
	/**
	 * Returns the stored product license 
	 */
	public ILicense getProductLicense();
}
