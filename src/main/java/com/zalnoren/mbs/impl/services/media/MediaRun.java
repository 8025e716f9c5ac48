/*
 * Base class for the player's render threads. Each thread starts itself in the constructor and
 * polls every 100 ms until startRender sets rendering; it then runs the subclass's render once,
 * and finishedRender clears the flag and notifies anyone in waitRender. Only the player's main
 * thread checks the stop time. At the end of its render, the main thread waits for the secondary
 * thread and then sends either the stop-time event or end of media. sat records that the render
 * ended because the stop time was reached.
 */
package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.PlayerListener;
import com.zalnoren.util.ref.Log;

public abstract class MediaRun
extends Thread {
    protected CompositePlayer player = null;


    private boolean terminated = false;
    private boolean rendering = false;
    private boolean sat = false;
    protected final Log log;

    protected abstract void render();

    public MediaRun(final CompositePlayer player, final String name) {
        super(name);
        this.player = player;
        this.log = player.log();
        // render runs only after startRender is called, so fields a subclass sets after this
        // constructor are ready by then.
        start();
    }

    // has no dependency of PLAYER state
    public final void run() {
        while (!terminated) {
            if (rendering) {
                sat = false;
                render();
                finishedRender();
            }
            synchronized (this) {
                if (!terminated && !rendering) {
                    try {
                        this.wait(100L);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    public synchronized void terminate() {
        terminated = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public final synchronized void waitRender() {
        // When the main thread stops itself from inside render at the stop time, it holds this
        // lock with rendering still true. Waiting in that case would never end, so the wait is
        // skipped.
        if (!sat || this != player.mainThread) {
            while (rendering) {
                try {
                    wait();
                } catch (final Exception ex) {
                }
            }
        }
    }

    public final synchronized void startRender() {
        rendering = true;
        notify();
    }

    protected final boolean doStopTimeControl() {
        if (this == player.mainThread) {
            if (player.doStopTimeControl()) {
                sat = true;
                try {
                    // doStop sets the state to 300, which also ends the secondary thread's loop.
                    player.doStop();
                } catch (final Exception ignore) {
                }
                return true;
            }
        }
        return false;
    }

    private final synchronized void finishedRender() {
        if (this == player.mainThread) {
            if (player.secThread != null) {
                // The secondary thread must finish before the end event is sent.
                player.secThread.waitRender();
            }
            if (sat) {
                player.sendSAT();
            } else if (player.getPlayerState() == 400) {
                player.sendEvent(PlayerListener.PLAYER_END_OF_MEDIA, new Long(player.doGetMediaTime()));
            }
        }
        rendering = false;
        notify();
    }
}
