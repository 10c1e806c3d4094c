package com.synerio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothConnection {
	/**
	 * The socket and its streams are static and shared by every instance, ConnectThread and
	 * ReadThread. Each new ConnectThread clears socket.
	 */
	public static BluetoothSocket    socket;
	public static InputStream 		 inputStream;            // inputStream inputStream对象  
    public static OutputStream 		 outputStream;           // outputStream outputStream输出流对象 
    /**
     * Shared run flag for ConnectThread: 1 while its loop runs, 2 once cancel() asks it to stop, 0
     * after run() exits. It is volatile because several threads read it without a lock.
     */
    public static volatile int		 connectState = 0;

	private static BluetoothConnection   instance;
	private static ArrayList 			 pending = new ArrayList();
	public  BluetoothDevice device;
    public  boolean autoReconnect = true;
	// Serial Port Profile UUID
	final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	static int      sequence = 0;

	// Member fields
 	BluetoothAdapter adapter = null;
	Context             context;


	// Constants that indicate the current connection state
	static final int STATE_NONE = 0;       // not connected
	static final int STATE_LISTEN = 1;     // connection lost
	static final int STATE_CONNECTING = 2; // connecting to a remote device
	static final int STATE_CONNECTED = 3;  // connected to a remote device
	static final int STATE_NOBT = 4;       // No Bluetooth available
	// Member fields
	private int state;

	private BluetoothConnection(Context context) {
		this.context = context;
		adapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter the state stays STATE_NOBT and reset() is skipped.
		if (adapter != null){
			state = STATE_NONE;
			this.reset();
		} else {
			state = STATE_NOBT; 
		}
	}
	
	public static BluetoothConnection getInstance()
	{
		return instance;
	}
	
	public static BluetoothConnection createInstance(Context context)
	{
		// Only the first context is kept; later calls ignore their argument. getInstance() returns
		// null until this has run.
		if(instance == null)
			instance = new BluetoothConnection(context);
		
		return instance;
	}

	/**
	 * Set the current connection state
	 * @param state  An integer defining the current connection state
	 */
	synchronized void setState(int state) {
		this.state = state;
	}
	
	/**
	 * States the state of the connection (connected or not)
	 * @return  An integer defining the current connection state
	 */
	public boolean isConnected() {
		return state == STATE_CONNECTED;
	}
	
	/**
	 * Return the current connection state. 
	 */
	public synchronized int getState() {
		return state;
	}	
	
	public synchronized void reset() {		
	}
	
	/**
	 * Direct write output without process through buffer
	 * @param data  The bytes to write
	 */
	static synchronized boolean writeRaw(byte[] data) {
		// Full 1024-byte chunks are flushed and followed by a 500 ms pause. For example, 2500
		// bytes go out as 1024, pause, 1024, pause, then 452. Returns false when there is no
		// socket or a write throws.
		int 				offset = 0;

		if (socket != null) {
			try {
				// The stream is taken from the socket here only if ConnectThread has not set it
				// yet.
				if (outputStream == null) {
					outputStream = socket.getOutputStream();
				}
				
				// send in chunks of at most 1024 bytes
				while (offset < data.length) {
					 if ((data.length - offset) >= 1024) {
						 outputStream.write(data, offset, 1024);
						 outputStream.flush();
						 offset += 1024;
						 
						 try {
							 Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					 } else {
						 outputStream.write(data, offset, data.length - offset);
						 break;
					 }
				}

				return true;
			} catch (IOException e) {
				Log.i("123","蓝牙发送失败");
				Log.i("123", e.getMessage());
				e.printStackTrace();
			}
		}

		return false;
	}
	
	private ConnectThread                 connectThread = null;
	
	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 * @param device  The BluetoothDevice to connect
	 */
	public synchronized Boolean connect(BluetoothDevice device) {
		
		this.device = device;
		
		// cancel() blocks until the old run() has exited, so this lock can be held for seconds
		// before the new thread starts.
		if (this.connectThread != null) {
			this.connectThread.cancel();
			this.connectThread = null;
		}		
		
		this.connectThread = new ConnectThread(this, device);
		this.connectThread.start();
		setState(STATE_CONNECTING);
		return true;

	}
	

   
	public void sendData( byte[] buffer){
		ConnectThread 			tmpThread;
		// Only the state check and the thread lookup hold the lock, so a slow write does not block
		// connect() or disconnect(). The call returns silently when not connected, and write
		// errors are swallowed.
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return;
			}
			tmpThread = this.connectThread;
		}
		
		try {
			tmpThread.write(buffer);
		} catch (Exception ex) {}	      	   
   }
	

	
	/**
	 * Disconnect from the current connection
	 */
	public synchronized void disconnect() {
		if (this.connectThread != null)  {
			this.connectThread.cancel();
			this.connectThread = null;
		}

		setState(STATE_NONE);	
	}	

	/**
	 * Always reports Bluetooth as supported
	 */
	public synchronized Boolean isSupported() {
		return true;
	}	
}
