import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	
	/** Game screen displayed by this midlet. */
    static GameScreen game;
    /** Singleton-like instance of the MIDlet. */
    static GameMidlet instance;
    /** Indicates whether this is the first start of the app. */
    boolean firstStart = true;
    
	public GameMidlet() {
        instance = this;
        game = new GameScreen();
    }

    /**
     * Ignores the conditional flag and always ends the app.
     */
    public final void destroyApp(boolean conditional) {
        notifyDestroyed();
    }

    /**
     * Reports itself paused right away, so the platform does not wait for the app to pause itself.
     */
    public final void pauseApp() {
        notifyPaused();
    }

    /**
     * destroyApp notifies the platform that the app is destroyed; instance is then null, so a
     * later quit throws.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance = null;
    }

    public final void startApp() {
        // startApp runs again on every resume; the flag keeps the game from being started more
        // than once.
        if (firstStart) {
            game.start();
            firstStart = false;
        }
    }
}
