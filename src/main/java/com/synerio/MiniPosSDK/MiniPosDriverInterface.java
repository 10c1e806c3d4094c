/*
 * Static driver layer that sends the native SDK's device I/O either to an audio channel or to a
 * Bluetooth connection, as chosen by DeviceDriverInit. The device methods return 0 on success and
 * -1 on failure. DeviceClose, DeviceOpen, DeviceState and WriteData each check btDriver before
 * audioDriver, so Bluetooth takes priority if both are set. Until DeviceDriverInit creates a
 * driver, those calls return -1. WriteServer sends to the host through SocketSendTask, which
 * reports back through lastResult.
 */
package com.synerio.MiniPosSDK;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.synerio.audio.AudioChannel;
import com.synerio.audio.BytesConverter;
import com.synerio.bluetooth.BluetoothConnection;

import java.net.Socket;

public class MiniPosDriverInterface {

	/**
	 * Selects the transport: 0 and 2 pick audio, 1 picks Bluetooth, and -1 means none is chosen.
	 * MiniPosSDKJni init and destroy reset it to -1.
	 */
	public static int driverType = -1;

    private static BluetoothConnection btDriver;

    private static AudioChannel audioDriver;

    /**
     * Shared with SocketSendTask, which replaces it with a new connection on every send.
     */
    static Socket socket = null;

    /**
     * Set to 0 or -1 when a SocketSendTask finishes. It is volatile so that WriteServer sees the
     * latest value across threads.
     */
    static volatile int lastResult;

    /**
     * Disconnects or stops whichever driver exists but keeps the reference. Returns -1 only when
     * neither driver was created.
     */
    public static int DeviceClose()
	{
		if(btDriver != null)
		{
			btDriver.disconnect();
		}
		else if(audioDriver != null)
		{
			audioDriver.stop();
		}
		else
			return -1;
		return 0;
	}

	/**
	 * Drops the references only. It does not disconnect or stop the drivers; DeviceClose does
	 * that.
	 */
	public static int DeviceDriverDestroy()
	{
		btDriver = null;
		audioDriver = null;
		return 0;
	}

    /**
     * Example: remoteType 2 creates an AudioChannel, and 1 takes the BluetoothConnection
     * singleton. Any other value leaves both null and returns -1.
     */
    public static int DeviceDriverInit(int remoteType)
	{
		btDriver = null;
		audioDriver = null;
		driverType = remoteType;
		if((driverType == 0) || (driverType == 2))
		{
			btDriver = null;
			audioDriver = new AudioChannel();
		}
		else if(driverType == 1)
		{
			audioDriver = null;
			btDriver = BluetoothConnection.getInstance();
		}
		if(btDriver == null && audioDriver == null)
			return -1;
		else
			return 0;
	}

	public static int DeviceOpen()
	{
	    // For Bluetooth this only checks isSupported; dopen makes the actual connection.
	    if(btDriver != null)
	    {
	        if (btDriver.isSupported())
	            return 0;
	        else
	            return -1;
	    }
		if(audioDriver != null)
		{
			// Type 0 starts the audio channel with false and type 2 with true. The audio path
			// returns 0 once start has been called.
			if(driverType == 0)
			{
				audioDriver.start(false);
			}
			else if(driverType == 2)
			{
				audioDriver.start(true);
			}
			return 0;
		}
		else
			return -1;
	}

	public static int DeviceState()
	{
		if(btDriver != null)
		{
			// Bluetooth counts as ready only when getState() returns 3, the same value that
			// WriteData requires.
			if(btDriver.getState() == 3)
				return 0;
		}
		else
		{
			if(audioDriver != null)
			{
				if(audioDriver.isReady())
					return 0;
			}
		}
		return -1;
	}

    public static long GetMiliSec()
    {
        return System.currentTimeMillis();
    }

	/**
	 * len is ignored and the whole array is sent. If the selected driver is not ready, the data is
	 * dropped and -1 is returned.
	 */
	public static int WriteData(byte[] data, int len)
	{
		if(btDriver != null)
		{
			if(btDriver.getState() == 3)
			{
				btDriver.sendData(data);
				return 0;
			}
		}
		else if(audioDriver != null)
        {
            if(audioDriver.isReady())
            {
                // The audio channel writes shorts, so the bytes are converted to a short array
                // first.
                short[] shortArray = BytesConverter.toShortArray(data);
				audioDriver.write(shortArray);
				return 0;
            }
        }
        return -1;
	}

	public static int WriteServer(byte[] data, int len)
	{
        int sessionType = MiniPosSDKJni.MiniPosSDKGetCurrentSessionType();
        // Session type 3 is never sent to the server. Any other type starts an asynchronous send.
        if(sessionType == 3)
        {
            return -1;
        }
		SocketSendTask sendTask = new SocketSendTask();
		sendTask.execute(data);
		// The send runs in the background, so this returns whatever lastResult holds at call time:
		// the value from the last SocketSendTask that finished, or 0 if none has.
		return lastResult;
	}
    /**
     * Reuses an existing Bluetooth driver if one is set, otherwise creates one from the context,
     * and then connects to the given device.
     */
    public static void dopen(BluetoothDevice device, Context context)
    {
        if ( btDriver!= null)
        {
            btDriver.connect(device);
        }
        else
        {
            btDriver = BluetoothConnection.createInstance(context);
            btDriver.connect(device);
        }
    }

}
