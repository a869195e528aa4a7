/*
 * Picks the title menu's exit entry at scroll 6, which opens the prompt (scene 12), and answers
 * yes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends Harness {
	@Test
	public void yesOnTheExitPromptEndsTheGameLoop() throws Exception {
		toTitle();
		BattleScreen.listScroll = 6;
		press(32772);
		assertEquals(12, BattleScreen.currentScene);
		press(16389);
		assertFalse(GameCanvas.running);
	}
}
