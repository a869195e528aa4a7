package unnamed;

import javax.microedition.lcdui.Font;

/** A TextPager holding one text, wrapped to the width of the box it is placed in. */
class WrappedText extends TextPager
{
	WrappedText(String text, int x, int y, int width, int height, Font font)
	{
		// One entry and no cells per line, unlike EquipItem's two.
		super(1, 0, font);
		setBounds(x, y, width, height, 0);
		appendText(text, false);
	}
}
