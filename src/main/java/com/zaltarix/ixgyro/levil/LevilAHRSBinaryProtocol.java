/*
 * Receives UDP datagrams from a WiFi AHRS sensor on a background thread and decodes each one as a
 * binary frame. A frame must start and end with the byte 126, and unstuff restores escaped bytes.
 * After that, bytes 1 and 2 must be 0x4C and 0x45, byte 3 selects the package type and byte 4 its
 * version. Power and raw-data packages are reported to the AHRSListener on the receiving thread.
 * If receiving fails while not stopped, the socket is closed, the listener is told of the
 * disconnect and the owning connection restarts its connector.
 */
package com.zaltarix.ixgyro.levil;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.EnumSet;

public class LevilAHRSBinaryProtocol {
	private static final String TAG = LevilAHRSBinaryProtocol.class.getSimpleName();

    /**
     * One empty set reused for every error-free power package, so a listener that changes it
     * changes what later calls receive.
     */
    private static final EnumSet<AHRSError> NO_ERRORS = EnumSet.noneOf(AHRSError.class);

    private final AHRSListener listener;
    private ProtocolThread pt;
    private DatagramSocket socket;
    
	//Shared variables
    private int battery;
    private int firmware;
    private int errorCode;
    
    private float roll, pitch, yaw, slip;	
    private float turnCoordinator, gLoad, indicatedAirspeed, pressureAltitude, verticalSpeed;
    private LevilAHRSWiFiConnection connection;
    
    public LevilAHRSBinaryProtocol(AHRSListener listener, LevilAHRSWiFiConnection levilAHRSWiFiConnection)
    {
        this.listener = listener;
        this.connection=levilAHRSWiFiConnection;
    }

    /**
     * Returns the input array itself when no 0x7D occurs before the last byte. Otherwise each 0x7D
     * and the byte after it become one byte XORed with 0x20, e.g. 7D 5E becomes 7E. In that case
     * the last input byte is never copied, so the result's final slot stays 0. Index 0 keeps the
     * start flag, leaving header offsets unchanged.
     */
    public static byte[] unstuff(byte[] format)
    {
    	int numberOfStuffedBytes = 0;
		byte[] data = format;
		
    	//EndByte wird übersprungen
		for (int i = 0; i < data.length-1; i++) 
		{
			if (data[i] == 0x7D)
			{
				numberOfStuffedBytes++;
			}
		}
		if (numberOfStuffedBytes != 0)
		{
			data = new byte[data.length-numberOfStuffedBytes];
			int j = 0;
			for (int i = 0; i < format.length-1; i++) 
			{
				if (format[i] == 0x7D)
				{
					data[j]= (byte)(format[i+1] ^ 0x20);
					i++;
				}
				else
				{
					data[j]= format[i];
				}
				j++;
				
			}
		}
	
		return data;
	}
    
	private boolean parseAHRSminiMessage(byte[] message) {
		boolean messageOK = false;
		
			if ((message.length > 6) && (message[0]==126) && (message[message.length-1] == 126)) 
			{
				//Byte-Stuffing entfernen
				byte []unstuffed_message = unstuff(message);
				errorCode=0;
				if (unstuffed_message.length < 5)
				{
					Log.d(TAG,"message too short: " + messageToString(unstuffed_message));
				}
				else if (!checkSender(unstuffed_message))
				{
					Log.d(TAG,"unknown Company ID. message: " + messageToString(unstuffed_message));
				}
				else
				{
					byte package_id = unstuffed_message[3];
					byte package_ver = unstuffed_message[4];

					switch (package_id) 
					{
						case 0: 	//Power
							// Power layout: firmware at index 5, battery at 6, error code high
							// byte at 7 and low byte at 8, so at least 9 bytes are needed.
							if (unstuffed_message.length <= 8)
							{
								Log.d(TAG,"message too short: " + messageToString(unstuffed_message));
							}
							else if (package_ver==1 || package_ver==2)
							{
								firmware=unstuffed_message[5];
								battery=unstuffed_message[6];
								// The high byte is sign-extended, so codes with bit 15 set become
								// negative ints; parseErrors still works because every mask is
								// positive and the AND stays non-negative.
								errorCode=(unstuffed_message[7]<<8) | (unstuffed_message[8] & 0xFF);

								// Only battery is forwarded; vcc and firmware are passed as 0.
								listener.onPowerValues(0, 0, battery);
								Log.d(TAG,"Power B:"+battery);
								// onError is called on every valid power package, not only when
								// the error set changes.
								if (errorCode == 0) 
								{
									listener.onError(NO_ERRORS);
								}
								else 
								{
									listener.onError(parseErrors(errorCode));
									Log.e(TAG, "AHRS error code: " + errorCode);
								}	

								messageOK=true;
							}
							else
							{
					            Log.d(TAG, "unsupported package version id. message: " + messageToString(unstuffed_message));
                                listener.onError(EnumSet.of(AHRSError.PROTOCOL));
							}
						break;				
					
						case 1:	//Raw Data
							// Raw layout: nine signed 16-bit values in tenths, high byte first, at
							// indices 5 to 22, so at least 23 bytes are needed.
							if (unstuffed_message.length <= 22)
							{
								Log.d(TAG,"message too short: " + messageToString(unstuffed_message));
							}
							else if (package_ver==1)
							{
								roll=bytesToInt(unstuffed_message[5],unstuffed_message[6])/10f;
								pitch=bytesToInt(unstuffed_message[7],unstuffed_message[8])/10f;
								yaw=bytesToInt(unstuffed_message[9],unstuffed_message[10])/10f;
								slip=bytesToInt(unstuffed_message[11],unstuffed_message[12])/10f;
                                turnCoordinator=bytesToInt(unstuffed_message[13],unstuffed_message[14])/10f;
                                gLoad=bytesToInt(unstuffed_message[15],unstuffed_message[16])/10f;
                                indicatedAirspeed=bytesToInt(unstuffed_message[17],unstuffed_message[18])/10f;
                                pressureAltitude=bytesToInt(unstuffed_message[19],unstuffed_message[20])/10f;
                                verticalSpeed=bytesToInt(unstuffed_message[21],unstuffed_message[22])/10f;

								listener.onGyroSensorChanged(pitch, roll, yaw, slip);

								messageOK = true;
							}
							else
							{
					            Log.d(TAG, "unsupported package version id. message: " + messageToString(unstuffed_message));
                                listener.onError(EnumSet.of(AHRSError.PROTOCOL));
							}
						break;
						default: 
							Log.d(TAG,"unsupported package id. message: " + messageToString(unstuffed_message));
						break;
					}
				}
			}
			else
			{
	            Log.d(TAG, "Start and/or end flag not found: " + messageToString(message));
			}

		return messageOK;
	}  
	
	/**
	 * Combines two bytes into a signed 16-bit big-endian value; e.g. FF 9C gives -100, which
	 * callers turn into -10.0.
	 */
	private int bytesToInt(byte hb, byte lb)
	{
		return ((hb << 8) |(lb & 0xFF));

	}
	
	private String messageToString(byte[] message)
	{
		final StringBuilder builder=new StringBuilder();

		for(int i=0;i<message.length;i++)
		{
			builder.append(String.format("%02X ", message[i]));
		}
		return builder.toString();
	}
	
	private boolean checkSender(byte message[])
	{
		byte company_1=message[1];
		byte company_2=message[2];
		return (company_1==0x4C && company_2==0x45);
	}

    public void connect(DatagramSocket socket) {
    	this.socket=socket;
        if (!isActive()) 
        {
            pt = new ProtocolThread();
            pt.start();

        } 
        else 
        {
            Log.d(TAG, "ProtocolThread allready running");
        }
    }
	
    public void stop() {
        if (isActive()) 
        {
            pt.stopProtocol();
        }
    }

    public boolean isActive() 
    {
        return pt != null && pt.isAlive();
    }    
    
    private class ProtocolThread extends Thread
    {
        private volatile boolean stop = false;
        byte[] receiveData = new byte[1024];

        public ProtocolThread() {
            super("LevilAHRS Binary ProtocolThread");
        }

        @Override
        public void run() 
        {
        	try 
        	{ 
        		 while (!stop) 
        		 {  
	                  // clear bytes left over from the previous packet
	                  Arrays.fill(receiveData, (byte) 0);
	                  DatagramPacket receivePacket = new DatagramPacket(receiveData,  receiveData.length);  
	                  socket.receive(receivePacket); // waits till it receives something																
					  // getData returns the whole buffer, so trailing zeros are trimmed to recover
					  // the frame; an all-zero buffer trims to an empty array, which the parser
					  // rejects.
					  byte[] data=trimByteArray(receivePacket.getData());
                      parseAHRSminiMessage(data);
        		 }
         	} 
        	catch (IOException e) 
        	{
            	// Closing and the disconnect callback happen on every failure; stop only decides
            	// whether the connector is restarted.
            	socket.close();
                listener.onDeviceDisconnected();
                Log.e(TAG, "ConnectionError to external WiFi sensor", e);
				if (!stop) connection.startConnector();
        	}

        }
        
        private byte[] trimByteArray(byte[] input)
        {
            int i;

        	for(i=input.length-1;i>=0;i--)
        	{
        		if(input[i]!=0) break;
        	}
        	byte []output=new byte[i+1];
        	System.arraycopy(input, 0, output, 0, i+1);
        	
        	return output;
        }
        public void stopProtocol() {
            stop = true;
            interrupt();
        }
    }
    
    /**
     * Collects each error whose mask overlaps the code; e.g. 0x1000 yields TEMP and also PROTOCOL,
     * whose mask 0xFFFF overlaps every non-zero power error code.
     */
    private static EnumSet<AHRSError> parseErrors(int errorCode)
    {
        EnumSet<AHRSError> errors = EnumSet.noneOf(AHRSError.class);

        for (AHRSError error : AHRSError.values())
        {
            if ((error.mask & errorCode) > 0)
            {
                errors.add(error);
            }
        }

        return errors;
    }	
}
