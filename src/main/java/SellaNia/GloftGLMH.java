/*
 * Hosts either a loader screen or one of four game screens inside a MIDlet, along with a 240x320
 * off-screen image whose Graphics is offered to other code. The constructor builds the image and
 * the loader. Each open method tears down whatever is active through clearScreens and then starts
 * one game. The MIDlet lifecycle callbacks forward to whichever screen is active: the loader is
 * checked first, then the games in a fixed order. restartLoader brings the loader back with the
 * saved slot and row, and openUrl asks the platform to open a URL read from the application
 * properties.
 */
package SellaNia;

import app.engine.GameHost;

import game4.AppMain;

import game3.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftGLMH extends MIDlet{
	
	static {
		// Starts at -1 until a slot is chosen; restartLoader copies this into the new loader.
		selectedSlot = -1;
		selectedRow = 0;
	}
	
	/**
	 * Set by the constructor to the most recently constructed MIDlet.
	 */
	public static GloftGLMH instance;
    /**
     * Saved cursor row; restartLoader copies it into the static GameState.cursorRow.
     */
    public static int selectedRow;
    public static int selectedSlot;
    /**
     * Null between clearScreens and the next createBackBuffer, and stays null if image creation
     * failed.
     */
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    /**
     * While this is non-null, startApp and pauseApp do nothing and destroyApp quits.
     */
    private GameState loader;
    /**
     * Indexed by openUrl for indices 0 to 3 to build the property name; for example, index 2 reads
     * Full-Version-URL-MBRC.
     */
    String[] urlKeys = new String[]{"PANI", "BLB2", "MBRC", "BUBA"};
    /**
     * After any open method at most one game field is non-null, because clearScreens nulls all
     * four before one is assigned.
     */
    private Effect paniGame = null;
    private Effect blb2Game = null;
    private Effect mbrcGame = null;
    private Effect bubaGame = null;
    
	public static boolean soundOn;
    public static boolean soundToggled;
    public static String language;
    
    public GloftGLMH() {
        instance = this;
        this.createBackBuffer();
        this.loader = new GameState(this);
    }
    
    /**
     * clearScreens runs before the game is built, so the old loader and image can be collected
     * first; while a game runs, getBackBuffer and getBackGraphics return null.
     */
    public final void openPani() {
        this.clearScreens();
        this.paniGame = new ResourceLoader(this);
        this.paniGame.start();
    }
    
    public final void openBlb2() {
        this.clearScreens();
        this.blb2Game = new GameHost(this);
        this.blb2Game.start();
    }
    
    public final void openMbrc() {
        this.clearScreens();
        this.mbrcGame = new frames.FrameRenderer(this);
        this.mbrcGame.start();
    }
    
    public final void openBuba() {
        this.clearScreens();
        this.bubaGame = new AppMain(this);
        this.bubaGame.start();
    }
    
    /**
     * The first non-null field wins, in the order loader, PANI, BLB2, MBRC, BUBA, and any
     * Throwable is swallowed.
     */
    public void startApp() {
        try {
            if(this.loader != null) {
                return;
            }
            
            if(this.paniGame != null) {
                this.paniGame.start();
                return;
            }
            
            if(this.blb2Game != null) {
                this.blb2Game.start();
                return;
            }
            
            if(this.mbrcGame != null) {
                this.mbrcGame.start();
                return;
            }
            
            if(this.bubaGame != null) {
                this.bubaGame.start();
                return;
            }
        }
        catch(Throwable e) {
            return;
        }
    }
    
    /**
     * Same order and error handling as startApp, forwarding pause instead of start.
     */
    public void pauseApp() {
        try {
            if(this.loader != null) {
                return;
            }
            
            if(this.paniGame != null) {
                this.paniGame.pause();
                return;
            }
            
            if(this.blb2Game != null) {
                this.blb2Game.pause();
                return;
            }
            
            if(this.mbrcGame != null) {
                this.mbrcGame.pause();
                return;
            }
            
            if(this.bubaGame != null) {
                this.bubaGame.pause();
                return;
            }
        }
        catch(Throwable e) {
            return;
        }
    }
    
    /**
     * With the loader active this calls quit, which also calls notifyDestroyed; for a game it only
     * forwards destroy, and the unconditional flag is not read.
     */
    public void destroyApp(boolean unconditional) {
        try {
            if(this.loader != null) {
                this.quit();
                return;
            }
            
            if(this.paniGame != null) {
                this.paniGame.destroy();
                return;
            }
            
            if(this.blb2Game != null) {
                this.blb2Game.destroy();
                return;
            }
            
            if(this.mbrcGame != null) {
                this.mbrcGame.destroy();
                return;
            }
            
            if(this.bubaGame != null) {
                this.bubaGame.destroy();
                return;
            }
        }
        catch(Throwable e) {
            return;
        }
    }
    
    /**
     * Flags the old loader through its closed field before dropping it, drops the games
     * opened before so lifecycle calls reach only the next one, then releases the back buffer and
     * asks for collection so the next screen has memory.
     */
    private void clearScreens() {
        if(this.loader != null) {
            this.loader.closed = true;
            this.loader = null;
        }
        this.paniGame = this.blb2Game = this.mbrcGame = this.bubaGame = null;
        this.backBuffer = null;
        this.backGraphics = null;
        System.gc();
    }
    
    final void quit() {
        this.clearScreens();
        // The cleanup comes first, so the loader already has closed set when the MIDlet reports
        // itself destroyed.
        this.notifyDestroyed();
    }

	/**
	 * Recreates the back buffer that clearScreens released, then hands the saved slot and cursor
	 * row to a fresh loader set to state 4 with its timer reset.
	 */
	public final void restartLoader() {
        // Same order as the constructor: image first, then loader.
        this.createBackBuffer();
        this.loader = new GameState(this);
        this.loader.slot = selectedSlot;
        GameState.cursorRow = selectedRow;
        this.loader.setState(4);
        this.loader.timer = 0;
    }
    
    /**
     * An index above 3 reads URL-OPERATOR, and a negative index throws
     * ArrayIndexOutOfBoundsException before the try. Only the loader is cleared here; an active
     * game is left running.
     */
    final void openUrl(final int index) {
        if(this.loader != null) {
            this.clearScreens();
        }

        String url;
        if(index > 3) {
            url = this.getAppProperty("URL-OPERATOR");
        }
        else {
            url = this.getAppProperty("Full-Version-URL-" + this.urlKeys[index]);
        }

        try {
            // The exceptions that platformRequest can throw are ignored.
            this.platformRequest(url);
        }
        catch(Exception ex) {}
    }
    
    private void createBackBuffer() {
        try {
            // Collects first so the 240x320 image has room; an exception leaves the fields as they
            // were.
            System.gc();
            this.backBuffer = Image.createImage(240, 320);
            this.backGraphics = this.backBuffer.getGraphics();
        }
        catch(Exception e) {
        }
    }
    
    /**
     * Returns the one Graphics shared by every caller, so clip, colour and translation changes
     * carry over between them.
     */
    public final Graphics getBackGraphics() {
        return this.backGraphics;
    }
    
    public final Image getBackBuffer() {
        return this.backBuffer;
    }
}
