package game4;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	
	public static AppMain engine;
	public static GameCanvas instance;
	
	public static Thread gameThread;
	
	public static Graphics graphics;
	
	public static boolean running = true;
	
	private static int paintCount;
	
	private static long frameStamp;
	
	// index of the top of the state stack
	public static int frameCounter2;

	// state stack; the high bit marks a state that has received its first update
	private static int [] pixelBuffer;
	
	private static int [] indexBuffer;
	
	private static int pressCount;
	
	private static int cameraY;
	
	private static int heldKeys;
	
	private static int menuY;
	
	private static int curMarkB;
	
	private static int curMarkA;
	
	private static int curMarkC;
	
	public static boolean dirty2;
	
	public static int score;
	
	public static int lastKey;
	
	private static boolean introDone;
	
	private static int depth;
	
	private static boolean firstRun = true;
	
	private int frameCounter = 0;

	private static String logBuffer = "";
	
	private static boolean ready = false;
	
	private static boolean loaded = false;
	
	private static int [] scratchValues;
	
	private static int menuCount;
	
	private static int [] pairBuffer = new int[2];
	
	private static boolean flagV;
	
	private static boolean fontReady = true;
	
	private static long musicPosition;
	
	private static int packedCount;
	
	private static int [] cornersX = new int[4];
	
	private static int [] cornersY = new int[4];
	
	private static boolean bonusShown;
	
	private static int bonusCount;
	
	private static boolean alertShown;
	
	private static int countdown;
	
	private static boolean running2;
	
	private static boolean fastMode;
	
	private static int lastY;
	
	private static Sprite activeEntity = null;
	
	private static int menuSelection2;
	
	private static int animFrame;
	
	private static boolean dirty;
	
	private static int animFrame2;
	
	private static short [] spriteIds = new short[11];
	
	private static int [] enemyY = new int[11];
	
	private static int [] health = new int[11];
	
	private static byte [] spriteFlags = new byte[11];
	
	private static byte [] smallBytes = new byte[5];
	
	private static byte [] midBytes = new byte[8];
	
	private static byte [] tinyBytes = new byte[3];
	
	private static Sprite auxSprite;
	
	private static int animFrame3;
	
	private static Sprite overlaySprite;
	
	private static Actor currentActor;
	
	public static int lives;
	
	private static long endTime = -1L;
	
	private static long elapsedTime = 0L;
	
	private static long lastTapTime = -1L;
	
	private static int fadeLevel = 17;
	
	private static int shakeLevel = 0;
	
	private static int tickValue;

	public GameCanvas() {
		setFullScreenMode(true);
		instance=this;
		pixelBuffer=new int[16];
		indexBuffer=new int[16];
		frameCounter2=-1;
		cameraY=0;
		loadIndex();
		pushState(0);
	}
	
	public final synchronized void showNotify(){
		logBuffer+="s";
		AppMain.eventLog+="s";
		if(ready){
			try {
				SoundPlayer.stopSound(SoundPlayer.currentSound);				
			} catch (Exception e) { }			
			ready=true;
		}
		else{
			ready=false;
		}
		handleEvent(frameCounter2, 7);
	}
	
	public final void hideNotify(){
		// Only the first hide after each paint is handled; paint sets firstRun again. This keeps
		// repeated hide calls from stopping sound and decrementing pendingStops twice.
		if(firstRun==false){
			return;
		}
		else{
			firstRun=false;
		}
		AppMain.eventLog+="h";
		System.currentTimeMillis();
		SoundPlayer.lastTime=System.currentTimeMillis();
		if(SoundPlayer.isPlaying()){
			// Sound is resumed on show only for the ids listed here (95, 96, 97, 99 and 107 to
			// 116). Any other sound stays stopped.
			ready=(((SoundPlayer.currentSound==95)
					|(SoundPlayer.currentSound==99)
					|(SoundPlayer.currentSound>=107?true:false)&(SoundPlayer.currentSound<=116?true:false)
					|(SoundPlayer.currentSound==96)
					|(SoundPlayer.currentSound==97))?true:false);
		}
		else{
			ready=false;
		}
		SoundPlayer.stopAll();
		// Clamped so pendingStops never drops below zero.
		SoundPlayer.pendingStops--;
		if(SoundPlayer.pendingStops<0){
			SoundPlayer.pendingStops=0;
		}
		logBuffer+="h";
		handleEvent(frameCounter2,6);
	}

	public final void run(){
		frameStamp=System.currentTimeMillis();
		while(gameThread!=null){
			Thread.yield();
			if(running){
				startTimer();
			}
			else{
				
				// Frames are paced at least 76 ms apart, with 1 ms sleeps in between.
				if(System.currentTimeMillis()-frameStamp<75+1){
					try{
						Thread.sleep(1);
					}
					catch(Exception e){

					}
					continue;
				}
				// Garbage collection is forced once every 21 frames.
				if(frameCounter==20){
					System.gc();
					frameCounter=0;
				}
				else{
					frameCounter++;
				}
				((Canvas)this).repaint();
				((Canvas)this).serviceRepaints();
			}
		}
		engine.exitApp();
	}

	public final void paint(Graphics g){
		frameStamp=System.currentTimeMillis();
		// Key marks gathered since the last frame are latched for this frame, and the pending
		// marks are cleared.
		heldKeys=curMarkA;
		menuY=curMarkB;
		curMarkA=0;
		curMarkC=0;
		// Graphics is null during update so update code cannot draw. It is only set for the draw
		// event.
		graphics=null;
		handleEvent(frameCounter2, 2);
		graphics=g;
		handleEvent(frameCounter2, 3);
		firstRun=true;
		paintCount ++ ;
	}
	
	/**
	 * Pushes a state on the stack. The state below first loses its first-update bit and gets a
	 * suspend (4) if it was ever updated. The new state then gets enter (0). Stack holds 16
	 * entries and has no bound check.
	 */
	private static void pushState(int state){
		if(frameCounter2>=0){
			 if((pixelBuffer[frameCounter2]&0x80000000)!=0){
				 pixelBuffer[frameCounter2]&=0x7FFFFFFF;
				 handleEvent(frameCounter2, 4);
			 }
		}
		
		pixelBuffer[++frameCounter2]=state;
		// Camera is saved one slot above the new top, so popState can restore it with the index it
		// has after decrementing.
		indexBuffer[frameCounter2+1]=cameraY;
		
		handleEvent(frameCounter2, 0);
	}

	/**
	 * Pops the top state: suspend (4) only if it was updated, then leave (1). The slot is set to
	 * -1 before the camera saved for it is restored.
	 */
	private static void popState(){
		if((pixelBuffer[frameCounter2]&0x80000000)!=0){
			pixelBuffer[frameCounter2]&=0x7FFFFFFF;
			handleEvent(frameCounter2, 4);
		}
		handleEvent(frameCounter2, 1);
		pixelBuffer[frameCounter2--]= -1;
		cameraY = indexBuffer[frameCounter2+1];
	}
	
	/**
	 * Always replaces the top state if there is one. With clearStack, every lower state is popped
	 * too before the new state is pushed.
	 */
	private static void transition(int state, boolean clearStack){
		if(frameCounter2>=0){
			popState();
		}
		if(clearStack){
			while(frameCounter2>=0){
				popState();
			}
		}
		pushState(state);
	}
	
	private static void handleKey(int key) {
		transition(key,false);
		if(key==10){
			if(loaded==false){
				loaded=true;
				return;
			}
			playSoundOnce(95, false);
		}
	}

	// msgType: 0 enter, 1 leave, 2 update, 3 draw, 4 suspend, 5 first update, 6 hide, 7 show
	public static final void handleEvent(int state, int msgType){
		if(msgType==0){
			dirty2=true;
		}
		else if(msgType==1){
			dirty2=true;
		}
		else if(msgType==3 && (pixelBuffer[frameCounter2]&0x80000000)==0){
			return;
		}
		else if(msgType==5){
			if((pixelBuffer[frameCounter2]&0x7FFFFFFF)==9){
				
			}
			else{
				clearKeys();
			}
		}
		else if(msgType==2){
			// The first update of a state sets the high bit, resets pressCount and sends first
			// update (5) before the regular update runs.
			if((pixelBuffer[frameCounter2]&0x80000000)==0){
				pixelBuffer[frameCounter2]|=0x80000000;
				pressCount=0;
				handleEvent(state, 5);
			}
			
			if(removeKey(9)){
				resetState();
			}
			
			if(removeKey(10)){
				int loc7;
				int loc9;
				// Rows 0 to 9 get 11 entries and row 10 gets 15, so 125 calls in all.
				for(loc7=11, loc9=0; loc9<11; loc9++){
					if(loc9==10){
						loc7=15;
					}
					
					int loc8;	
					for(loc8=0; loc8<loc7; loc8++){
						raiseLevelRank(loc9,loc8,2);
					}
				}
			}
			if(removeKey(60)){
				int loc7;
				int loc9;
				for(loc7=11, loc9=0; loc9<11; loc9++){
					if(loc9==10){
						loc7=15;
					}
					
					int loc8;	
					for(loc8=0; loc8<loc7; loc8++){
						raiseLevelRank(loc9,loc8,2);
					}
				}
					musicPosition=-1;
					packedCount=-1;
			}
			if(removeKey(3)){
				if(SoundPlayer.enabled==false){
					SoundPlayer.start();
					SoundPlayer.enabled=true;
					playSound(103);
				}
			}
			else if(removeKey(4)){
				SoundPlayer.stopAll();
				flagV=false;
				if(SoundPlayer.enabled){
					SoundPlayer.stopAll();
					SoundPlayer.enabled=false;
				}
			}
			if(removeKey(5)){
				fontReady=true;
				vibrate2();
				vibrate2();
			}
			else if(removeKey(6)){
				fontReady=false;
			}
		}	
		
		handleEvent2(state, msgType);
		if(msgType==2){
			pressCount++;
		}
		if(msgType==6){
			SoundPlayer.stopAll();
			flagV=false;
		}
		else if(msgType==7){
			clearKeys();
			dirty2=true;
			// After show, one extra draw keeps dirty2 set.
			depth=1;
			AppMain.eventLog+="R";
			if(ready){
				SoundPlayer.startSound(SoundPlayer.currentSound,0);
				AppMain.eventLog+="M";
			}
		}
		if(msgType==3){
			clipFullScreen();
			// Each draw uses up one unit of depth. When depth is 0, draw clears dirty2 instead.
			if(depth==0){
				dirty2=false;
				return;
			}
			else{
				depth--;
			}
		}
	}

}
