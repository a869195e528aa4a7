package unnamed;

import javax.microedition.lcdui.Font;

public class TextPanel extends WrappedText{
	private int startX, startY, boxWidth, fullHeight;
	
	public TextPanel(String text, int x, int y, int width, int height, Font font){
		// The box height is reduced by 20; fullHeight keeps the original.
		super(text, x, y, width, height-20, font);
		startX = x;
		startY = y;
		boxWidth = width;
		fullHeight = height;
	}
	}
