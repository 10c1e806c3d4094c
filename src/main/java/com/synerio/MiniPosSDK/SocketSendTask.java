/*
 * Background send of one request to the payment host over a fresh TCP connection, with the reply
 * handed to the native core. doInBackground connects, writes the bytes and logs them in hex. It
 * then reads until the host closes the stream, logs the reply, passes it to
 * MiniPosSDKReadServerData and closes everything. Its 0 or -1 result reaches
 * MiniPosDriverInterface.lastResult through onPostExecute and postResult. The connection lives in
 * the static MiniPosDriverInterface.socket, which each run replaces.
 */
package com.synerio.MiniPosSDK;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Raw AsyncTask: parameters arrive as Object[], and the result is boxed to Integer for
 * onPostExecute.
 */
public class SocketSendTask extends AsyncTask {

    /**
     * Publishes the result for WriteServer to read.
     */
    protected void postResult(Integer result) {
        MiniPosDriverInterface.lastResult = result;
        super.onPostExecute(result);
    }

	@Override
	protected Integer doInBackground(Object[] objects) {

		// Only the first execute argument is used. It must be a byte[], or the cast throws before
		// the try is entered.
		byte[] sendData = (byte[]) objects[0];

		DataInputStream inSocket = null;
		DataOutputStream outSocket = null;
		try
		{
            MiniPosDriverInterface.socket = new Socket();
            // The host comes from the mpay.host system property, with a fallback address, on port
            // 25679. Connecting gives up after 10000 ms, which lands in the catch and returns -1.
            MiniPosDriverInterface.socket.connect(new InetSocketAddress(System.getProperty("mpay.host", "203.0.113.25"),25679), 10000);
            MiniPosDriverInterface.socket.setTcpNoDelay(true);
            MiniPosDriverInterface.socket.setKeepAlive(true);
            // A read that waits longer than 60000 ms throws, which also ends in -1 rather than a
            // partial reply.
            MiniPosDriverInterface.socket.setSoTimeout(60000);
            outSocket = new DataOutputStream(MiniPosDriverInterface.socket.getOutputStream());
            outSocket.write(sendData, 0, sendData.length);
            outSocket.flush();
            // Logs the request as hex, two digits per byte.
            System.out.printf("向服务器发送：");
            for(byte t :sendData)
            {
                System.out.printf("%02x",t);
            }
            System.out.printf("\n");

            inSocket = new DataInputStream(MiniPosDriverInterface.socket.getInputStream());
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

            // Reads up to 56 bytes at a time. The output stream grows, so the reply size is not
            // limited by the buffer.
            byte[] buffer = new byte[56];
            int bytes;

            // the reply may come in several chunks: read until the host closes the connection
            do {
                bytes = inSocket.read(buffer, 0, buffer.length);
                if(bytes == -1)
                    break;
                byteArrayOS.write(buffer, 0, bytes);
            } while (true);

            byte[] data = byteArrayOS.toByteArray();
            byteArrayOS.close();
            System.out.printf("从服务器收到：");
            // A space follows every odd index, so bytes print in pairs: 01 02 03 appears as 0102
            // 03.
            for(int i = 0; i < data.length; i++)
            {
                byte datum = data[i];
                System.out.printf("%02x",datum);
                if(i%2!=0)
                {
                    System.out.printf(" ");
                }

            }
            System.out.printf("\n");
            // Only a reply read through to end of stream reaches native code. An error before this
            // point skips it.
            MiniPosSDKJni.MiniPosSDKReadServerData(data, data.length);
            outSocket.close();
            inSocket.close();
            MiniPosDriverInterface.socket.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            final String ACTION_READER = "com.yogia.Miniposd.socketconnedted";
            Intent intent = new Intent();
            intent.setAction(ACTION_READER);
            try
            {
                if(MiniPosDriverInterface.socket!=null)
                    MiniPosDriverInterface.socket.close();
                if(outSocket!=null)
                    outSocket.close();
                if(inSocket!=null)
                    inSocket.close();
            }
            catch(Exception err)
            {
                err.printStackTrace();
            }
            // Failure result. The finally block below still runs before the task returns.
            return -1;
        }
        finally
        {
            // Runs on both the success and failure paths. Any exception while closing is only
            // printed.
            try
            {
                if(MiniPosDriverInterface.socket!=null)
                    MiniPosDriverInterface.socket.close();
                if(outSocket!=null)
                    outSocket.close();
                if(inSocket!=null)
                    inSocket.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return 0;
	}

    /**
     * Runs after doInBackground and passes the Integer to postResult.
     */
    @Override
    protected void onPostExecute(Object result)
    {
        postResult((Integer) result);
    }


}
