package unnamed;

import javax.microedition.lcdui.Displayable;

/** Runs its work on its own thread, started on construction. */
public abstract class AsyncTask implements Task, Runnable {

    String text;
    TaskHandler handler;
    Displayable screen;
    public static byte status;
    public static byte result;

    public AsyncTask(Displayable screen, String text, TaskHandler handler) {
        this.text = text;
        this.handler = handler;
        this.screen = screen;
        // The thread starts before any subclass constructor body runs. The 200 ms sleep in run()
        // is the only delay before the abstract methods are called.
        new Thread(this).start();
    }

    public AsyncTask(String text) {
        this.text = text;
        new Thread(this).start();
    }

    /** Work done when a handler is set */
    abstract void runWithHandler();

    /** Work done when no handler is set */
    abstract void runWithoutHandler();

    public void run() {
        try {
            try {
                try {
                    Thread.sleep(200);
                } catch (Throwable e) {
                }
                // The String-only constructor leaves handler null, so runWithoutHandler() is used.
                if (handler == null) {
                    runWithoutHandler();
                } else {
                    runWithHandler();
                }
            } finally {
                // References are dropped whether the work returns or throws.
                handler = null;
                screen = null;
            }
        } catch (Throwable e) {
        }
    }

}
