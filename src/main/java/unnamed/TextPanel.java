/*
 * Draws a rectangular box, either from an int pixel buffer filled with one colour or as a filled
 * rounded rectangle, with an optional border, up and down arrows and text, and slides it from a
 * start point towards a target. setup must run first: it fixes the text origin, line height and
 * buffer mode and sizes the buffer. Text is either wrapped into lines shown a window at a time or
 * passed whole to Draw.drawText, depending on setTextMode before setText. reset then one animate
 * call per frame moves the box; draw paints it where it now is, while drawText uses the origin
 * fixed in setup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextPanel {
   public int posX;
   public int posY;
   public int width;
   public int height;
   private int fillColor;
   private int borderColor;
   private boolean showBorder = true;
   private int pixelCount;
   private int[] pixels;
   public boolean selected = false;
   private String[] lines = null;
   private String text = "";
   public boolean finished = true;
   private int lastIndex = -1;
   public int targetX;
   public int targetY;
   public int startX;
   public int startY;
   public int anchorX;
   public int anchorY;
   public int textX;
   public int textY;
   public int startIndex = 0;
   public int selectedIndex = 0;
   public int lineHeight;
   /**
    * Chosen once in setup: true draws the pixels array with drawRGB, false fills a rounded
    * rectangle on each draw and keeps no array.
    */
   private boolean useBuffer = true;
   private int speed = 10;
   /**
    * true picks each step's speed from the remaining distance, false from stepCount; see animate.
    */
   private boolean accelerate = true;
   private int distance;
   private int stepCount;
   private boolean textMode = false;
   private int scrollOffset = 0;
   private int visibleLines = 0;
   public boolean downArrow = false;
   public boolean upArrow = false;

   public void setup(int x, int y, int w, int h, int fillColor, boolean useBuffer) {
      this.posX = x;
      this.posY = y;
      // The text origin is fixed here and animate does not move it, so text stays where the box
      // was at setup.
      this.textX = this.posX + 5;
      this.textY = this.posY + 2;
      this.showBorder = true;
      this.borderColor = 0;
      this.lineHeight = Settings.font.getHeight();
      // A font taller than 16 pixels still gets 16-pixel lines here; setText in line mode reads
      // the height again without this cap.
      if (this.lineHeight > 16) {
         this.lineHeight = 16;
      }

      // useBuffer must be set before setSize so the buffer gets allocated; setSize refills it with
      // the old colour and setFillColor then applies the new one.
      this.useBuffer = useBuffer;
      this.setStart(x, y);
      this.setTarget(x, y);
      this.setAnchor(w, h);
      this.setSize(w, h);
      this.setFillColor(fillColor);
   }

   public void draw(Graphics g) {
      if (this.useBuffer) {
         // With processAlpha true the top byte of each pixel is its alpha, so a fill such as
         // 0x80FFFFFF draws translucent and 0x00FFFFFF draws nothing.
         g.drawRGB(this.pixels, 0, this.width, this.posX, this.posY, this.width, this.height, true);
      } else {
         g.setColor(this.fillColor);
         g.fillRoundRect(this.posX, this.posY, this.width, this.height, 5, 5);
      }

      if (this.showBorder) {
         g.setColor(this.borderColor);
         g.drawRect(this.posX, this.posY, this.width, this.height);
      }

      if (this.upArrow) {
         Draw.drawArrow(g, (byte)1, this.posX + this.width - 10, this.posY + 10, 5, 5, 16711680);
      }

      if (this.downArrow) {
         Draw.drawArrow(g, (byte)2, this.posX + this.width - 10, this.posY + this.height - 10, 5, 5, 16711680);
      }

   }

   public void drawText(Graphics g) {
      if (!this.textMode) {
         // Shows up to visibleLines lines from scrollOffset, stopping early at the last wrapped
         // line, each lineHeight pixels below the previous one.
         for (int i = 0; i < this.visibleLines && this.scrollOffset + i < this.lines.length; ++i) {
            g.drawString(this.lines[this.scrollOffset + i], this.textX, this.textY + 2 + this.lineHeight * i, 0);
         }
      } else {
         Draw.drawText(g, this.text, -16777216, this.textX, this.textY, this.lineHeight, false);
      }

   }

   public void setSize(int w, int h) {
      this.width = w;
      this.height = h;
      // One int per pixel, w*h in all; the buffer is reallocated on every call and refilled with
      // the current fill colour.
      this.pixelCount = this.width * this.height;
      if (this.useBuffer) {
         this.pixels = new int[this.pixelCount];
         this.setFillColor(this.fillColor);
      } else {
         this.pixels = null;
      }

   }

   public void setFillColor(int color) {
      this.fillColor = color;
      if (this.useBuffer) {
         for (int i = 0; i < this.pixelCount; ++i) {
            this.pixels[i] = this.fillColor;
         }
      }

   }

   /**
    * Puts the box back at its start with finished cleared; initialSpeed is the step used until the
    * distance rule first lowers it, and the flag chooses the speed rule.
    */
   public void reset(int initialSpeed, boolean useDeceleration) {
      this.posX = this.startX;
      this.posY = this.startY;
      this.speed = initialSpeed;
      this.stepCount = 0;
      this.accelerate = useDeceleration;
      this.finished = false;
   }

   // Moves the panel one step towards its target; returns true while still moving.
   public boolean animate() {
      // Each axis moves separately, Y then X, and counts as done only if it already sat on its
      // target when the call began, so the call that lands still returns true and the next returns
      // false. By distance: at 50 or more the current speed is kept, under 50 it is 8, under 30 6,
      // under 10 4; from 0 to 100 at speed 10, Y goes 10 to 60 in steps of 10, then 68, 76, 82,
      // 88, 94, 98, 100.
      int finishedAxes = 0;
      this.distance = this.targetY - this.posY;
      if (this.distance > 0) {
         if (this.accelerate) {
            if (this.distance < 50) {
               this.speed = 8;
            }

            if (this.distance < 30) {
               this.speed = 6;
            }

            if (this.distance < 10) {
               this.speed = 4;
            }
         } else {
            // By steps: speed is 1 for steps 1 to 9, 3 up to 29, 5 up to 49 and 10 after that;
            // stepCount grows once per moving axis, so a diagonal move climbs twice as fast.
            ++this.stepCount;
            this.speed = 10;
            if (this.stepCount < 50) {
               this.speed = 5;
            }

            if (this.stepCount < 30) {
               this.speed = 3;
            }

            if (this.stepCount < 10) {
               this.speed = 1;
            }
         }

         this.posY += this.speed;
         // Overshoot is clamped so the box lands exactly on the target and the next call sees
         // distance 0.
         if (this.posY > this.targetY) {
            this.posY = this.targetY;
         }
      } else if (this.distance < 0) {
         if (this.accelerate) {
            if (this.distance > -50) {
               this.speed = 8;
            }

            if (this.distance > -30) {
               this.speed = 6;
            }

            if (this.distance > -10) {
               this.speed = 4;
            }
         } else {
            ++this.stepCount;
            this.speed = 10;
            if (this.stepCount < 50) {
               this.speed = 5;
            }

            if (this.stepCount < 30) {
               this.speed = 3;
            }

            if (this.stepCount < 10) {
               this.speed = 1;
            }
         }

         this.posY -= this.speed;
         if (this.posY < this.targetY) {
            this.posY = this.targetY;
         }
      } else {
         ++finishedAxes;
      }

      this.distance = this.targetX - this.posX;
      if (this.distance > 0) {
         if (this.accelerate) {
            // The speed left by the Y step carries over, so under the distance rule an X distance
            // of 50 or more moves at whatever speed Y last used.
            if (this.distance < 50) {
               this.speed = 8;
            }

            if (this.distance < 30) {
               this.speed = 6;
            }

            if (this.distance < 10) {
               this.speed = 4;
            }
         } else {
            ++this.stepCount;
            this.speed = 10;
            if (this.stepCount < 50) {
               this.speed = 5;
            }

            if (this.stepCount < 30) {
               this.speed = 3;
            }

            if (this.stepCount < 10) {
               this.speed = 1;
            }
         }

         this.posX += this.speed;
         if (this.posX > this.targetX) {
            this.posX = this.targetX;
         }
      } else if (this.distance < 0) {
         if (this.accelerate) {
            if (this.distance > -50) {
               this.speed = 8;
            }

            if (this.distance > -30) {
               this.speed = 6;
            }

            if (this.distance > -10) {
               this.speed = 4;
            }
         } else {
            ++this.stepCount;
            this.speed = 10;
            if (this.stepCount < 50) {
               this.speed = 5;
            }

            if (this.stepCount < 30) {
               this.speed = 3;
            }

            if (this.stepCount < 10) {
               this.speed = 1;
            }
         }

         this.posX -= this.speed;
         if (this.posX < this.targetX) {
            this.posX = this.targetX;
         }
      } else {
         ++finishedAxes;
      }

      if (finishedAxes != 2) {
         this.finished = false;
      } else {
         this.finished = true;
      }

      return !this.finished;
   }

   public void setStart(int x, int y) {
      this.startX = x;
      this.startY = y;
   }

   public void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   public void setAnchor(int x, int y) {
      this.anchorX = x;
      this.anchorY = y;
   }

   public void setText(String sourceText) {
      // The != "" test compares references, so only null and the "" literal are ignored; an empty
      // string built at run time goes through.
      if (sourceText != null && sourceText != "") {
         if (this.textMode) {
            this.text = sourceText;
         } else {
            // Lines are wrapped to the width less 10 pixels, and visibleLines counts rows of
            // lineHeight+2 in the height less 4; height 60 with a 14-pixel font gives 56/16 = 3
            // lines.
            this.lines = TextUtils.wrapText(sourceText, this.width - 10);
            this.lineHeight = Settings.font.getHeight();
            this.visibleLines = (this.height - 4) / (this.lineHeight + 2);
         }
      }

   }

   /**
    * Must be set before setText, which stores the text whole or wraps it according to the mode at
    * that moment.
    */
   public void setTextMode(boolean useDialogText) {
      this.textMode = useDialogText;
   }
}
