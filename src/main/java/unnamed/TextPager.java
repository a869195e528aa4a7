/*
 * Lays out and paints a scrolling list of text lines, each with a selection index and a row of int
 * cells. appendText stores a line as a char array with a six-char header followed by its text.
 * layoutLine then splits it into segments, (start, length) pairs written into the shared segments
 * array, by one of three routes: wrapLine's width-based wrapping, one unsplit segment, or a
 * separator through BitmapFont.wrapIndices. paint runs computeLayout when text has changed, then
 * draws each visible line's segments one row per lineHeight inside the clip, with an optional
 * scrollbar. Selection moves through selectLine, which scrolls the selected line into view with
 * alignSelection.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager
{
   int clipX;
   int clipY;
   int clipWidth;
   int clipHeight;
   int padding;
   /**
    * Sum of all line heights, set by computeLayout.
    */
   int contentHeight;
   
   int scrollOffset;
   /**
    * Besides reset setting it to 0, only computeLayout updates this, and paint runs that while
    * needsLayout is set; so scroll calls made after appending text but before painting clamp
    * against the old value.
    */
   int maxScroll;
   /**
    * -1 means no selection.
    */
   int selectedIndex;
   boolean scrollable;
   int lineHeight;
   
   /**
    * Anchor flags for Graphics text drawing; the default 20 is TOP | LEFT.
    */
   int alignFlags;
   
   Font font;
   boolean needsLayout;
   char wrapMode;
   
   boolean centerVertically;

   /**
    * When positive, maxScroll is rounded to whole steps of this many pixels and scrollPages moves
    * by it.
    */
   int scrollStep;
   int[] lineTemp = new int[6];
   char[][] lines;
   int maxLines;
   int lineCount;
   /**
    * Shared by all lines: each line's (start, length) pairs, stored in line order, where start
    * indexes into that line's own array.
    */
   char[] segments = new char[256];
   int segmentsUsed;
   
   /**
    * columns ints per line, row by row: the cell at (line, col) is cells[line * columns + col].
    */
   int[] cells;
   int columns;
   
   /** Color state carried between wrapLine calls */
   static boolean colorOpen = false;
   /**
    * Static, so shared by every TextPager: the code char that followed the last 'r' marker read by
    * wrapLine.
    */
   static char colorCode;
   /**
    * The color in effect before the last glyph drawn by a colorized paint; the plain paint path
    * draws with it too.
    */
   int savedColor;

   public TextPager(int maxLines, int columns, Font font)
   {
      this.maxLines = maxLines;
      lines = new char[this.maxLines * 2][];
      
      this.columns = columns;
      cells = new int[this.columns * this.maxLines];
      
      this.font = font;
      // A 14-pixel font gives 154 / 10 + 1 = 16 pixels per row.
      lineHeight = ((font.getHeight() * 11) / 10) + 1;
      
      reset();
   }
   
   public void reset()
   {
      // selectedIndex and cells are kept; only text, layout, scroll and formatting state is
      // cleared.
      this.lineCount = 0;
      this.segmentsUsed = 0;
      
      contentHeight = 0;
      scrollOffset = 0;
      maxScroll = 0;
      scrollStep = 0;
      
      alignFlags = 20;
      needsLayout = true;
      centerVertically = true;
      setWrapMode((char)0);
   }
   
   public void setBounds(int clipX, int clipY, int clipWidth, int clipHeight, int padding)
   {
      this.padding = padding;
      this.clipX = clipX;
      this.clipY = clipY;
      this.clipWidth = clipWidth;
      this.clipHeight = clipHeight;
   }
   
   public void setBoundsArray(int[] bounds, int padding)
   {
      this.padding = padding;
      clipX = bounds[0];
      clipY = bounds[1];
      clipWidth = bounds[2];
      clipHeight = bounds[3];
   }
   
   public void scrollBy(int dy)
   {
      setScrollOffset(scrollOffset + dy);
   }
   
   public void scrollPages(int pageCount)
   {
      setScrollOffset(scrollOffset + (scrollStep * pageCount));
   }
   
   public void setScrollOffset(int offset)
   {
      if(offset < 0)
         scrollOffset = 0;
      else if(offset > maxScroll)
         scrollOffset = maxScroll;
      else
         scrollOffset = offset;
   }
   
   public void movePage(int delta)
   {
      // Steps by delta lines with wrap, so moving down from the last line lands on the first.
      selectLine(delta + selectedIndex, true);
   }
   
   public void alignSelection()
   {
      if(lineCount == 0)
         return;
      
      if(selectedIndex == -1)
      {
         setScrollOffset(0);
         return;
      }
      
      // By the end of the loop targetPos is the selected line's top relative to the visible area.
      int targetPos = -scrollOffset;
      
      for(int i = 0; i < selectedIndex; ++i)
         targetPos += lines[i][0];
   
      // A negative value means the line starts above the view, so the view scrolls up by exactly
      // that amount.
      if(targetPos < 0)
         scrollBy(targetPos);
      else
      {
         int diff = targetPos - (clipHeight - lines[selectedIndex][0]);
         if(diff > 0)
            scrollBy(diff);
      }
   }
   
   public boolean isAtEnd()
   {
      return scrollOffset == maxScroll;
   }
   
   public int moveSelection(int index)
   {
      return selectLine(index, false);
   }
   
   /**
    * With wrap set, out-of-range indexes wrap around once; otherwise they clamp to the first or
    * last line. -2 always selects the last line.
    */
   public int selectLine(int index, boolean wrap)
   {
      int oldIndex = selectedIndex;
      
      if(lineCount == 0)
         selectedIndex = -1;
      else if(index == -2)
         selectedIndex = lineCount - 1;
      else if(index < 0)
         selectedIndex = wrap ? index + lineCount : 0;
      else if(index >= lineCount)
         selectedIndex = wrap ? index - lineCount : lineCount - 1;
      else
         selectedIndex = index;
      
      alignSelection();
      
      return oldIndex;
   }
   
   public int getSelectedIndex()
   {
      return selectedIndex;
   }
   
   public void setCell(int line, int col, int value)
   {
      cells[(line * columns) + col] = value;
   }
   
   /**
    * col must be below columns, or the index lands in the next line's row.
    */
   public int getCell(int line, int col)
   {
      return cells[(line * columns) + col];
   }
   
   public int getSelectedCell(int col)
   {
      return (selectedIndex == -1) ? -1 : getCell(selectedIndex, col);
   }
   
   public void setAlignment(int flags)
   {
      // Clear VCENTER and BOTTOM (bits 1,5) and force TOP (bit 4)
      alignFlags = (flags & 0xFFFFFFDD) | 0x00000010;
   }
   
   public int appendText(String text, boolean fixedHeight)
   {
      // null and empty text still add a line; in wrap mode 0 wrapLine gives it one empty segment,
      // so it is one row high.
      int length = allocateLine((text == null) ? 0 : text.length());
      int lineIndex = lineCount - 1;
      
      // Text starts after the six header chars; at most 250 chars are copied, since allocateLine
      // caps the length.
      if(length > 0)
         text.getChars(0, length, lines[lineIndex], 6);
      
      // The wrap width leaves out the padding that paint reserves.
      layoutLine(lineIndex, font, clipWidth - padding, fixedHeight);
      
      return lineIndex;
   }
   
   protected int allocateLine(int length)
   {
      // With the six header chars the array is at most 256 long, so longer text is cut: 300 chars
      // become 250.
      length += 6;
      if(length > 256)
         length = 256;
      
      int lineIndex;
      
      // When the table is full, the last line is overwritten instead of growing the table;
      // lineCount stays at maxLines. Its pairs are the last ones in segments, so their room is
      // given back.
      if(lineCount == maxLines)
      {
         lineIndex = lineCount - 1;
         segmentsUsed = lines[lineIndex][3];
      }
      else
         lineIndex = lineCount++;
      
      // Reuse the existing array when it is large enough
      if(lines[lineIndex] == null || lines[lineIndex].length < length)
         lines[lineIndex] = new char[length];
      
      length -= 6;
      
      // +0: Line height
      // +1: Wrap width
      // +2: Text length
      // +3/+4: Start/end of the line's entries in segments
      // +5: Wrap mode
      // The text itself starts at +6
      lines[lineIndex][1] = 0;
      lines[lineIndex][0] = 0;
      lines[lineIndex][3] = 0;
      lines[lineIndex][4] = 0;
      lines[lineIndex][5] = wrapMode;
      lines[lineIndex][2] = (char)length;
      
      needsLayout = true;
      return length;
   }
   
   public void setWrapMode(char c)
   {
      wrapMode = c;
   }
   
   protected void computeLayout()
   {
      contentHeight = 0;
      
      for(int i = 0; i < lineCount; ++i)
         contentHeight += lines[i][0];
      
      // Without a scroll step, the last offset shows the final clipHeight pixels of content.
      maxScroll = contentHeight - clipHeight;
      
      if(scrollStep > 0)
         maxScroll = (((contentHeight + scrollStep - 1) / scrollStep) - 1) * scrollStep;
      
      if(maxScroll < 0)
         maxScroll = 0;
         
      // Re-clamps the current offset to the new maxScroll.
      setScrollOffset(scrollOffset);
      
      scrollable = contentHeight > 0 && maxScroll > 0;
      needsLayout = false;
   }
   
   protected void layoutLine(int lineIndex, Font font, int width, boolean fixedHeight)
   {
      lines[lineIndex][1] = (char) width;
      
      int lineLength   = lines[lineIndex][2];
      int segmentCount;
      
      // Mode 0 wraps by width, 1 keeps the line whole, and any other value is a separator char
      // passed to BitmapFont.wrapIndices; setSeparatedText with separator 0 or 1 therefore picks
      // one of the first two modes.
      if(lines[lineIndex][5] == 0)
      {
         segmentCount = wrapLine(width, lineIndex, 6, lineLength, segments, segmentsUsed);
      }
      else if(lines[lineIndex][5] == 1)
      {
         // Single unwrapped segment
         segments[segmentsUsed]      = 6;
         segments[segmentsUsed + 1]  = (char)lineLength;
         segmentCount = 1;
      }
      else
      {
         segmentCount = BitmapFont.wrapIndices(font, width, lines[lineIndex][5], lines[lineIndex], 6, lineLength, segments, segmentsUsed);
      }
      
      // Records where this line's pairs begin before the used count grows.
      lines[lineIndex][3] = (char)segmentsUsed;
      
      // Each segment uses two entries of segments (start, length), so the used count grows by
      // twice the segment count.
      segmentsUsed += segmentCount << 1;
      lines[lineIndex][4] = (char)segmentsUsed;
      
      // Without fixedHeight the height is segments times lineHeight, e.g. 3 segments at 16 px give
      // 48; with fixedHeight a fixed 30 is stored.
      if(!fixedHeight)
         lines[lineIndex][0] = (char)((((lines[lineIndex][4] - lines[lineIndex][3]) >> 1) * lineHeight));
      else
         lines[lineIndex][0] = (char)30;
   }

   /**
    * Splits one line's text into (start, length) pairs written into indexArray from
    * indexArrayOffset, and returns how many pairs it wrote. A segment ends at '\r' or '\n', or
    * before the char whose width would take it past maxLineLength. Lower-case 'r' plus the next
    * char, and a lone 'g', are color markers that take no width and set colorOpen and colorCode.
    * E.g. width 30, 10-pixel chars and text "abcde" at offset 6 give (6, 3) and (9, 2).
    */
   public int wrapLine(int maxLineLength, int lineIndex, int textOffset, int length, char[] indexArray, int indexArrayOffset)
   {
      int currentWidth = 0;
      int indexArrayStart = indexArrayOffset;
      int end = textOffset + length;

      // Start of the first segment
      indexArray[indexArrayOffset++] = (char)textOffset;
      
      for(int i = textOffset; i < end; )
      {
         char c = lines[lineIndex][i];
         
         // New line (-> cut)
         if(c == '\r' || c == '\n')
         {
            // The break char is left out; the length counts up to it.
            indexArray[indexArrayOffset] = (char)(i++ - indexArray[indexArrayOffset - 1]);
            indexArrayOffset++;
            
            // Start a new segment unless this was the end
            if(i < end)
            {
               // After \r, a following \n is skipped
               c = lines[lineIndex][i];
               // c is '\n' here, so it is skipped only when the previous char was '\r': "\r\n" is
               // one break, while "\n\n" leaves an empty segment between the two.
               if(c == '\n' && c != lines[lineIndex][i - 1])
                  ++i;
               
               indexArray[indexArrayOffset++] = (char) i;
               currentWidth = 0;
            }
         }
         else if(c != 'r' && c != 'g')
         {
            int w = this.font.charWidth(c);
            currentWidth += w;
            
            if(currentWidth > maxLineLength)
            {
               // Only when the grown text still fits under 256 chars; otherwise the cut is made as
               // below without adding markers.
               if(colorOpen && (length + 3 < 256))
               {
                  // Close the color at the cut and reopen it on the next segment
                  final char[] tmpCharArray = new char[end + 3];
                  System.arraycopy(lines[lineIndex], 0, tmpCharArray, 0, end);
                  tmpCharArray[i++] = 'g';
                  tmpCharArray[i++] = 'r';
                  tmpCharArray[i++] = colorCode;
                  // Copies the rest of the text, starting at the char that overflowed, after the
                  // three inserted chars; the line array is then replaced by this longer copy.
                  System.arraycopy(lines[lineIndex], i - 3, tmpCharArray, i, end - i + 3);
                  
                  end = end + 3;
                  length = length + 3;
                  lines[lineIndex] = tmpCharArray;
                  
                  // The segment ends after the inserted 'g' and the next one starts at 'r', so i,
                  // now on the overflowing char, is measured by the next segment.
                  indexArray[indexArrayOffset] = (char)(i - 2 - indexArray[indexArrayOffset - 1]);
                  indexArrayOffset++;
                  indexArray[indexArrayOffset++] = (char)(i - 2);
                  
                  currentWidth = w;
               }
               else
               {
                  indexArray[indexArrayOffset] = (char)(i - indexArray[indexArrayOffset - 1]);
                  indexArrayOffset++;
                  indexArray[indexArrayOffset++] = (char)i;
                  
                  currentWidth = w;
               }
            }
            
            ++i;
         }
         else
         {
            if(c == 'r')   // Text color, followed by its code
            {
               colorCode = lines[lineIndex][i + 1];
               // The marker and its code char take no width.
               i = i + 2;
               
               colorOpen = true;
            }
            else           // Text color end
            {
               ++i;
               
               colorOpen = false;
            }
         }
      }

      // Close the last segment if only its start was written
      if(((indexArrayOffset - indexArrayStart) & 1) != 0)
      {
         indexArray[indexArrayOffset] = (char)(end - indexArray[indexArrayOffset - 1]);
         indexArrayOffset++;
      }

      // Two entries per segment.
      return (indexArrayOffset - indexArrayStart) >> 1;
   }
   
   public void paint(Graphics g, boolean colorize)
   {
      if(needsLayout)
         computeLayout();
      
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      
      // When scrollable, text starts at clipX and the padding stays on the right, where
      // paintScrollbar draws; otherwise half the padding goes on each side.
      int textX = (scrollable) ? clipX : clipX + (padding >> 1);
      int width = clipWidth - padding;
      
      // HCENTER (1) puts the anchor at the middle of the text width and RIGHT (8) at its right
      // edge; LEFT leaves it at textX.
      if((alignFlags & 1) != 0)
         textX += width >> 1;
      else if((alignFlags & 8) != 0)
         textX += width;
      
      int bottom = clipY + clipHeight;
      int textY = clipY - scrollOffset;
      
      // Content shorter than the clip is centered vertically.
      if(centerVertically && clipHeight > contentHeight)
         textY += (clipHeight - contentHeight) >> 1;
      
      int rowHeight;
      // Stops at the first line starting at or below the clip bottom.
      for(int i = 0; i < lineCount && textY < bottom; ++i, textY += rowHeight)
      {
         rowHeight = lines[i][0];
         
         // Lines ending above the clip are skipped but still advance textY.
         if(textY + rowHeight > clipY)
            paintLine(i, g, textX, textY, alignFlags, selectedIndex == i, colorize);
      }
         
      if(scrollable && padding > 0)
         paintScrollbar(g);
   }
   
   protected void paintScrollbar(Graphics g)
   {
      if(contentHeight == 0)
         return;
      
      int scrollBarX = clipX + clipWidth - 4;
      // Thumb height and top scale by clipHeight / contentHeight: clip 100, content 400 and offset
      // 300 give a 25-pixel thumb at 75, touching the bottom.
      int scrollBarHeight = (clipHeight * clipHeight) / contentHeight;
      int scrollBarY = (scrollOffset * clipHeight) / contentHeight;
      
      g.setColor(15658734);
      g.drawLine(scrollBarX, clipY, scrollBarX, clipY + clipHeight);
      g.setColor(16777215);
      g.fillRect(scrollBarX - 2, clipY + scrollBarY, 4, scrollBarHeight);
   }
   
   protected void paintLine(int lineIndex, Graphics g, int x, int y, int alignFlags, boolean isSelected, boolean colorize)
   {
      char[] line = lines[lineIndex];
      
      int  i = line[3];
      int j = line[4];

      // One row per segment pair, lineHeight apart whatever height the line stores; rows above the
      // clip are skipped and the loop ends past the clip bottom.
      for(; i < j && y < clipY + clipHeight; i += 2, y += lineHeight)
      {
         if(y >= clipY)
         {
            if(colorize)
            {
               // Draw char by char: 'r' + digit selects a palette color, 'g' restores the default color
               int textX = 0;
               
               // textX is the x offset within the row, summed from each drawn char's width.
               for(int k = segments[i]; k < segments[i] + segments[i + 1]; k++)
               {
                  if (line[k] == 'r')
                  {
                     StringBuffer sb = new StringBuffer();
                     sb.append(line[k+1]);
                     // Only the single char after 'r' is parsed, so palette indexes run 0 to 9; a
                     // non-digit makes parseInt throw NumberFormatException.
                     int colorIndex = Integer.parseInt(sb.toString());
                     g.setColor(BattleScreen.colorTable[colorIndex]);
                     k++;
                  }
                  else if(line[k] == 'g')
                  {
                     g.setColor(726029);
                  }
                  else
                  {
                     // Kept so the plain path draws with the last color set here.
                     savedColor = g.getColor();
                     BattleScreen.drawOutlinedText(g, String.valueOf(line[k]), textX + x, y, 13226929, savedColor, alignFlags);
                     textX = textX + GameCanvas.font.charWidth(line[k]);
                  }
               }
            }
            else
            {
               // The plain path draws the whole segment at once, 10 pixels lower than the
               // colorized path, with any 'r' and 'g' markers drawn as text.
               BattleScreen.drawOutlinedText(g, String.valueOf(line).substring(segments[i], segments[i] + segments[i + 1]), x, y + 10, 13226929, savedColor, alignFlags);
            }
         }
      }
   }
   
   /** Moves the selection by n rows, clamped to the first and last line. */
   public void jumpBy(int n)
   {
      n += selectedIndex;
      // Kept off -2, which selectLine reads as "last line".
      selectLine((n < 0) ? 0 : n, false);
   }
   
   /** Replaces the text with one that breaks lines at separator. */
   public void setSeparatedText(String text, char separator)
   {
      // reset clears earlier lines and formatting, and the separator mode is set before appendText
      // so allocateLine stores it in the new line's header.
      reset();
      setWrapMode(separator);
      appendText(text, false);
   }
}
