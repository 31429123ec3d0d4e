/*
 * Lifecycle bridge. The first startApp builds the game and runs it on its own thread; later
 * startApp calls, pauseApp and destroyApp are forwarded to that game object.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/** Starts the game and passes pause, resume and exit on to it. */
public final class GameMIDlet extends MIDlet {

    private GameMain game;

    protected final void startApp() {
        if (game == null) {
            game = new GameMain(this);
            new Thread(game).start();
        } else {
            game.showNotify();
        }
    }

    protected final void pauseApp() {
        if (game != null) {
            game.hideNotify();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (game != null) {
            game.handleEvent(null, 3, null);
        }
    }
}
