/*
 * Stand-in: the audio jack's line between the phone and an audio card reader. Robolectric's own
 * AudioTrack drops 16-bit sample writes and its AudioRecord hears silence. This shadow of AudioTrack
 * keeps what the app plays, one frame from play() to stop(); what a test puts on the line with
 * hear() is what the app's AudioRecord reads. A test registers it with
 * @Config(shadows = AudioJack.class) and calls plugIn() before the driver opens.
 */
package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(AudioTrack.class)
public class AudioJack extends ShadowAudioTrack {
	private static final BlockingQueue<short[]> played = new LinkedBlockingQueue<>();
	private static final BlockingQueue<short[]> line = new LinkedBlockingQueue<>();
	private static short[] playing = new short[0];
	private static short[] heard;
	private static int heardAt;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		synchronized (played) {
			int at = playing.length;
			playing = Arrays.copyOf(playing, at + size);
			System.arraycopy(data, offset, playing, at, size);
		}
		return size;
	}

	@Implementation
	protected void native_stop() {
		synchronized (played) {
			played.add(playing);
			playing = new short[0];
		}
	}

	/** The samples of the next frame the app played, or null if none within the time. */
	public static short[] played(long millis) throws InterruptedException {
		return played.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Puts samples on the line towards the app's recorder. */
	public static void hear(short[] samples) {
		line.add(samples);
	}

	/** Connects the app's AudioRecord to the line; forgets what was played or heard before. */
	public static void plugIn() {
		played.clear();
		line.clear();
		heard = null;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try {
					if (heard == null || heardAt == heard.length) {
						heard = line.poll(20, TimeUnit.MILLISECONDS);
						heardAt = 0;
						if (heard == null) {
							return 0;
						}
					}
				} catch (InterruptedException e) {
					return 0;
				}
				int n = Math.min(size, heard.length - heardAt);
				System.arraycopy(heard, heardAt, buffer, offset, n);
				heardAt += n;
				return n;
			}
		});
	}
}
