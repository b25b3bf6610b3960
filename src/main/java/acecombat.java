/*
 * MIDlet entry point. The first startApp creates the Game canvas, shows it and runs it on a new
 * thread; later calls only show it again. pauseApp pauses only when Game.autoPauseMillis is not
 * positive, and destroyApp calls Game.shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class acecombat extends MIDlet {
    private static Game game;
    private static Display display;

    public final void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            game = new Game(this, display);
            display.setCurrent(game);
            new Thread(game).start();
        } else {
            display = Display.getDisplay(this);
            display.setCurrent(game);
        }
    }

    public final void pauseApp() {
        if (Game.autoPauseMillis <= 0 && game != null) {
            Game.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) Game.shutdown();
    }
}
