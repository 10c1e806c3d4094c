/*
 * Streams each named file from the "test" folder on external storage over BluetoothConnection as
 * fixed-size framed packets, then sends a broadcast once all files are done. run waits five
 * seconds, then for each file writes a 10-byte header and splits the file into chunks of up to
 * 4096 bytes, each wrapped in a 4173-byte frame. Each frame carries the file count, packet index
 * and total, name, size, offset, a running CRC and a byte checksum. The CRC from updateCrc and
 * crcTable runs across all chunks of one file and is inverted only on its last packet, and the
 * static BluetoothConnection.sequence grows with each frame sent.
 */
package com.synerio.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.printer.sdk.helper.printHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 此为真实发送文件的Thread 任务是比较专一的
 */
public class FileSenderThread extends Thread {

    private printHelper pw;
    /**
     * The array order is the send order, and its length becomes the file-count byte in every
     * frame.
     */
    private String[] files;
    /**
     * Used to send the completion broadcast at the end of run.
     */
    private Context context;
    public FileSenderThread(String [] files,Context context) {
    	this.context = context;
        this.pw = new printHelper(context);
        this.files = files;
    }

    /**
     * Table-driven update, one byte per step: it shifts crc right by 8 and XORs in the table entry
     * chosen by the low byte of crc XOR the data byte, with the running value passed in and
     * returned so chunks can be chained.
     */
    public long updateCrc(long crc, byte[] bytes, int offset, long len) {
        for (long n = 0; n < len; n++) {
            // & binds tighter than ^, so the shift is masked before the XOR, and & 0xff removes
            // the sign extension of the signed data byte so the index stays 0 to 255.
            crc = (crc >> 8) & 0xffffff ^ crcTable[(int) (crc ^ bytes[(int) n + offset]) & 0xff];
        }
        return crc;
    }
    
    /**
     * 256 entries, so any index masked with 0xff is in range; negative entries are sign-extended
     * when stored as long, but only the low 32 bits reach the frame.
     */
    final long[] crcTable = { 0, 1996959894, -301047508, -1727442502, 124634137,
			1886057615, -379345611, -1637575261, 249268274, 2044508324,
			-522852066, -1747789432, 162941995, 2125561021, -407360249,
			-1866523247, 498536548, 1789927666, -205950648, -2067906082,
			450548861, 1843258603, -187386543, -2083289657, 325883990,
			1684777152, -43845254, -1973040660, 335633487, 1661365465,
			-99664541, -1928851979, 997073096, 1281953886, -715111964,
			-1570279054, 1006888145, 1258607687, -770865667, -1526024853,
			901097722, 1119000684, -608450090, -1396901568, 853044451,
			1172266101, -589951537, -1412350631, 651767980, 1373503546,
			-925412992, -1076862698, 565507253, 1454621731, -809855591,
			-1195530993, 671266974, 1594198024, -972236366, -1324619484,
			795835527, 1483230225, -1050600021, -1234817731, 1994146192,
			31158534, -1731059524, -271249366, 1907459465, 112637215,
			-1614814043, -390540237, 2013776290, 251722036, -1777751922,
			-519137256, 2137656763, 141376813, -1855689577, -429695999,
			1802195444, 476864866, -2056965928, -228458418, 1812370925,
			453092731, -2113342271, -183516073, 1706088902, 314042704,
			-1950435094, -54949764, 1658658271, 366619977, -1932296973,
			-69972891, 1303535960, 984961486, -1547960204, -725929758,
			1256170817, 1037604311, -1529756563, -740887301, 1131014506,
			879679996, -1385723834, -631195440, 1141124467, 855842277,
			-1442165665, -586318647, 1342533948, 654459306, -1106571248,
			-921952122, 1466479909, 544179635, -1184443383, -832445281,
			1591671054, 702138776, -1328506846, -942167884, 1504918807,
			783551873, -1212326853, -1061524307, -306674912, -1698712650,
			62317068, 1957810842, -355121351, -1647151185, 81470997,
			1943803523, -480048366, -1805370492, 225274430, 2053790376,
			-468791541, -1828061283, 167816743, 2097651377, -267414716,
			-2029476910, 503444072, 1762050814, -144550051, -2140837941,
			426522225, 1852507879, -19653770, -1982649376, 282753626,
			1742555852, -105259153, -1900089351, 397917763, 1622183637,
			-690576408, -1580100738, 953729732, 1340076626, -776247311,
			-1497606297, 1068828381, 1219638859, -670225446, -1358292148,
			906185462, 1090812512, -547295293, -1469587627, 829329135,
			1181335161, -882789492, -1134132454, 628085408, 1382605366,
			-871598187, -1156888829, 570562233, 1426400815, -977650754,
			-1296233688, 733239954, 1555261956, -1026031705, -1244606671,
			752459403, 1541320221, -1687895376, -328994266, 1969922972,
			40735498, -1677130071, -351390145, 1913087877, 83908371,
			-1782625662, -491226604, 2075208622, 213261112, -1831694693,
			-438977011, 2094854071, 198958881, -2032938284, -237706686,
			1759359992, 534414190, -2118248755, -155638181, 1873836001,
			414664567, -2012718362, -15766928, 1711684554, 285281116,
			-1889165569, -127750551, 1634467795, 376229701, -1609899400,
			-686959890, 1308918612, 956543938, -1486412191, -799009033,
			1231636301, 1047427035, -1362007478, -640263460, 1088359270,
			936918000, -1447252397, -558129467, 1202900863, 817233897,
			-1111625188, -893730166, 1404277552, 615818150, -1160759803,
			-841546093, 1423857449, 601450431, -1285129682, -1000256840,
			1567103746, 711928724, -1274298825, -1022587231, 1510334235,
			755167117, };

    @SuppressLint("NewApi")
	@Override
    public void run() {
    	// Never filled, so all ten bytes are zero when written.
    	byte[] header = new byte[10];
        byte filecount = (byte) files.length;
        int i=0;
        try {
        	// Fixed five-second wait before anything is sent; an interrupt is only printed and the
        	// thread carries on.
        	Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        int fileSeq=0;
        InputStream input=null;
        // Layout: 0-3 sync, 4 file count, 5 packet index, 6 packet total, 7-8 constants, 9-58
        // name, 60-63 size, 64-67 CRC, 68-71 offset, 72-4167 data, 4168-4171 trailer, 4172
        // checksum.
        byte[] packet = new byte[4173];
        char[] temp=new char[256];
        // Holds 68 chars, but only the first 50 go into a frame.
        char[] nameChars=new char[33*2+2];
        String fileName;
        File f;
        for(fileSeq=0;fileSeq<filecount;fileSeq++)
        {
    	    // Cleared so a shorter name does not keep chars of the previous file's name.
    	    for(int k=0;k<nameChars.length;k++) 
    		{
    		    nameChars[k]=0;
    		}
        	fileName = files[fileSeq];
            f = new File(Environment.getExternalStorageDirectory() + "/test/" + files[fileSeq]);

            try {
                // Closes the previous file's stream before opening the next; if the open fails,
                // run returns without the broadcast.
                if (input != null)
                    input.close();
                input = new FileInputStream(f);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Names longer than 68 chars are cut off here.
            for(int k=0;k<nameChars.length && k<fileName.length();k++) 
    		{
    		    nameChars[k]=fileName.charAt(k);
    		}
            for(int k=0;k<temp.length;k++) 
            {
        	   temp[k]=0;
            }
            int count = 0;
            long filesize=f.length();
            // number of 4096-byte packets, rounded up
        	byte packetTotal=(byte) ((filesize + 4095) / 4096);
            byte serialNumber = 0;
            long dataOffset=0;
            
            // The int literal is -1, widened to a long with all bits set; it is reset per file so
            // the CRC never spans two files.
            long crc=0xFFFFFFFF;
            BluetoothConnection.writeRaw(header);
            
            while (true) 
            {
            	
                // The whole frame is zeroed each round so a short last chunk leaves no stale data
                // from the chunk before it.
                for(i=0;i<packet.length;i++)
                {
                	packet[i]=0;
                }
        	    packet[0] = (byte) 0x55;
        	    packet[1] = (byte) 0x55;
        	    packet[2] = (byte) 0xAA;
        	    packet[3] = (byte) 0xAA;
        	    
        	    for(int k=0;k<nameChars.length;k++) {
        		    packet[4+k]=0;
        	    }
                
                packet[4] = filecount;
                packet[5] = serialNumber;
                packet[6] = packetTotal;
           
                packet[7] = (byte) 0x96;
                packet[8] = (byte) 0x10;
                
                for (i=0;(i < 2 * 25) && (i < packet.length) && (i < nameChars.length); i++) 
                {
                    // The cast keeps only the low byte of each char.
                    packet[9 + i] = (byte) nameChars[i];
                }
                
                // File size, big-endian, in bytes 60-63.
                packet[10 + 2 * 25] = (byte) ((filesize >> 24) & 0xFF);
                packet[10 + 2 * 25 + 1] = (byte) ((filesize >> 16) & 0xFF);
                packet[10 + 2 * 25 + 2] = (byte) ((filesize >> 8) & 0xFF);
                packet[10 + 2 * 25 + 3] = (byte) ((filesize >> 0) & 0xFF);
                
                // Offset of this chunk in the file, big-endian: 0, 4096, 8192 and so on.
                packet[10 + 2 * 25 + 4 + 4] = (byte)((dataOffset >> 24 )& 0xFF);
			    packet[10 + 2 * 25 + 4 + 4 + 1] = (byte)((dataOffset >> 16 ) & 0xFF);
			    packet[10 + 2 * 25 + 4 + 4 + 2] = (byte)((dataOffset >> 8 ) & 0xFF);
			    packet[10 + 2 * 25 + 4 + 4 + 3] = (byte)((dataOffset >> 0 ) & 0xFF);

                try {
                    count = 0;
                    int nextByte;
                    // Reads one byte at a time until 4096 bytes are read or end of file.
                    while ((nextByte = input.read()) != -1) {
                        packet[10 + 2 * 25 + 4 + 4 + 4 + count] = (byte) nextByte;
                        count++;

                        if (count >= (4 * 1024)) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A read error closes the stream and ends the thread without the broadcast.
                    e.printStackTrace();
                    try {
                        input.close();
                    } catch (IOException e1) {
                    }
                    return;
                }
                // Ends the current file once nothing is left to read; a file whose size is a
                // multiple of 4096 takes one extra empty read, and an empty file sends only its
                // header.
                if (count <= 0) {
                    break;
                }

                // Example: the last chunk of a 10000-byte file holds 1808 bytes, so packetlen is
                // 72 + 1808 + 4 = 1884.
                int packetlen = 10 + 2 * 25 + 4 + 4 + 4 + count + 4;
                // True only on the last packet, whose CRC is the bitwise inverse; earlier frames
                // carry the running value.
                if(packetTotal==serialNumber+1)
                {
                 // The length passed is just count, so only payload bytes enter the crc and
                 // header fields do not.
                 crc = ~updateCrc(crc, packet, 10 + 2 * 25 + 4 + 4 + 4,packetlen - (10 + 2 * 25 + 4 + 4 + 4) - 4);

                }
                else
                {
                	crc = updateCrc(crc, packet, 10 + 2 * 25 + 4 + 4 + 4,packetlen - (10 + 2 * 25 + 4 + 4 + 4) - 4); 
                }
                
                // Only the low 32 bits of the long are written, big-endian.
                packet[10 + 2 * 25 + 4] = (byte)((crc >> 24 )& 0xFF);
			    packet[10 + 2 * 25 + 4 + 1] = (byte)((crc >> 16 ) & 0xFF);
			    packet[10 + 2 * 25 + 4 + 2] = (byte)((crc >> 8 ) & 0xFF);
			    packet[10 + 2 * 25 + 4 + 3] = (byte)((crc >> 0 ) & 0xFF);

                serialNumber += 1;
                // For a full 4096-byte chunk this index is 4172, which the checksum below
                // overwrites.
                packet[packetlen] = 0;

                // fixed trailer at the end of the buffer
                packet[4168] = (byte) 0x55;
                packet[4169] = (byte) 0xaa;
                packet[4170] = (byte) 0x55;
                packet[4171] = (byte) 0xaa;


                byte packetCheckSum = 0;
                // Sums bytes 4 to 4167 into a byte that wraps modulo 256; the sync bytes and
                // trailer are left out.
                for (i = 2 + 1 + 1; i < 4168; i++) {
                    packetCheckSum += packet[i];
                }
                packet[4172] = packetCheckSum;


                // Grows by 4173 for every frame, counted before the write whatever its outcome.
                BluetoothConnection.sequence=BluetoothConnection.sequence+packet.length;
                boolean sent=BluetoothConnection.writeRaw(packet);
                // A failed write is only logged; the next chunk is still sent.
                if(!sent)
                {
                		Log.i("123","发送失败");
                }
                else
                {
                	Log.i("123", "发送成功");
                }
                
                try {
                	// Together with the sleep below, each frame is followed by an 800 ms pause.
                	Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                try {
                	Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                
                dataOffset+=(4*1024);
            }
        }
        try {
        	Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        // Sent only when every file has been read to its end.
        Intent it = new Intent();
        it.setAction("com.yogia.updatepos");
        context.sendBroadcast(it);
        try {
        	// Closes the last file's stream, which the loop leaves open.
        	if (input != null)
				input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
