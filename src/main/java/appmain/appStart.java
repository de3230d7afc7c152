/*
 * Acts as the MIDlet entry point: the constructor shows the AppMain canvas and runs it on its own
 * thread, and the lifecycle callbacks forward pause, resume and destroy to the canvas. The paused
 * flag makes startApp call showNotify only when resuming after pauseApp, not on the first start.
 */
package appmain;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class appStart extends MIDlet {
  private static Display display;
  private static GameCanvas gameCanvas;
  private static Thread gameThread;
  private static boolean paused;

  public appStart() {
    display = Display.getDisplay(this);
    gameCanvas = new AppMain(this);
    display.setCurrent(gameCanvas);
    gameThread = new Thread(gameCanvas);
    gameThread.start();
  }

  public void startApp() {
    display.setCurrent(gameCanvas);
    if (paused) gameCanvas.showNotify();
    paused = false;
  }

  public void pauseApp() {
    paused = true;
    gameCanvas.hideNotify();
  }

  public void destroyApp(boolean unconditional) {
    gameCanvas.shutdown();
  }
}
