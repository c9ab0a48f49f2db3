package SellaNia;

import app.engine.GameHost;

import game4.AppMain;

import game3.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns one shared 240x320 back buffer and switches between a loader state and four
 * screen slots; only the first non-null slot receives lifecycle calls.
 */
public class GloftGLMH extends MIDlet{
	
	static {
		// Starts at -1 until a level is chosen; restartLoader copies this into the new loader.
		level = -1;
		screenMode = 0;
	}
	
	public static GloftGLMH instance;
    public static int screenMode;
    public static int level;
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    private GameState loader;
    String[] urlKeys = new String[]{"PANI", "BLB2", "MBRC", "BUBA"};
    private Effect currentScreen = null;
    private Effect altScreen = null;
    private Effect fallbackScreen = null;
    private Effect lastScreen = null;
    
	public static boolean skipIntro;
    public static boolean debugMode;
    public static String urlBase;
    
    /**
     * Builds the back buffer before the loader so the loader can reach it through this instance.
     */
    public GloftGLMH() {
        instance = this;
        this.createBackBuffer();
        this.loader = new GameState(this);
    }
    
    /**
     * Each open method clears the loader and back buffer first, so the new screen starts without
     * the shared image.
     */
    public final void openMainMenu() {
        this.clearScreens();
        this.currentScreen = new ResourceLoader(this);
        this.currentScreen.start();
    }
    
    public final void openOptions() {
        this.clearScreens();
        this.altScreen = new GameHost(this);
        this.altScreen.start();
    }
    
    public final void openHelp() {
        this.clearScreens();
        this.fallbackScreen = new frames.FrameRenderer(this);
        this.fallbackScreen.start();
    }
    
    public final void openAbout() {
        this.clearScreens();
        this.lastScreen = new AppMain(this);
        this.lastScreen.start();
    }
    
    /**
     * While the loader exists, lifecycle calls do nothing; otherwise slots are checked in fixed
     * order and only one is started. Any Throwable is swallowed.
     */
    public void startApp() {
        try {
            if(this.loader != null) {
                return;
            }
            
            if(this.currentScreen != null) {
                this.currentScreen.start();
                return;
            }
            
            if(this.altScreen != null) {
                this.altScreen.start();
                return;
            }
            
            if(this.fallbackScreen != null) {
                this.fallbackScreen.start();
                return;
            }
            
            if(this.lastScreen != null) {
                this.lastScreen.start();
                return;
            }
        }
        catch(Throwable e) {
            return;
        }
    }
    
    public void pauseApp() {
        try {
            if(this.loader != null) {
                return;
            }
            
            if(this.currentScreen != null) {
                this.currentScreen.pause();
                return;
            }
            
            if(this.altScreen != null) {
                this.altScreen.pause();
                return;
            }
            
            if(this.fallbackScreen != null) {
                this.fallbackScreen.pause();
                return;
            }
            
            if(this.lastScreen != null) {
                this.lastScreen.pause();
                return;
            }
        }
        catch(Throwable e) {
            return;
        }
    }
    
    /**
     * With the loader still present the whole app quits; otherwise only the first non-null screen
     * is destroyed.
     */
    public void destroyApp(boolean unconditional) {
        try {
            if(this.loader != null) {
                this.quit();
                return;
            }
            
            if(this.currentScreen != null) {
                this.currentScreen.destroy();
                return;
            }
            
            if(this.altScreen != null) {
                this.altScreen.destroy();
                return;
            }
            
            if(this.fallbackScreen != null) {
                this.fallbackScreen.destroy();
                return;
            }
            
            if(this.lastScreen != null) {
                this.lastScreen.destroy();
                return;
            }
        }
        catch(Throwable e) {
            return;
        }
    }
    
    /**
     * Flags the old loader through its currentScreen field before dropping it, drops the games
     * opened before so lifecycle calls reach only the next one, then releases the back buffer and
     * asks for collection so the next screen has memory.
     */
    private void clearScreens() {
        if(this.loader != null) {
            this.loader.currentScreen = true;
            this.loader = null;
        }
        this.currentScreen = this.altScreen = this.fallbackScreen = this.lastScreen = null;
        this.backBuffer = null;
        this.backGraphics = null;
        System.gc();
    }
    
    final void quit() {
        this.clearScreens();
        this.notifyDestroyed();
    }

	/**
	 * Recreates the back buffer that clearScreens released, then hands the saved level and screen
	 * mode to a fresh loader set to state 4 with its timer reset.
	 */
	public final void restartLoader() {
        this.createBackBuffer();
        this.loader = new GameState(this);
        this.loader.altScreen = level;
        GameState.backBuffer = screenMode;
        this.loader.setState(4);
        this.loader.timer = 0;
    }
    
    /**
     * Indexes 0 to 3 pick a key from urlKeys; anything above 3 uses the operator URL. A negative
     * index throws here because it is outside the try.
     */
    final void openUrl(final int n) {
        if(this.loader != null) {
            this.clearScreens();
        }

        final Object o = null;
        String preferredURLbase;
        if(n > 3) {
            preferredURLbase = this.getAppProperty("URL-OPERATOR");
        }
        else {
            preferredURLbase = this.getAppProperty("Full-Version-URL-" + this.urlKeys[n]);
        }

        // Errors from the platform request are ignored, so a failed launch leaves the app as it
        // was.
        try {
            this.platformRequest(preferredURLbase);
        }
        catch(Exception ex) {}
    }
    
    /**
     * Collects first to free room for the 240x320 image; on failure both fields stay as they were,
     * possibly null.
     */
    private void createBackBuffer() {
        try {
            System.gc();
            this.backBuffer = Image.createImage(240, 320);
            this.backGraphics = this.backBuffer.getGraphics();
        }
        catch(Exception e) {
        }
    }
    
    public final Graphics getBackGraphics() {
        return this.backGraphics;
    }
    
    public final Image getBackBuffer() {
        return this.backBuffer;
    }
}
