/* Frames between moves, falls and fuses, one byte per entity type 0..14. */
public interface GameConstants {
	byte[] ENTITY_DELAYS = { 0, 2, 0, 0, 2, 2, 0, 0, 4, 5, 8, 4, 0, 0, 0 };
}
