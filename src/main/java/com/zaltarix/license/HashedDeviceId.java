package com.zaltarix.license;

/**
 * {@link IDeviceId} implementation that holds a hash of the device id
 */
public class HashedDeviceId implements IDeviceId {

	private final int deviceId;
	private final byte idType;

	public HashedDeviceId(int deviceId, byte idType) {
		this.deviceId=deviceId;
		this.idType=idType;
	}

	public byte getIdType() {
		return idType;
	}

	/**
	 * Returns the hex code for the device id hash
	 */
	public String getDeviceId() {
		// Unsigned hex without leading zeros. For example, 97 gives "61" and -1 gives "ffffffff".
		return Integer.toHexString(deviceId);
	}

	/**
	 * Returns the hash of the device id
	 */
	public int getDeviceIdNumber() {
		return deviceId;
	}
	
}
