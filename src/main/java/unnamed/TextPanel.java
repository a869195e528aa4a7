package unnamed;

import javax.microedition.lcdui.Font;

public class TextPanel extends WrappedText{
	private int startX, startY, lineGap, fullWidth;
	
	public TextPanel(String font, int x, int y, int gap, int width, Font font2){
		// Wrapping width is reduced by 20 while fullWidth keeps the original.
		super(font, x, y, gap, width-20, font2);
		startX = x;
		startY = y;
		lineGap = gap;
		fullWidth = width;
	}
	}
