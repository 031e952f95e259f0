/*
 * Keeps one realized MMAPI player per sound number and records which player each channel is
 * playing, so starting a sound on a channel first stops whatever that channel held. A sound must
 * be loaded before it is played, and a failed load leaves a null slot that play skips.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/* SoundManager on MMAPI players; a sound that cannot be created or started is skipped. */
public class SoundPlayer implements SoundManager {
	private static final String[] TYPES = { "audio/midi" };
	private static final String[] ENDINGS = { ".mid" };
	public Player[] players;
	/**
	 * One slot, so channel 0 is the only channel.
	 */
	public Player[] channels = new Player[1];
	private boolean enabled;

	public SoundPlayer(BaseCanvas canvas, int count) {
		players = new Player[count];
	}

	public void load(int sound, int resourceId, int loopCount, int type) {
		try {
			players[sound] = Manager.createPlayer(
					Resources.open(Integer.toHexString(resourceId) + ENDINGS[type]), TYPES[type]);
			players[sound].realize();
			players[sound].setLoopCount(loopCount);
		} catch (Exception e) {
			players[sound] = null;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			for (int i = 0; i < channels.length; i++) {
				stop(i);
			}
		}
	}

	public void play(int channel, int sound) {
		stop(channel);
		if (enabled && players[sound] != null) {
			try {
				// Rewinds so a replayed sound starts from its beginning; if start throws, the
				// channel stays empty because stop has already cleared it.
				players[sound].setMediaTime(0);
				players[sound].start();
				channels[channel] = players[sound];
			} catch (Exception e) {
			}
		}
	}

	public void stop(int channel) {
		if (channels[channel] != null) {
			try {
				channels[channel].stop();
			} catch (Exception e) {
			}
			channels[channel] = null;
		}
	}
}
