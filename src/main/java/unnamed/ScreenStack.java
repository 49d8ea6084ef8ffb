package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenStack {
    public Vector screenStack = new Vector();
    public static ScreenStack instance;
    public Display display;

    public final void clear() {
        screenStack.removeAllElements();
    }

    public static synchronized ScreenStack getInstance() {
        if (instance == null) {
            instance = new ScreenStack();
        }
        return instance;
    }

    public final Displayable popScreen() {
    		// An empty stack returns null. A stack of one throws on the second lastElement,
    		// because nothing is left to show.
    		if(screenStack.size() == 0){
    			return null;
    		}
        Displayable screenToRemove = (Displayable) screenStack.lastElement();
        screenStack.removeElement(screenToRemove);
        Displayable screenToShow = (Displayable) screenStack.lastElement();
        display.setCurrent(screenToShow);
        return screenToShow;
    }

    public final void showAlert(final Alert alert){
    	// Throws when the stack is empty; the alert returns to the top screen afterwards. It is
    	// shown serially, after any screen change already asked for, so that change cannot hide it.
    	final Displayable currentScreen = (Displayable) screenStack.lastElement();
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert,currentScreen);
            }
        });
    }
    public final void pushScreen(Displayable screen,Alert alert){
        // The stack is trimmed to the given screen, and the alert then returns to it.
        popTo(screen);    	
    	showAlert(alert);
    }
    public final void pushScreen(Displayable newScreen) {
        screenStack.addElement(newScreen);
        display.setCurrent(newScreen);
    }
    /**
     * Removes every screen above the given one from the stack, without
     * changing what is displayed.
     */
    public final void popTo(Displayable screen) {
    	int index = screenStack.indexOf(screen);
    	if (index<0)
    		//screen not found
    		return;
    	// Keeps every element up to and including index, so the screen passed in becomes the top.
    	screenStack.setSize(index+1);
    	screenStack.trimToSize();
    }
    
}
