package unnamed;

import javax.microedition.io.Connection;

/**
 * The running download. Reports its status to the ConnectionScreen; the first final status
 * (done, error or canceled) ends it and closes its connection.
 */
public final class Sound {

    private final ConnectionScreen screen;
    private boolean ended;
    private Connection connection;

    Sound(ConnectionScreen screen) {
        this.screen = screen;
    }

    /** Shows status on the screen; with end set the download is over. False if it already was. */
    public final synchronized boolean report(int status, boolean end) {
        if (ended) {
            return false;
        }
        // ended takes end, and a final status closes the connection at once.
        if (ended = end) {
            close();
        }
        // Also shown for the final status. A later report returns false before this point and
        // shows nothing.
        screen.handleEvent(screen, 80, new Integer(status));
        return true;
    }

    public final synchronized boolean isEnded() {
        return ended;
    }

    /** Keeps c to close it when the download ends; false (and c closed) if it already has. */
    final synchronized boolean attach(Connection c) {
        connection = c;
        // The download ended before the connection came; it is closed at once and the caller is
        // told to stop.
        if (ended) {
            close();
        }
        return !ended;
    }

    private void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
    }
}
