/*
 * Hands the slide to a private TextPanel that is used only for its position stepping.
 * configureMove copies the sprite's position into it, and each move sends the target, steps it and
 * copies the new position back. move never reads the sprite's own position, so a setPosition
 * between slides counts only after configureMove copies it in.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that slides from where it stands to (targetX, targetY) with the same stepping as
 * TextPanel.animate. finished turns true once the slide has ended; shown is the subclass's
 * visible flag.
 */
public class MovingSprite extends Sprite {
    public int width;
    public int height;
    public int targetX;
    public int targetY;
    public boolean shown;
    /**
     * Starts true, so a sprite that has never been given a slide counts as idle.
     */
    public boolean finished = true;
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
        finished = false;
    }

    /**
     * One step towards the target; returns true while still moving.
     */
    public boolean move() {
        // The target is passed on every step, so a target changed mid-slide is seen by the next
        // step.
        slide.setTarget(targetX, targetY);
        boolean stillMoving = slide.animate();
        setPosition(slide.posX, slide.posY);
        finished = slide.finished;
        return stillMoving;
    }
}
