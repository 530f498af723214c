package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Actor sprite with combat stats. speed2 keeps the constructor's speed apart from the superclass.
 */
public class AnimatedSprite extends ActorSprite {

	public int power;
	public int cost;

	public int maxHp;
	public int hp;
	public int level;
	public int x;
	public int y;
	public int exp;
	public int speed2;
	public String label;
	public String text;

	public AnimatedSprite(Image image, int tileWidth, int tileHeight, int drawX, int drawY, byte dir, int speed) {
		super(image, tileWidth, tileHeight, drawX, drawY, dir);

		this.speed2 = speed;

	}

	public void onTouch() {
		MainCanvas.scripts.runScript(text, "", 0);
	}

	/**
	 * Only direction 1 changes anything: frames 0-2 and 6-8 rotate 270, frames 3-5 rotate 90, and
	 * any other frame resets to 6 rotated 90.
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
