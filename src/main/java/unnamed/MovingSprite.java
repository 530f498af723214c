package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that slides from where it stands to (targetX, targetY) with the same stepping as
 * TextPanel.animate. moving turns true once the slide has ended; arrived is the subclass's
 * visible flag.
 */
public class MovingSprite extends Sprite {
    public int originX;
    public int height;
    public int targetX;
    public int targetY;
    public boolean arrived;
    public boolean moving = true;
    private TextPanel slide = new TextPanel();

    public MovingSprite(Image image) {
        super(image);
    }

    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * Starts a slide from the current position; move then steps it.
     */
    public void configureMove(int speed, boolean decelerate) {
        slide.setStart(getX(), getY());
        slide.reset(speed, decelerate);
        moving = false;
    }

    /**
     * One step towards the target; returns true while still moving.
     */
    public boolean move() {
        slide.setTarget(targetX, targetY);
        boolean stillMoving = slide.animate();
        setPosition(slide.posX, slide.posY);
        moving = slide.finished;
        return stillMoving;
    }
}
