/* A thing on the Jungle map, at a tile. */
public class Entity {
	public int x;
	public int y;
	public byte type;
	public byte timer;
	public byte state;
	public Sprite sprite;

	public Entity(int x, int y, byte type, byte timer, byte state) {
		this(x, y, type, timer, state, null);
	}

	public Entity(int x, int y, byte type, byte timer, byte state, Sprite sprite) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.timer = timer;
		this.state = state;
		this.sprite = sprite;
	}
}
