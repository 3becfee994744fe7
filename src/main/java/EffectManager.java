/*
 * Keeps effect sprites under integer handles, where a handle is the sprite's index in the spawn
 * order. A sprite is updated and drawn only once it has been registered or triggered. clear()
 * stops all of them but keeps their handles valid. releaseAll() releases every sprite, so every
 * handle from earlier spawns becomes invalid. The single instance is created on the first get().
 */
import java.util.Vector;

/**
 * Keeps the effect sprites by handle; the registered ones are updated and drawn each frame.
 */
public final class EffectManager {
	private static EffectManager instance;

	private Vector sprites = new Vector();
	private Vector active = new Vector();

	public static EffectManager get() {
		if (instance == null) {
			instance = new EffectManager();
		}

		return instance;
	}

	public final int spawn(int id, int x, int y) {
		Sprite sprite = new Sprite(id);
		sprite.setPosition(x, y);
		sprites.addElement(sprite);
		// The handle is the new sprite's index, so handles go 0, 1, 2… until releaseAll().
		return sprites.size() - 1;
	}

	public final void register(int handle) {
		Sprite sprite = getSprite(handle);

		// A sprite can be registered twice, but it is listed once, so it is not updated or drawn
		// twice a frame.
		if (!active.contains(sprite)) {
			active.addElement(sprite);
		}
	}

	public final void trigger(int handle) {
		register(handle);
		// Triggering an effect that is already playing starts animation 0 over.
		getSprite(handle).setAnimation(0);
	}

	public final void clear() {
		active.removeAllElements();
	}

	public final void update(int delta) {
		for (int i = 0; i < active.size(); i++) {
			((Sprite) active.elementAt(i)).update(delta);
		}
	}

	public final void draw() {
		for (int i = 0; i < active.size(); i++) {
			Sprite sprite = (Sprite) active.elementAt(i);
			sprite.paint(Platform.getPainter().graphics, sprite.x, sprite.y);
		}
	}

	public final Sprite getSprite(int handle) {
		return (Sprite) sprites.elementAt(handle);
	}

	public final void releaseAll() {
		for (int i = 0; i < sprites.size(); i++) {
			getSprite(i).release();
		}

		sprites.removeAllElements();
		active.removeAllElements();
	}
}
