package com.zaltarix.license;

import com.zaltarix.license.server.IResultCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Base class for a registration client. This class contains all logic for a client except for platform-specific
 * network code for sending the request and receiving the answer from the server and methods for storing the answer.
 */
public abstract class AbstractRegistration implements IRegistration {

	/**
	 * Protocol version passed with every request to sendRequest.
	 */
	private static final byte VERSION = 2;
	protected static final String MODULUS_STR = "112580873783988174979279835151928941172634353803696890680343679455571374534793538698424637848004740317305416517807280079896071308572547627998950109603832702915330352133324806903333936122241682411674314037497699609692219663428529774230154358299791531984036554021438150951631997641721596490492189409485571592533";
	protected static final String PUBLIC_EXPONENT_STR = "65537";
	
	/**
	 * Reused for every request; generateRequest resets it first so each request starts empty.
	 */
	private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private final DataOutputStream dos = new DataOutputStream(baos);
	private volatile RegistrationListener listener;
	private int state;
	private RegistrationThread thread;
	/**
	 * Maps product name to license, including invalid results. Entries are only added here, never
	 * replaced or removed.
	 */
	private HashMap licenses = new HashMap();
	
	/*
	 * (non-Javadoc)
	 * @see com.zaltarix.license.IRegistration#registerForeignAccess(java.lang.String,
	 * com.zaltarix.license.RegistrationListener)
	 */
	public boolean registerForeignAccess(String productName, RegistrationListener listener) {
		return register(productName, listener,LICENSE_TYPE_PACKAGE);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zaltarix.license.IRegistration#registerProduct(java.lang.String,
	 * com.zaltarix.license.RegistrationListener)
	 */
	public boolean registerProduct(String licenseKey, RegistrationListener listener) {
		return register(licenseKey, listener,LICENSE_TYPE_KEY);
	}
	
	/*
	 * Starts the registration thread unless a registration is already running.
	 */	
	private boolean register(String registrationKey, RegistrationListener listener, byte licenseType) {
		// Returns false without changing the listener while a registration thread is alive.
		if (isRegistrationInProgress()) {
			return false;
		}
		// Set before the thread starts so the first state change reaches this listener.
		setRegistrationListener(listener);
		thread = new RegistrationThread(registrationKey, licenseType);
		thread.start();
		return true;
	}	
	
	/**
	 * Returns true if a registration thread is currently running
	 */
	public boolean isRegistrationInProgress() {
		// The finished thread stays referenced, so isAlive is what tells a running registration
		// apart from a completed one.
		return thread != null && thread.isAlive();
	}
	
	/**
	 * Sets the listener and informs it about the current state if a registration is running
	 */
	public void setRegistrationListener(RegistrationListener listener) {
		this.listener = listener;
		// Replays the last state so a listener attached mid-run catches up.
		if (isRegistrationInProgress()) {
			informListener(this.state);
		}
	}
	
	/**
	 * Removes the registration listener
	 */
	public void removeRegistrationListener() {
		// Clears the shared listener field; does nothing if no registration was ever started.
		if (thread != null) {
			thread.removeRegistrationListener();
		}
	}

	/*
	 * Sends the license key to the webservice and returns the answer.
	 */
	private IResult register(final String licenseKey,byte licenseType) {
		// Returns -5 before any state change is reported.
		if(!isConnected()) {
			return new Result((byte) -5,"No active network connection available");
		}
		IResult result;
		InputStream is;
		byte[] serverAnswer;
		informListener(RegistrationListener.STATE_CONNECTING);
		byte[] request;
		byte[] signedRequest;
		try {
			// The unsigned request is kept for signature checking and saving; only the signed form
			// is sent. Status -7 means the key could not be parsed, and -1 means an I/O failure.
			request = generateRequest(licenseKey, licenseType,getApiType());
			signedRequest=signRequest(request);
		} catch (ParseException e) {
			return new Result((byte) -7,e);
		} catch (IOException e) {
			return new Result(e);
		}
		try {
			is = sendRequest(VERSION, signedRequest);
		} catch (IOException e) {
			// Send failures share -5 with the missing-connection case.
			return new Result((byte) -5,e);
		}
		informListener(RegistrationListener.STATE_RECEIVING);
		try {
			serverAnswer=receiveServerAnswer(is);
			// Verified against the unsigned request, not the signed bytes that were sent.
			result=createRegistrationResult(serverAnswer, request);
			if(!result.isError()) {
				// Key licenses are stored under the product name. Package licenses are stored
				// under the package name, so getLicense(packageName) finds them. The boolean from
				// save is ignored.
				save(licenseType==LICENSE_TYPE_KEY?getProductName():licenseKey,serverAnswer,request);	
			}
		} catch (IOException e) {
			result  = new Result(e);
		} catch (Exception e) {
			result = new Result("Error when talking to the license server",e);
		}
		return result;
	}

	protected abstract byte[] signRequest(byte[] data);

	/**
	 * Retrieves the server answer from the given {@link InputStream}
	 * @param is the {@link InputStream} to read the answer from
	 * @return <code>null</code> if no answer can be retrieved
	 * @throws Exception if the answer can't be retrieved
	 */
	protected abstract byte[] receiveServerAnswer(InputStream is) throws Exception;

	/**
	 * Sends the request data to the server and returns the answer as a {@link InputStream} 
	 * @param version the protocol version
	 * @param data the data to send
	 * @return the {@link InputStream} of the server answer. <code>null</code> if no answer can be received 
	 * @throws IOException
	 */
	protected abstract InputStream sendRequest(byte version, byte[] data) throws IOException;

	/**
	 * Checks if there is an active network connection. The result is used to determined if the registration can be
	 * started.
	 * 
	 * @return true if there is a active network connection that can be used for the registration; false otherwise
	 */
	protected abstract boolean isConnected();
	

	/**
	 * Returns a {@link HashedDeviceId} containing the hash code of the device id
	 */
	public HashedDeviceId getHashedDeviceId() {
		DeviceId id = getDeviceId();
		// Only the String hashCode of the id leaves the device.
		return new HashedDeviceId(id.getDeviceId().hashCode(), id.getIdType());
	}

	/**
	 * Generates the content of the request 
	 */
	protected byte[] generateRequest(String licenseKey,byte licenseType,byte apiType) throws IOException, ParseException {
		// Parsed first, so a bad key aborts before the buffer is touched.
		long keyValue=convertKey(licenseKey);
		// Field order and widths define the request bytes that are signed, sent, verified and
		// saved.
		baos.reset();
		HashedDeviceId id = getHashedDeviceId();
		// write(int) emits only the low byte.
		dos.write(id.getIdType());
		dos.writeInt(id.getDeviceIdNumber());
		dos.writeByte(getPlatform());
		final int locationType = LOCATION_TYPE_DEVICE_INFO;
		dos.writeByte(locationType);
		final String locationData = getDeviceInformation();
		// Two-byte length prefix. Longer than 65535 encoded bytes throws an IOException.
		dos.writeUTF(locationData);
		// The timestamp makes each request's bytes differ.
		dos.writeLong(System.currentTimeMillis());
		dos.writeByte(licenseType);
		dos.writeLong(keyValue);
		dos.writeByte(getProductId());
		dos.writeUTF(getProductVersion());
		dos.writeByte(apiType);//0= old licensing, 1=new licensing
		return baos.toByteArray();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zaltarix.license.IRegistration#getLicense(java.lang.String)
	 */
	public ILicense getLicense(String product) {
		ILicense license=(ILicense) licenses.get(product);
		if(license==null) {
			byte[] serverAnswer;
			try {
				serverAnswer = loadServerAnswer(product);
				// Not cached, so an answer saved later is still found. The IOException path below
				// is cached.
				if(serverAnswer==null)return License.INVALID_LICENSE;
				byte[] request=loadRequest(product);
				IResult result=createRegistrationResult(serverAnswer, request);
				license=result.isError()?License.INVALID_LICENSE:result.getLicense();
			} catch (IOException e) {
				license = License.INVALID_LICENSE;
			}
			licenses.put(product, license);
		}				
		return license;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zaltarix.license.IRegistration#getProductLicense()
	 */
	public ILicense getProductLicense() {
		return getLicense(getProductName());
	}
	
	/**
	 * Creates the {@link IResult} for the server answer and the associated request
	 * @param serverAnswer the answer from the server
	 * @param request the request we sent to the server
	 * @return the {@link IResult} containing the server answer status code
	 * @throws IOException
	 */
	protected IResult createRegistrationResult(byte[] serverAnswer,byte[] request) throws IOException {
		return new Result(serverAnswer,request);
	}

	/**
	 * Loads the server answer from the storage
	 * @param product the product name
	 * @return the server answer bytes or <code>null</code> if none
	 * @throws IOException
	 */
	protected abstract byte[] loadServerAnswer(String product) throws IOException;
	
	/**
	 * Loads the request bytes from the storage
	 * @param product the product name
	 * @return the request bytes
	 * @throws IOException
	 */
	protected abstract byte[] loadRequest(String product) throws IOException;
	
	/**
	 * Checks if the signature of the server answer is valid
	 * @param serverAnswer the server answer, containing the answer data and the signature
	 * @param request the request we sent to the server
	 * @return <code>true</code> if the signature is valid, <code>false</code> otherwise
	 */
	protected abstract boolean isSignatureValid(byte[] serverAnswer, byte[] request);

	/**
	 * Returns the product name
	 */
	protected abstract String getProductName();

	/**
	 * Returns the product version
	 */
	public abstract String getProductVersion();

	/**
	 * Returns the current API type
	 * @return either {@link #API_LOW} or {@link #API_HIGH}
	 */
	protected abstract byte getApiType();

	/**
	 * Returns the platform byte
	 */
	protected abstract byte getPlatform();

	/**
	 * Returns the device info contained in the request.
	 * @return an arbitrary string providing platform-specific device information
	 */
	public abstract String getDeviceInformation();

	/**
	 * Returns the product id
	 */
	protected abstract byte getProductId();

	/**
	 * Converts the license key into a long value
	 * @param licenseKey the license key
	 * @return the value of the license key as a long
	 * @throws ParseException
	 */
	protected abstract long convertKey(String licenseKey) throws ParseException;

	/**
	 * Saves the license
	 * @param productName the product name
	 * @param serverAnswer the server answer
	 * @param request the request we have send to the server
	 * @throws IOException
	 */
	protected abstract boolean save(String productName, byte[] serverAnswer, byte[] request) throws IOException;

	/**
	 * Returns the current device id
	 */
	public abstract DeviceId getDeviceId();

	private static class License implements ILicense,IResultCodes {
		
		/**
		 * Fixes the serialized form across builds.
		 */
		private static final long serialVersionUID = -9175071250822567257L;
		/**
		 * Shared instance with no end time, so its validity is 0 (UNKNOWN).
		 */
		public static final License INVALID_LICENSE = new License();
		private final Long endTime;
		private final Long licenseID;
		
		/**
		 * Layout: result byte, then end time and license id as longs, present only when the byte
		 * is positive.
		 */
		public License(byte[] rawAnswer) throws IOException {
			ByteArrayInputStream bais=new ByteArrayInputStream(rawAnswer);
			DataInputStream dis=new DataInputStream(bais);
			byte resultCode=dis.readByte();
			if(resultCode>0) {
				endTime=new Long(dis.readLong());
				licenseID=new Long(dis.readLong());
			}else {
				endTime=null;
				licenseID=null;
			}		
		}
		
		private License() {
			endTime=null;
			licenseID=null;
		}
		
		public Long getEndTime() {
			return endTime;
		}

		public Long getLicenseID() {
			return licenseID;
		}

		public byte getValidity() {
			// 0 is UNKNOWN. An end time equal to the current time already counts as EXPIRED.
			return endTime==null?0:endTime.longValue()>System.currentTimeMillis()?VALID:EXPIRED;
		}
		
	}
	
	/**
	 * Status codes above 0 mean success; 0 and below are errors.
	 */
	private class Result implements IResult {
		
		private final byte type;
		private final ILicense license;
		private Exception e;
		private String errorMessage;
		
		// this case: An error has happened
		private Result(byte errType) {
			this.type=errType;
			this.license=License.INVALID_LICENSE;
		}

		private Result(byte errType,Exception e) {
			this(errType);
			this.e=e;
		}

		private Result(byte type, String errorMessage) {
			this(type);
			this.errorMessage=errorMessage;
		}

		private Result(String errorMessage, Exception e) {
			this((byte) -1,errorMessage);
			this.e=e;
		}

		private Result(Exception e) {
			this((byte) -1,e);
		}

		// There are the normal case:
		private Result(byte[] rawAnswer,byte[] request) throws IOException {
			// A missing or empty answer gives status 0, an error.
			if(rawAnswer==null || rawAnswer.length==0) {
				type=0;
				license=License.INVALID_LICENSE;
			}else if(rawAnswer[0]<=0) {
				type=rawAnswer[0];
				license=License.INVALID_LICENSE;
			}else {
				if(!isSignatureValid(rawAnswer,request)) {
					// -3 marks a positive answer whose signature failed.
					type=-3;
					license=License.INVALID_LICENSE;
				}else {
					ByteArrayInputStream bais=new ByteArrayInputStream(rawAnswer);
					DataInputStream dis=new DataInputStream(bais);
					type=dis.readByte();
					if(type>0) {
						license=new License(rawAnswer);						
					}else if(type==-1){
						license=License.INVALID_LICENSE;
						errorMessage=dis.readUTF();
					}else {
						license=License.INVALID_LICENSE;												
					}
				}
			}
		}

		/**
		 * Returns the byte representing the result of the registration process
		 */
		public byte getStatusCode() {
			return type;
		}
		
		/**
		 * Returns the exception that was thrown in the case that isError() returns true.
		 * In the case that there was no exception but only an error message the exception
		 * will contain that message. In the case that there was neither an exception and no
		 * error message, there will be an empty exception. This method to get the occured error
		 * never returns null so no caution with null pointers is necessary.
		 * @return an exception to describe the error.
		 */
		public Exception getException() {
			// Never null; with no exception and no message, an exception with an empty message is
			// returned.
			return e!=null?e:errorMessage!=null?new Exception(errorMessage):new Exception("");
		}

		/**
		 * Returns true if the registration ended with an error.
		 * @return true if there was an error, false in any other case.
		 */
		public boolean isError() {
			return type<=0;
		}

		/**
		 * Returns the license received from the server. In the case
		 * that isError() returns true, an invalid license is returned.
		 * @return the received license.
		 */
		public ILicense getLicense() {
			return license;
		}
		
	}

	/**
	 * Returns the state of the registration process
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * The state is recorded even without a listener so setRegistrationListener can replay it.
	 * Callbacks run on the calling thread.
	 */
	private void informListener(int state) {
		this.state = state;
		if (listener != null) {
			listener.onStateChange(state);
		}
	}
	
	private class RegistrationThread extends Thread {

		private final String licenceKey;
		private final byte licenseType;

		public RegistrationThread(String licenceKey, byte licenceType) {
			super("Registration thread");
			this.licenceKey = licenceKey;
			this.licenseType = licenceType;
		}

		/**
		 * onRegistrationFinished runs on this thread. The state keeps its last value afterwards.
		 */
		public void run() {
			IResult result = register(licenceKey, licenseType);
			if (listener != null) {
				listener.onRegistrationFinished(result);
			}
		}

		public void removeRegistrationListener() {
			// Clears the enclosing instance's listener, not a field of this thread.
			listener = null;
		}
	}
	
	/**
	 * Calculates a package hash from the given package name
	 * @param pkgName the package name
	 * @return the package hash
	 */
	public static long calculatePackageHash(String pkgName) {
		// The int hash is widened with its sign kept. For example, "ab" gives 97*31+98 = 3105.
		return pkgName.hashCode();
	}
}
