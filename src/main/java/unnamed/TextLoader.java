package unnamed;

import program.CMidlet;

/**
 * Opens a web address through the MIDlet, off the game loop. The game ends when the phone must
 * close it first to open the address.
 */
class TextLoader extends Thread
{
	String url;

	TextLoader(BattleScreen screen, String url, boolean keepHistory)
	{
		this.url = url;
	}

	public void run()
	{
		// Any failure, such as an address the phone cannot open, is ignored.
		try
		{
			if(CMidlet.instance.platformRequest(url))
				GameCanvas.stop();
		}
		catch(Exception e)
		{
		}
	}
}
