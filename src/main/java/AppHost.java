/*
 * Static bridge from the MIDlet to the game screen. The constructor stores the MIDlet in static
 * fields and creates the one GameDisplay, so it must run before any static method. start then
 * shows that display and sets started, and resume and pause forward show and hide only once that
 * flag is set.
 */
import javax.microedition.lcdui.Display;

public final class AppHost{
    private static GameMidlet midlet;
    private static GameDisplay mainScreen;
    private static boolean started;
    private static GameDisplay screen;

    public AppHost(GameMidlet m){
        midlet = m;
        mainScreen = new GameDisplay();
    }

    public static void start(){
    	try{
    		screen = mainScreen;	
    		// Passes the current static flag back in, so the full-screen setting stays as it was.
    		screen.setFullScreen(GameDisplay.fullScreen);
	        screen.show();
	        // Set only after show returns without throwing, so a failed start leaves resume and
	        // pause doing nothing.
	        started = true;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }

    public static void resume(){
    	try{
	    	if (started && screen != null){
	            screen.show();
	        }
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }

    public static void pause(){
        if (started && screen != null){
            screen.hide();
        }  
    }

    public static void exit(){
        midlet.destroyGame();
    }

    public static boolean openUrl(String url){
    	try{
    		midlet.platformRequest(url);
            // The MIDlet is told it is destroyed whether or not the request works; the return
            // value only reports whether platformRequest threw.
            midlet.notifyDestroyed();
            return true;
    	}catch(Exception ex){
    		ex.printStackTrace();
    		midlet.notifyDestroyed();
    		return false;
    	}
    }

    public static Display getDisplay(){
        return Display.getDisplay( midlet );
    }

    public static String getAppProperty(String key){
    	try {
    		return midlet.getAppProperty( key );
    	}catch(Exception ex){
    		ex.printStackTrace();
        	return null;
    	}
    }
}
