import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
 * Loads the resources under /res/, one file per id, named by the id in lower-case hex.
 *
 * An ImageData table (res/<id>) is read with DataInputStream:
 * short image id (res/<image id>.png), short count, then count pieces of six shorts:
 * x, y, width, height of the source rectangle, x and y of the placement offset.
 *
 * A sprite set (res/<id>) is: byte count of animations, each a byte loop count (-1 endless),
 * a byte count of frames, each a byte ImageData index and a short time in ms.
 */
public class Resources {

	public static InputStream open(String name) {
		return Resources.class.getResourceAsStream("/res/" + name);
	}

	public static byte[] readAll(int id) {
		try {
			InputStream in = open(Integer.toHexString(id));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("resource " + Integer.toHexString(id));
		}
	}

	public static Image getImage(int id) {
		try {
			return Image.createImage("/res/" + Integer.toHexString(id) + ".png");
		} catch (IOException e) {
			throw new RuntimeException("image " + Integer.toHexString(id));
		}
	}

	public static ImageData[] loadImageData(int id) {
		try {
			DataInputStream in = new DataInputStream(open(Integer.toHexString(id)));
			Image image = getImage(in.readShort());
			ImageData[] pieces = new ImageData[in.readShort()];
			for (int i = 0; i < pieces.length; i++) {
				pieces[i] = new ImageData(image, in.readShort(), in.readShort(), in.readShort(),
						in.readShort(), in.readShort(), in.readShort());
			}
			in.close();
			return pieces;
		} catch (IOException e) {
			throw new RuntimeException("image data " + Integer.toHexString(id));
		}
	}

	public static SpriteSet loadSpriteSet(int id) {
		try {
			DataInputStream in = new DataInputStream(open(Integer.toHexString(id)));
			SpriteSet set = new SpriteSet(in.readByte());
			for (int i = 0; i < set.frames.length; i++) {
				set.loops[i] = in.readByte();
				set.frames[i] = new byte[in.readByte()];
				set.times[i] = new short[set.frames[i].length];
				for (int j = 0; j < set.frames[i].length; j++) {
					set.frames[i][j] = in.readByte();
					set.times[i][j] = in.readShort();
				}
			}
			in.close();
			return set;
		} catch (IOException e) {
			throw new RuntimeException("sprite set " + Integer.toHexString(id));
		}
	}
}
