package unnamed;

import program.CMidlet;

/** Opens a web address through the MIDlet off the game loop; quit then ends the game. */
class TextLoader extends Thread
{
	String url;
	boolean quit;

	TextLoader(BattleScreen screen, String url, boolean quit)
	{
		this.url = url;
		this.quit = quit;
	}

	public void run()
	{
		try
		{
			CMidlet.instance.platformRequest(url);
		}
		catch(Exception e)
		{
		}
		if(quit)
			GameCanvas.stop();
	}
}
