/*
 * Moves a character sprite in four directions by a fixed step, cycling its walking frames and
 * keeping its top-left corner between (0, 0) and (maxX minus width, maxY minus height). Each move
 * records its direction in state (1 up, 2 down, 3 left, 4 right). stepBack reads state to undo the
 * last step, and setState uses it to pick a standing frame.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ActorSprite extends Sprite{
    /**
     * These are the right and bottom limits of the play area, used when the sprite is clamped
     * after a move.
     */
    public int maxX = 0;
    public int maxY = 0;
    public String name;
    public byte state;
    public int tileX;
    public int tileY;
    public byte speed;
    public byte step;
    /**
     * When a horizontal walk reaches its base frame (9 or 6), this flag alternates which walking
     * frame comes next.
     */
    private boolean animToggle = false;

    public ActorSprite(Image img, int width, int height,int mx,int my,byte speed){
      super(img, width, height);
         maxX=mx;
         maxY=my;

         // Only a 16 by 16 square at the bottom-left of the frame takes part in collisions, for
         // example rows 16 to 31 of a frame 32 pixels high.
         defineCollisionRectangle(0, this.getHeight()-16, 16, 16);

         this.speed=speed;
         step=4;
    }
    public void moveUp(){
        this.state=1;
        switch(this.getFrame()){
        case 4:this.setFrame(5);break;
        case 5:this.setFrame(4);break;
        default:this.setFrame(4);
        }
        this.move(0,-step);

        // The clamp runs after the move, so a step of 4 from y 2 ends at 0 rather than -2.
        if(this.getY()<=0){
            this.setPosition(this.getX(),0);
        }
    }

    public void moveDown(){
        this.state=2;
        switch(this.getFrame()){
        case 1:this.setFrame(2);break;
        case 2:this.setFrame(1);break;
        default:this.setFrame(1);
        }
        this.move(0,step);

        if(this.getY()>maxY-this.getHeight()){
            this.setPosition(this.getX(), maxY-this.getHeight());
        }
    }

    public void moveLeft(){
        this.state=3;
        // Frame 9 leads to 11 or 10 in turn, and both of those return to 9, so walking left shows
        // 9, 11, 9, 10, 9 and so on.
        switch(this.getFrame()){
        case 9:
            if(!animToggle){
                animToggle=true;
                this.setFrame(11);
            }else{
                animToggle=false;
                this.setFrame(10);
            }
            break;
        case 10:this.setFrame(9);break;
        case 11:this.setFrame(9);break;
        default:
            this.setFrame(10);

        }

        this.move(-step,0);

        if(this.getX()<=0){
            this.setPosition(0,this.getY());
        }

    }

    public void moveRight(){
        this.state=4;

        switch(this.getFrame()){

        case 6:
            if(!animToggle){
                animToggle=true;
                this.setFrame(8);

            }else{
                animToggle=false;
                this.setFrame(7);
            }
            break;
        case 7:this.setFrame(8);break;
        case 8:this.setFrame(7);break;
        default:
            this.setFrame(7);

        }

        this.move(step,0);

        if(this.getX()>maxX-this.getWidth()){
            this.setPosition(maxX - this.getWidth(),this.getY());
        }
    }

    /**
     * Moves one step opposite to the last direction and clamps in the same way; with state 0
     * nothing moves.
     */
    public void stepBack(){
        switch(this.state){
        case 1:
            this.move(0,step);

        if(this.getY()>maxY-this.getHeight()){
            this.setPosition(this.getX(), maxY-this.getHeight());
        }break;
        case 2:
            this.move(0,-step);

        if(this.getY()<=0){
            this.setPosition(this.getX(),0);
        }break;
        case 3:
            this.move(step,0);

        if(this.getX()>maxX-this.getWidth()){
            this.setPosition(maxX - this.getWidth(),this.getY());
        }break;
        case 4:
            this.move(-step,0);

        if(this.getX()<=0){
            this.setPosition(0,this.getY());
        }break;
        }
    }

    /**
     * Shows the standing frame for the direction (3, 0, 9 or 6 for states 1 to 4) without moving;
     * any other value changes only the state.
     */
    public void setState(byte state){
        switch(state){
        case 1:
            this.setFrame(3);
            break;
        case 2:
            this.setFrame(0);
            break;
        case 3:
            this.setFrame(9);
            break;
        case 4:
            this.setFrame(6);
            break;
        }
        this.state=state;
    }

}
