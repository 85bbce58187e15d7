import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A fixed-step loop runs on its own thread. Key callbacks arrive on the system event thread and
 * call handleInput directly.
 */
public class BaseCanvas extends GameCanvas implements Runnable
{
	private static boolean running;
	protected static int frameDelay;
	public static int pressedKey;
	private static int releasedKey;
	public static int heldKey;
	public final int screenWidth;
	public final int screenHeight;
	Font font;


	public BaseCanvas()
	{
		// false keeps keyPressed and keyReleased being delivered for game keys.
		super(false);

		this.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

		this.setFullScreenMode(true);

		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();

		running = true;                // enable flag (after flag has been set we can start the thread without the flag being ignored)

		new Thread(this).start();      // start the app loop
	}


	public void run()
	{
		frameDelay = 100;

		while(running)
		{
			long tick = System.currentTimeMillis();    // begin of the interval

			update();
			repaint();
			// Blocks until paint has finished. A frame that takes longer than frameDelay starts
			// the next one immediately.
			this.serviceRepaints();
			// wait the until the next frame
			while( System.currentTimeMillis() - tick < frameDelay )   {};
		}

		// Reached only after stopLoop() clears running.
		WRAPPER.launch( GameMIDlet.instance );
	}


	protected static void stopLoop()
	{
		running = false;
	}


	public void update() {}


	protected void render(Graphics g) {}


	protected void handleInput() {}


	public void paint(Graphics g)
	{
		render(g);
	}


	/**
	 * Code 0 is ignored. heldKey is set together with pressedKey so that update can repeat a held
	 * key each frame.
	 */
	public void keyPressed(int code) {
		if( code != 0 )
		{
			heldKey = pressedKey = mapKey( code );   // handle game code too
			handleInput();
		}
	}


	public void keyReleased(int code)
	{
		if( code != 0 )
		{
			releasedKey = mapKey( code );

			// A release clears heldKey only for the key that was pressed last. Releasing an
			// earlier key leaves it set.
			if( heldKey == releasedKey )
				heldKey = 0;
		}
	}


	/**
	 * Keypad digits and soft keys are checked first, then game actions. 0 means the key is not
	 * mapped. The soft-key codes -6 and -7 are handset conventions, not MIDP constants.
	 */
	private int mapKey(int code)
	{
		int key = 0;

		switch(code)
		{
			case -7:
				key = 7;
				break;   // right soft key
			case -6:
				key = 6;
				break;   // left soft key
			case KEY_NUM2:
				key = 1;
				break;   // 2 - up
			case KEY_NUM4:
				key = 3;
				break;   // 4 - left
			case KEY_NUM5:
				key = 5;
				break;   // 5 - center
			case KEY_NUM6:
				key = 4;
				break;   //  6 - right
			case KEY_NUM8:
				key = 2;
				break;   //  8 - down
			default:
			{
				switch(this.getGameAction(code))
				{
					case UP:
						key = 1;      // up
						break;
					case LEFT:
						key = 3;   // left
						break;
					case RIGHT:
						key = 4;  // right
						break;
					case DOWN:
						key = 2;    // down
						break;
					case FIRE:
						key = 5;   // fire
						break;
					default:
						key = 0;
				}
				break;
			}
		}
	
		return key;
	}
	
	
	/**
	 * Creating the screen on first use also runs the BaseCanvas constructor, which starts the loop
	 * thread.
	 */
	public static MainScreen getScreen()
	{
		if( GameMIDlet.currentScreen == null )                                                    // create the screen on first use
			GameMIDlet.currentScreen = new MainScreen();

		return GameMIDlet.currentScreen;
	}


	/**
	 * Pauses game when window is hidden
	 */
	public void hideNotify() { getScreen().pause(); }
	public void showNotify()
	{
	}
}
