/*
 * Plays a frame sequence from a Sprite sheet and tracks the sprite's position, velocity and
 * acceleration in 8.8 fixed point, each with a whole-pixel copy. setSheet must come before
 * setAnimation or setAnimationBounds. Those pick a byte sequence: its first byte selects a row of
 * sheet.motions, and the remaining byte pairs are (frame, duration). Each drawAt draws the current
 * frame, advances its tick counter, then recomputes the collision and attribute boxes from
 * sheet.anchors for whichever frame is now current. Mirroring flips the drawn frame, reflects both
 * boxes around pixelX and negates the horizontal motion values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimator
{
   Sprite   sheet;
   /**
    * Byte 0 selects a motions row; after it, each frame takes two bytes, the frame number and its
    * duration in ticks.
    */
   byte[]  frameData;
   
   public int      animationId;
   int     frameCount;
   int     frameIndex;
   public int     frameTick;
   public boolean finished;
   boolean mirrored;
   /**
    * These and the velocity and acceleration fields beside them are 8.8 fixed point; each plain
    * field below holds its value >> 8, which rounds down, e.g. 383 gives 1 and -1 gives -1.
    */
   int     fixedX;
   int     fixedY;
   int     fixedVelX;
   int     fixedVelY;
   int     fixedAccelX;
   int     fixedAccelY;
   int     pixelX;
   int     pixelY;
   int     velX;
   int     velY;
   int     accelX;
   int     accelY;

   /**
    * Clamp limits for setClampedPosition, in the same 8.8 fixed point as fixedX and fixedY.
    */
   int minX;
   int maxX;
   
   int minY;
   int maxY;
   
   /**
    * Four shorts each, x0, y0, x1, y1 in pixels, filled by updateCorners and reflected by
    * setMirrored.
    */
   short[] collisionBox = new short[4];
   short[] attrBox = new short[4];
   
   public SpriteAnimator()
   {
      minX=0;
      // 1048576 is 4096 << 8, so by default positions clamp to 0..4096 pixels.
      maxX=1048576;
      minY=0;
      maxY=1048576;
   }


   public void setSheet(Sprite sheet)
   {
      this.sheet = sheet;
      BattleScreen.loadImage(this.sheet.imageIndex);
   }

   public void setAnimation(int animationId, int flags)
   {
      // Bit 0x400 makes the call a no-op when the same animation is already set, so it does not
      // restart from frame 0.
      if((flags & 0x400) != 0 && animationId == this.animationId)
         return;
         
      this.animationId = animationId;
      frameData = sheet.sequences[this.animationId];
      finished  = false;
      frameIndex       = 0;
      // Starts at -1 so the first advanceFrame brings it to 0 before the duration test; with
      // duration 2 the first frame then lasts three calls and later frames two.
      frameTick        = -1;
      // Bytes after the motion byte come in pairs, e.g. a 7-byte sequence gives 3 frames.
      frameCount       = ((frameData.length - 1) >> 1);

      // Each motions entry has four values: the x and y velocity and the x and y acceleration.
      final int index = (frameData[0] & 0xFF) << 2;
      
      // Bits 0-1 load the motion row, whose values are for the unmirrored facing.
      if((flags & 3) != 0)
      {
         setVelX(sheet.motions[index]);
         setVelY(sheet.motions[index + 1]);
         setFixedAccel(sheet.motions[index + 2], sheet.motions[index + 3]);
      }
      
      if((flags & 0xC) != 0)
         updateCorners();
      
      // Reapplies the mirror with 0x400 and the box bits cleared, so freshly loaded horizontal
      // motion is negated while the boxes, which updateCorners already mirrored, are left alone.
      if(mirrored)
         setMirrored(mirrored, flags & (~0x40C));
   }
   
   public void setAnimationBounds(int animationId, int flags, int mapWidth, int mapHeight)
   {
      // Checked before the bounds are written, so a skipped call also keeps the old bounds.
      if ((flags & 0x400) != 0 && animationId == this.animationId)
         return;
      if(mapWidth>0)
      {
         // 6400 is 25 << 8, the same 25-pixel margin that maxX keeps from the right edge.
         this.minX=6400;
         // Bounds are in 8.8 fixed point; e.g. mapWidth 125 gives a maximum of (125 - 25) * 256 =
         // 25600.
         this.maxX= (mapWidth - 25)<<8;
      }
      if(mapHeight>0)
      {
         // 14080 is 55 << 8; maxY lies 5 pixels past mapHeight.
         this.minY=14080;
         this.maxY= (mapHeight + 5)<<8;
      }
      
            
      this.animationId = animationId;
      frameData = sheet.sequences[this.animationId];
      finished  = false;
      frameIndex       = 0;
      frameTick        = -1;
      frameCount       = ((frameData.length - 1) >> 1);
      
      final int index = (frameData[0] & 0xFF) << 2;
         
      if((flags & 3) != 0)
      {
         setVelX(sheet.motions[index]);
         setVelY(sheet.motions[index + 1]);
         setFixedAccel(sheet.motions[index + 2], sheet.motions[index + 3]);
      }
      if((flags & 0xC) != 0)
         updateCorners();
         
      if(mirrored)
         setMirrored(mirrored, flags & (~0x40C));
   }
   
   public void setMirrored(boolean value, int flags)
   {
      // Without 0x400 the flags are applied even when value is unchanged, which is how
      // setAnimation negates motion it has just loaded.
      if((value == mirrored) && (flags & 0x400) != 0)
         return;
      
      mirrored = value;
      
      if((flags & 0xC) != 0)
      {
         final short x0 = collisionBox[0];
         final short x2 = collisionBox[2];
            
         // Reflects around pixelX and swaps the edges so x0 stays the smaller: pixelX 100 and a
         // box from 90 to 120 become 80 to 110.
         collisionBox[0] = (short)((pixelX << 1) - x2);
         collisionBox[2] = (short)((pixelX << 1) - x0);
            
         final short y0 = attrBox[0];
         final short y2 = attrBox[2];
            
         attrBox[0] = (short)((pixelX << 1) - y2);
         attrBox[2] = (short)((pixelX << 1) - y0);
      }
      
      if((flags & 3) != 0)
      {
         // Only horizontal values change sign; vertical motion is the same for both facings.
         velX      = -velX;
         fixedVelX = -fixedVelX;
         accelX     = -accelX;
         fixedAccelX      = -fixedAccelX;
      }
   }
   
   public void drawFrame(Graphics g, int x, int y)
   {
      int frame = frameData[1 + (frameIndex << 1)] & 0xFF;
      sheet.drawFrame(g, frame, x, y, mirrored);
   }
   
   public void advanceFrame()
   {
      int duration = frameData[2 + (frameIndex << 1)] & 0xFF;
      ++frameTick;
      
      if(frameTick >= duration)
      {
         ++frameIndex;
         // Past the last frame the sequence loops to frame 0, and finished stays true until the
         // next setAnimation.
         if(frameIndex >= frameCount)
         {
            frameIndex  = 0;
            finished = true;
         }
         
         frameTick = 0;
      }
   }
   
   public void draw(Graphics g)
   {
      drawAt(g, 0, 0);
   }
   
   public void drawAt(Graphics g, int offsetX, int offsetY)
   {
      drawFrame(g, pixelX + offsetX, pixelY + offsetY);
      // Boxes are recomputed after advancing, so they match the frame the next drawAt will draw.
      advanceFrame();
      updateCorners();
   }
   
   public void updateCorners()
   {
      final int frameIdx = frameData[1 + (frameIndex << 1)] & 0xFF ;
      // A frame's byte 0 picks its collision anchor set and byte 1 its attribute set; each set is
      // four anchors.
      final int boxIndex      = (sheet.frames[frameIdx][0] & 255) << 2;
      final int attrBoxIndex      = (sheet.frames[frameIdx][1] & 255) << 2;
   
      boolean isX = true;

      // Even entries are x coordinates, odd entries are y coordinates
      for(int j = 0; j < 4; j++)
      {
         final int startCoord = isX ? pixelX : pixelY;
         if(isX && mirrored)
         {
            // Mirrored, the left edge is pixelX minus anchor 2 and the right edge pixelX minus
            // anchor 0: pixelX 100 with x anchors -10 and 20 gives 80 and 110 instead of 90 and
            // 120.
            collisionBox[j] = (short)(startCoord - sheet.anchors[boxIndex + 2 - j]);
            attrBox[j] = (short)(startCoord - sheet.anchors[attrBoxIndex + 2 - j]);
         }
         else
         {
            collisionBox[j] = (short)(startCoord + sheet.anchors[boxIndex + j]);
            attrBox[j] = (short)(startCoord + sheet.anchors[attrBoxIndex + j]);
         }
         
         isX = !isX;
      }
   }
   
   public void setPixelPosition(int x, int y, boolean updateCorners)
   {
      setFixedPosition(x << 8, y << 8, updateCorners);
   }
   
   public void setFixedPosition(int x, int y, boolean updateCorners)
   {
      fixedX = x;
      fixedY = y;
      pixelX = fixedX >> 8;
      pixelY = fixedY >> 8;
         
      if(updateCorners)
         updateCorners();
   }
   
   public void setClampedPosition(int x, int y, boolean updateCorners)
   {
      this.fixedX = x;
      this.fixedY = y;
      
      // When BattleScreen.noClamp is set, the position is stored without bounds.
      if(!BattleScreen.noClamp)
      {
         if(fixedX < minX)
         {
            fixedX = minX;
         }
         if(fixedX > maxX)
         {
            fixedX = maxX;  
         }
         if(fixedY < minY)
         {
            fixedY = minY;
         }
         if(fixedY > maxY)
         {
            fixedY = maxY;
         }
      }
      pixelX = fixedX >> 8;
      pixelY = fixedY >> 8;
      
      if(updateCorners)
         updateCorners();
   }
   
   public void movePosition(int dx, int dy, boolean updateCorners)
   {
      // dx and dy are 8.8 fixed point; unlike setClampedPosition, no bounds are applied.
      setFixedPosition(fixedX + dx, fixedY + dy, updateCorners);
   }
   
   public void setFixedAccel(int ax, int ay)
   {
      fixedAccelX = ax;
      this.fixedAccelY = ay;
      accelX = fixedAccelX >> 8;
      accelY = this.fixedAccelY >> 8;
   }
   
   public void setVelX(int fixedVelX)
   {
      this.fixedVelX = fixedVelX;
      velX     = this.fixedVelX >> 8;
   }
   
   public void setVelY(int fixedVelY)
   {
      this.fixedVelY = fixedVelY;
      velY     = this.fixedVelY >> 8;
   }
   
   public void toggleMirror()
   {
      // 0xF reflects both boxes and negates horizontal motion, and without 0x400 the flip always
      // happens.
      setMirrored(!mirrored, 0xF);
   }
}
