/* Sounds by number, played on channels. */
public interface SoundManager {
	// type 0 is MIDI; loopCount as MMAPI's (-1 endless)
	void load(int sound, int resourceId, int loopCount, int type);

	void setEnabled(boolean enabled);

	void play(int channel, int sound);

	void stop(int channel);
}
