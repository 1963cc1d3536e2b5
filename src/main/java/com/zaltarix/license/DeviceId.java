package com.zaltarix.license;

/**
 * Base implementation for a device id. This class is never transmitted to the server, instead a
 * {@link HashedDeviceId} containing the hashcode of the device id is used
 */
public class DeviceId implements IDeviceId {

	/**
	 * Only this value's hashCode is transmitted, wrapped in a HashedDeviceId.
	 */
	private final String deviceId;
	private final byte idType;

	public DeviceId(String id,byte type) {
		deviceId=id;
		idType=type;
	}

	public byte getIdType() {
		return idType;
	}

	public String getDeviceId() {
		return deviceId;
	}

}
