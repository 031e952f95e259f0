/* Animations (frame indices with times, and a loop count) over an ImageData[]. */
public class SpriteSet {
	public byte[][] frames;
	public short[][] times;
	public byte[] loops;
	private ImageData[] imageData;

	public SpriteSet(int animations) {
		frames = new byte[animations][];
		times = new short[animations][];
		loops = new byte[animations];
	}

	public void setImageData(ImageData[] imageData) {
		this.imageData = imageData;
	}

	public ImageData getFrame(int i) {
		return imageData[i];
	}
}
