/*
 * Extends the actor sprite with combat numbers (hit points, magic points, attack, defense), face
 * and picture indices, a label and a script string. Touching the sprite runs that script, and
 * updateTransform rotates the current frame for direction 1.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Actor sprite with combat stats.
 */
public class AnimatedSprite extends ActorSprite {

	public int hp;
	public int attack;

	public int maxMp;
	public int id;
	public int defense;
	public int maxHp;
	public int mp;
	public int picIndex;
	public int faceIndex;
	public String label;
	public String script;

	public AnimatedSprite(Image image, int width, int height, int maxX, int maxY, byte speed, int faceIndex) {
		super(image, width, height, maxX, maxY, speed);

		this.faceIndex = faceIndex;

	}

	/**
	 * Hands this sprite's script to the shared script runner, with an empty string and 0 as the
	 * other arguments.
	 */
	public void onTouch() {
		MainCanvas.scripts.runScript(script, "", 0);
	}

	/**
	 * Acts only when dir is 1: frames 3 to 5 get a 90-degree rotation, and frames 0 to 2 and 6 to
	 * 8 get 270 degrees. Any other frame is reset to frame 6 with a 90-degree rotation. Other dir
	 * values leave the transform unchanged.
	 */
	public void updateTransform(int dir) {

		if (dir == 1) {

			switch (this.getFrame()) {
			case 0:
				this.setTransform(Sprite.TRANS_ROT270);
				break;
			case 1:
				this.setTransform(Sprite.TRANS_ROT270);
				break;
			case 2:
				this.setTransform(Sprite.TRANS_ROT270);
				break;
			case 3:
				this.setTransform(Sprite.TRANS_ROT90);
				break;
			case 4:
				this.setTransform(Sprite.TRANS_ROT90);
				break;
			case 5:
				this.setTransform(Sprite.TRANS_ROT90);
				break;
			case 6:
				this.setTransform(Sprite.TRANS_ROT270);
				break;
			case 7:
				this.setTransform(Sprite.TRANS_ROT270);
				break;
			case 8:
				this.setTransform(Sprite.TRANS_ROT270);
				break;

			default:
				this.setFrame(6);
				this.setTransform(Sprite.TRANS_ROT90);
			}
		}

	}

}
