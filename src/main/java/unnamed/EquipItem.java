package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List of the shop, item and skill pages. Each line holds an item's name as its text; cell 0 is
 * the item's record offset (id * 13) into itemTable and cell 1 its count (-1 buy list, -2
 * skills: no count shown). In textMode the lines are plain TextPager text.
 */
class EquipItem extends TextPager
{
	boolean textMode;
	/** false keeps each name on one line; true wraps it to the list width. */
	boolean autoWrap;
	BitmapFont countFont;

	/** The sheet is BattleScreen.spriteSheet, which drawCursorBlink draws the selection with. */
	EquipItem(int maxItems, Sprite sheet, BitmapFont countFont, Font font)
	{
		super(maxItems, 2, font);
		this.countFont = countFont;
	}

	/** With fixedHeight set the row is 30 px high, else one lineHeight per wrapped piece. */
	void addItem(int recOffset, int count, boolean fixedHeight)
	{
		// autoWrap true gives mode 0 and false gives mode 1. The mode is set on each call because
		// autoWrap may change between items.
		setWrapMode((char)(autoWrap ? 0 : 1));
		int line = appendText(BattleScreen.texts[GameTables.itemTable[recOffset + 4]], fixedHeight);
		setCell(line, 0, recOffset);
		setCell(line, 1, count);
	}

	/** Computes the scroll range, which moveSelection needs to bring the cursor into view. */
	void finishList()
	{
		computeLayout();
	}

	protected void paintLine(int lineIndex, Graphics g, int x, int y, int alignFlags, boolean isSelected, boolean colorize)
	{
		if(textMode)
		{
			super.paintLine(lineIndex, g, x, y, alignFlags, isSelected, colorize);
			return;
		}
		int rec = getCell(lineIndex, 0);
		// The row height is 30 px for a fixed row, or lineHeight times the wrapped pieces.
		int h = lines[lineIndex][0];
		// The cursor is drawn before the icon and the text so that they paint over it.
		if(isSelected)
			BattleScreen.drawCursorBlink(g, x, y, clipWidth - padding, h);
		// Icon: field 8 is the sequence in the item icon sheet (type 172), 16 px wide.
		BattleScreen.itemIcons.drawSequence(g, GameTables.itemTable[rec + 8], x + 4, y + ((h - 16) >> 1), false);
		// The text starts 24 px in, past the 16 px icon at x + 4. colorize false keeps the name
		// plain.
		super.paintLine(lineIndex, g, x + 24, y, alignFlags, isSelected, false);
		// Negative counts (-1 buy list, -2 skills) draw no number, but a count of 0 is still
		// drawn.
		if(getCell(lineIndex, 1) >= 0)
			countFont.draw("" + getCell(lineIndex, 1), g, x + clipWidth - padding - 6, y + (h >> 1), 10);
	}
}
