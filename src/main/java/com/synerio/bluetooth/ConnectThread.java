/*
 * Keeps an RFCOMM serial link to a paired device open in the background, sharing the socket and
 * streams through BluetoothConnection's static fields. run() waits for the adapter to be enabled,
 * connects, then reads bytes and rebuilds framed messages for the native SDK. After a read timeout
 * it closes the socket so the next pass reconnects. connectState is the shared control flag: 1
 * keeps run() looping, cancel() sets 2 and waits until run() writes 0 on exit. write() sends bytes
 * and, when they parse as a matching response, broadcasts a trade record as JSON.
 */
package com.synerio.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.synerio.MiniPosSDK.MiniPosSDKJni;
import com.synerio.MiniPosSDK.ResponseFrameParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectThread extends Thread {
	private BluetoothDevice	         device;
	private Iterator 				 deviceIterator;
	private Set 					 bondedDevices;
	final BluetoothConnection	     owner;
	private String                   threadName;	
	
	/**
	 * Failed reads still allowed before the socket is treated as dead; set back to 30 after every
	 * successful read pass.
	 */
	private int readTimeout;

	/**
	 * Clearing the static socket makes run() open a new socket instead of reading from an old one;
	 * connectState stays 0 until run() starts.
	 */
	public ConnectThread(BluetoothConnection owner, BluetoothDevice device) {
		this.owner  = owner;
		this.device = device;
		BluetoothConnection.socket = null;
		this.threadName = "Secure";
		BluetoothConnection.connectState = 0;
	}

	/**
	 * Mark the connection as lost and notify listeners
	 */
	private void connectionLost() {
		// Called when a write fails: STATE_LISTEN makes isConnected() false so sendData stops, and
		// the broadcast lets the app react.
		owner.setState(BluetoothConnection.STATE_LISTEN);
		Intent intent = new Intent();
		intent.setAction("com.yogia.aplpay.connectlost");
		owner.context.sendBroadcast(intent);
	}

	@SuppressWarnings("resource")
	@Override
	@SuppressLint("NewApi")
	public void run() {

		int 				read;
		byte[]              buffer = new byte[2100];
		byte[] frame = new byte[2100];

		BluetoothConnection.connectState = 1;
		
		this.setName("ConnectThread"	+ threadName);	
		while (BluetoothConnection.connectState == 1) {			
			// wait until Bluetooth is enabled
			if (!owner.adapter.isEnabled()){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
				continue;
			}
			
			// The bonded set is fetched again on each outer pass, so the inner loop runs only
			// while at least one device is paired; with none, the thread sleeps 200 ms and checks
			// again.
			bondedDevices = owner.adapter.getBondedDevices();
			deviceIterator = bondedDevices.iterator();			
			while ((BluetoothConnection.connectState == 1) && (bondedDevices.size() > 0) && deviceIterator.hasNext()) {			
				owner.setState(BluetoothConnection.STATE_CONNECTING);

				// With no target device name there is nothing to connect to; leaving falls through
				// to the 200 ms retry delay.
				if (owner.device == null || owner.device.getName() == null) {
					break;
				}

				// A non-null socket means an earlier pass connected, so this pass only reads.
				if (BluetoothConnection.socket != null) {
					owner.setState(BluetoothConnection.STATE_CONNECTED);
					// frame: 04 04 04, two length bytes, payload, 03, two trailing bytes
					int inFrame = 0;    // 1 while a frame is being collected
					int headCount = 0;  // consecutive 0x04 bytes seen
					int lengthBytesRead = 0;
					// A whole frame is frameLen + 8 bytes: three head bytes, two length bytes, the
					// payload, the 03 terminator and two trailing bytes.
					int frameLen = 0;
					int framePos = 0;   // write position in frame
					readTimeout = 30;
		        	while (BluetoothConnection.connectState == 1) {

		                 try {
		                       // If in disconnecting status, break
		                       if (BluetoothConnection.connectState == 2) {
		                          break;
		                       }			                      	    
		                       // Blocks until data arrives; cancel() closes the socket so this
		                       // throws, and the loop then ends because the state is no longer 1.
		                       read = BluetoothConnection.inputStream.read(buffer);
		                       for (int q = 0; q < read; q++) {
			                      	if(inFrame == 1){
			            	    		 frame[framePos++] = buffer[q];
			                    		 if(lengthBytesRead == 0){
			                       			// Java bytes are signed; adding 128 for the top bit to
			                       			// the low seven bits gives the unsigned value, so
			                       			// length bytes 0x01 0x2C give frameLen 1 * 256 + 44 =
			                       			// 300.
			                       			int high = (buffer[q] >> 7 != 0) ? 128 : 0;
			                       			frameLen = ((buffer[q] & 0x7F) + high) * 256;
			                       			lengthBytesRead++;
			                    		 }else if(lengthBytesRead == 1){
			                       			frameLen += ((buffer[q] >> 7 != 0) ? 128 : 0) + (buffer[q] & 0x7F);
			                       			lengthBytesRead++;
			                    		 }else if(frameLen <= frame.length - 8 && frameLen > 0){
			                       			// framePos is frameLen + 6 just after index frameLen +
			                       			// 5 is stored, where the 03 terminator must sit; any
			                       			// other byte drops the frame.
			                       			if(framePos == (frameLen + 6)){
			                       				 if(buffer[q] != 3){
			                       					 headCount = 0;
			                       					 frameLen = 0;
			                    		    	     lengthBytesRead = 0;
			                    		    	     framePos = 0;
			                    		    	     inFrame = 0;
												 }
			                    			}else if(framePos == (frameLen + 8)){
			                    				    // The full frame, head and trailing bytes included,
			                    				    // goes to the native SDK before the collector waits
			                    				    // for the next head.
			                    				    MiniPosSDKJni.MiniPosSDKDriverReadData(frame, framePos);
			                    				    headCount = 0;
			                    		    	    frameLen = 0;
			                    		    	    lengthBytesRead = 0;
			                    		    	    framePos = 0;
			                    				    inFrame = 0;
			                    			}
			                    		 }else{
			                    			 headCount = 0;
			                    			 frameLen = 0;
			                    			 lengthBytesRead = 0;
			                    			 framePos = 0;
			                    			 inFrame = 0;
			                    		 }
			                       	}else{//start head detect
			                           // Only three consecutive 04 bytes start a frame; the
			                           // counters live outside the for loop, so a head split
			                           // across read() calls still counts.
			                           if(buffer[q] == 4){
			                        	   headCount++;
									   }else{
										   headCount = 0;
										   frameLen = 0;
										   framePos = 0;
										   lengthBytesRead = 0;
			                        	}
			                           if(headCount == 3){//have three
			                        	   frame[0]=4;
			                        	   frame[1]=4;
			                        	   frame[2]=4;
			                        	   // Head bytes are stored so the native SDK gets the
			                        	   // whole frame; collection resumes at index 3.
			                        	   inFrame = 1;
			                        	   lengthBytesRead = 0;
			                        	   frameLen = 0;
			                        	   framePos = 3;
			                           }
			                    	}
		                       }   
		                       // data received, timeout counter reset
		                       readTimeout = 30;
		                       continue;
		                } catch (Exception ex) {
		                }

		                // Only a failed read reaches here; 30 in a row with the 100 ms sleep below
		                // is about three seconds.
		                readTimeout--;
		                if (readTimeout <= 0) {
		                	// report timeout to native, drop the dead socket so the next pass reconnects
		                	MiniPosSDKJni.MiniPosSDKDriverError(3);
		                	try {
		                		BluetoothConnection.socket.close();
		                	} catch (Exception e) {
		                	}
		                	BluetoothConnection.socket = null;
		                	break;
		                }
		                
						try {
							Thread.sleep(100);
						 } catch (InterruptedException e1) {
						}
		         	}
				} else {
				    BluetoothSocket tmp = null;				
				    try {
				    	// If the socket cannot be created, continue re-checks the loop condition
				    	// and tries again after 50 ms.
				    	tmp = owner.device.createInsecureRfcommSocketToServiceRecord(BluetoothConnection.sppUuid);
				    } catch (Exception ex) {
				    	try {
           					Thread.sleep(50);
           				} catch (InterruptedException e) {
           				}
				    	continue;
					}
	               BluetoothConnection.socket = tmp;	
	               
	    		   try {
	    			    // Connect the device through the socket. This will block	
	    			   BluetoothConnection.socket.connect();

	    			   Intent intent = new Intent();
	    			   // Link 0 reports success; the name comes from this thread's device field,
	    			   // while the socket was made from owner.device.
	    			   intent.setAction("com.yogia.aplpay.link");
	    			   intent.putExtra("device",device.getName());
	    			   intent.putExtra("link","0");
	    			   System.out.println("link 0");
	    			   owner.context.sendBroadcast(intent);
	    		   } catch (Exception ex) {	
	    			   ex.printStackTrace();
	    			   try {
	                       // try to close socket  
	    				   BluetoothConnection.socket.close();

							Intent intent = new Intent();
							intent.setAction("com.yogia.aplpay.link");
							intent.putExtra("device",device.getName());
							intent.putExtra("link","2");
							System.out.println("link 1");
	    			   		owner.context.sendBroadcast(intent);
	    			   		// When connect fails and the socket closes cleanly, the thread reports
	    			   		// link 2 and ends with state 0, so a new connect() call is needed to
	    			   		// retry.
	    			   		BluetoothConnection.connectState = 0;
	    			   		return;
	    			   } catch (Exception ex1) {
	    			   	ex.printStackTrace();
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
						}
	    			   }					            	 				              
	    		   }
            
            	 try {
            		 // The read loop and write() use these static streams; if getting them fails,
            		 // the error goes to the native SDK, the socket is closed and link 2 is
            		 // broadcast.
            		 BluetoothConnection.inputStream = BluetoothConnection.socket.getInputStream();
            		 BluetoothConnection.outputStream = BluetoothConnection.socket.getOutputStream();
            	 } catch (IOException e) {
            		 e.printStackTrace();
					 MiniPosSDKJni.MiniPosSDKDriverError(2);

					   // try to close socket  
					 try {
						   BluetoothConnection.socket.close();

						   Intent intent = new Intent();
						   intent.setAction("com.yogia.aplpay.link");
						   intent.putExtra("device",device.getName());
						   intent.putExtra("link","2");
						   owner.context.sendBroadcast(intent);
					 } catch (IOException closeException) { }	     
		            	 
					   // delay of 50 ms before retry
					   try {
						   Thread.sleep(50);
						} catch (InterruptedException e1) {
						}									   
            	 }
				}
				
				if(BluetoothConnection.connectState != 1) {
					break;					
				}
			}
	               
	        if (BluetoothConnection.connectState != 1) {
		        	break;
	        } 
   		
		   try {
		       // delay of 200 ms before retry
			   Thread.sleep(200);
		 } catch (InterruptedException e) {
		 }				   
   		   
		}
		
		// Writing 0 on exit releases cancel()'s wait loop.
		BluetoothConnection.connectState = 0;
	}

	/**
	 * Write to the connected device and broadcast the receipt of a successful response
	 * @param out The bytes to write
	 */
	public void write(byte[] out) {
		try {
			BluetoothConnection.outputStream.write(out);
			BluetoothConnection.outputStream.flush();
			 MiniPosSDKJni.MiniPosSDKDriverError(7);
			 // A fresh parser takes the outgoing bytes one at a time; feed returning 0 marks a
			 // complete message, whose type and field 39 bytes decide whether it is logged and
			 // broadcast.
			 ResponseFrameParser parser = new ResponseFrameParser();
			 parser.reset();
			 for(int m = 0;m < out.length;m++){
			 	if((parser.feed(out[m])) == 0){
			 		if(parser.messageType[0] == 2 && parser.messageType[1] == 16){
			 			if(parser.field39[0] == 48 && parser.field39[1] == 48){
			 				Log.d("TAG", "商户号:" + parser.getMerchantId());
			 				Log.d("TAG", "终端号:" + parser.getPosId());
			 				// The regex replaces each character with at least six before it and
			 				// four after it, so a 16-digit number keeps its first six and last
			 				// four.
			 				Log.d("TAG", "卡号:" + parser.getCardNumber().replaceAll("(?<=.{6}).(?=.{4})", "*"));
			 				Log.d("TAG", "批次号:" + parser.getBatchNumber());
			 				Log.d("TAG", "凭证号:" + parser.getVoucherNumber());
			 				Log.d("TAG", "参考号:" + parser.getReferenceNumber());
			 				Log.d("TAG", "金额(单位：分):" + parser.getAmount());
			 				// The year comes from the phone's clock, since the message supplies
			 				// only month, day and time.
			 				SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			 				Date date = new Date(System.currentTimeMillis());
			 				String year = sdf.format(date);
			 				Log.d("TAG", "月:" + parser.getMonth());
			 				Log.d("TAG", "日:" + parser.getDay());
			 				Log.d("TAG", "时:" + parser.getHour());
			 				Log.d("TAG", "分:" + parser.getMinute());
			 				Log.d("TAG", "秒:" + parser.getSecond());
			 				JSONObject tradeLog = new JSONObject();
			 				try {
			 					tradeLog.put("price", parser.getAmount());//金额
			 					tradeLog.put("device", parser.getPosId());//终端编号
			 					tradeLog.put("name", parser.getMerchantId());//商户号
			 					tradeLog.put("car", parser.getCardNumber());//卡号
			 					tradeLog.put("pi", parser.getBatchNumber());//批次
			 					tradeLog.put("piao", parser.getVoucherNumber());//凭证号
			 					tradeLog.put("can", parser.getReferenceNumber());//参考号
			 					tradeLog.put("time", new StringBuilder(year).append("/").append(parser.getMonth()).append("/").append(parser.getDay()).
			 							append(" ").append(parser.getHour()).append(":").append(parser.getMinute()).append(":").append(parser.getSecond()).toString());//交易时间
			 					Intent intent = new Intent();
			 					intent.setAction("com.yogia.aplpay.print");
			 					intent.putExtra("piao", tradeLog.toString());
			 					intent.setPackage(owner.context.getPackageName());
			 					// Limited to this app's package; as a sticky broadcast, the latest
			 					// record also reaches receivers registered later.
			 					owner.context.sendStickyBroadcast(intent);
			 				} catch (JSONException e) {
			 					e.printStackTrace();
			 				}
			 			}
			 		}
			 	}
			 }
		} catch (IOException e) {
			e.printStackTrace();

			try {
				// cancel() closes the socket and blocks, polling once a second, until run() exits.
				connectionLost();
				cancel();
            } catch (Exception ex) {
            }


			android.util.Log.e("JNIMsg",
					"Exception during write", e);
		}
	}

	public void cancel() {
		// Acts only while run() is looping; with state 0 or 2 it returns at once.
		if (BluetoothConnection.connectState == 1) {

			BluetoothConnection.connectState = 2;
			try {
				if (BluetoothConnection.socket != null) {
					BluetoothConnection.socket.close();					
				}

			} catch (IOException e) {			
			}

			// wait for run() to finish
			do {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ecx) {
				}

			} while (BluetoothConnection.connectState != 0);
		}
	}
}
