import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameLoopCanvas extends GameCanvas implements Runnable
{
  volatile Thread thread = null;
  private StackAttack4 game;
  int lastKey;
  public int waitTime;
  public int flags;
  public volatile boolean running;
  public volatile boolean active;
  long lastFrameTime;

  public int getLastKey() {
    return this.lastKey;
  }

  public GameLoopCanvas(StackAttack4 midlet, int waitTime, int flags)
  {
    super(false);
    this.game = midlet;
    this.waitTime = waitTime;
    this.flags = flags;

    setFullScreenMode(true);
    // taken after the switch to full screen, which gives the canvas a new off-screen buffer
    midlet.renderer.graphics = getGraphics();
  }

  // Signals a running loop to stop and gives it time to finish before starting a new thread.
  public void startLoop(boolean running, boolean active) {
    if (this.thread != null) {
      this.running = false;
      this.active = false;
      try {
        Thread.sleep(100L);
      } catch (Exception ignored) {
      }
    }
    this.running = running;
    this.active = active;
    this.thread = new Thread(this);
    this.thread.start();
  }

  public void paint(Graphics g)
  {
    super.paint(g);
  }

  protected void keyPressed(int keyCode)
  {
    this.lastKey = keyCode;

    // Bit 0x1000 marks an interactive screen: keys go to the game; otherwise a release ends the
    // timed screen.
    if ((this.flags & 0x1000) != 0)
    {
      this.game.handleKeyPressed(keyCode);
    }
  }

  protected void keyRepeated(int keyCode) {
    this.lastKey = keyCode;
    if ((this.flags & 0x1000) != 0)
    {
      this.game.handleKeyPressed(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    if ((this.flags & 0x1000) != 0)
    {
      // The last key is cleared only in interactive mode; a release on a timed screen leaves it
      // set.
      this.lastKey = 0;
      this.game.handleKeyReleased(keyCode);
    }
    else
    {
      // Sets flags to 4 before waking the waiting thread, so the state passed on after the wait is
      // built from 4, not the old flags.
      this.flags = 4;

      synchronized (this) {
        notifyAll();
      }
    }
  }

  public void run() {
    // Flags are read once per thread, so changing bit 0x1000 affects only the next startLoop.
    if ((this.flags & 0x1000) != 0)
    {
      do
      {
        // While inactive the loop keeps pacing at 90 ms without updating or drawing, so it can
        // resume at once.
        if (this.active)
        {
          this.game.update();

          this.game.paint(getGraphics());

          flushGraphics();
        }

        // Keep each frame at least 90 ms long.
        long millis = System.currentTimeMillis() - this.lastFrameTime;
        if (millis < 90L)
          try { Thread.sleep(90L - millis);
          }
          catch (Exception ignored) {

          }
        this.lastFrameTime = System.currentTimeMillis();
      }
      // A loop that startLoop has replaced ends, even when running is set again meanwhile.
      while (this.running && this.thread == Thread.currentThread());
    }
    else
    {
      // Show a single screen until the wait time passes or a key is released.
      synchronized (this)
      {
        this.game.paint(getGraphics());

        flushGraphics();

        try
        {
          wait(this.waitTime);
        }
        catch (Exception ignored)
        {
        }
      }

      // Runs after the timeout or a key release; 0x400 is added to the flags, e.g. 4 becomes 0x404
      // after a release.
      this.game.handleCommand(this.flags | 0x400, false);
    }
  }

  public void hideNotify()
  {
    this.game.onHide();
  }

  public void showNotify() {
    this.game.onShow();
  }
}
