/*
 * A base class for media players that drives the lifecycle through the state codes 100, 200, 300,
 * 400 and 0. The public methods climb through the lower states as needed and delegate the real
 * work to the abstract do* hooks that a subclass provides. The player is also its own TimeBase.
 * This clock follows system time while the player is stopped and media time while it is started,
 * and updateTimeBase rebases it at every start and stop so that its value never jumps. Events go
 * through sendEvent, which drops some of them based on the listeners, the state and whether close
 * has already been delivered. The rest go to an event queue created on first use, which is backed
 * by a thread pool when bc yields a ThreadPoolManager service. Debug output goes to a Log
 * configured from system properties.
 */
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.LogPlugin;
import com.zalnoren.mbs.services.media.Manager;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.Player;
import com.zalnoren.mbs.services.media.PlayerListener;
import com.zalnoren.mbs.services.media.TimeBase;
import com.zalnoren.mbs.services.media.control.StopTimeControl;
import com.zalnoren.mbs.services.media.protocol.DataSource;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public abstract class AbstractPlayer
implements Player, TimeBase, StopTimeControl, EventSender, LogPlugin {

    /**
     * Bundle context used to get the ThreadPoolManager service if available,
     * so that no dedicated threads are used. See {@link #getThreadPoolManager()}.
     */
    public BundleContext bc;
    /**
     * The log used by the player. If available, debug, warnings and errors are
     * logged.
     */
    private Log log;
    /**
     * If true, a trace exception is attached to the debug messages.
     */
    private boolean trace;
    /**
     * Player state: 100 unrealized, 200 realized, 300 prefetched, 400 started,
     * 0 closed.
     */
    protected int state = 100;
    /**
     * When set, getContentType asks it before it falls back to locator.
     */
    protected DataSource source;
    protected String locator;
    /**
     * Set by updateTimeBase from Manager's system time base at each start and stop.
     */
    public long baseStartTime;
    /**
     * The media position recorded at the last startPlaying call; it is also the value carried by
     * the playerStarted event.
     */
    public long mediaStartTime;
    final Vector listeners = new Vector(2);
    /**
     * loopCount is the requested number of plays and loopCurrent the number still left; doLoop
     * counts loopCurrent down and restores it from loopCount.
     */
    int loopCount = 1;
    int loopCurrent = 1;
    /**
     * Cleared by stopPlaying, deallocate and doLoop.
     */
    boolean mustLoop = false;
    /**
     * Checked by startPlaying, which rewinds to zero when it is set; setMediaTime clears it.
     */
    boolean isEOM = false;
    /**
     * RESET means no stop time is set; sendSAT restores it to that value.
     */
    long stopTime = RESET;
    /**
     * Queue for incoming events. It is used to dispatch events to listeners so
     * that dispatching time does not block playback.
     */
    EvtQueue evtQueue = null;
    /**
     * The lock controlling access to {@link #evtQueue}.
     */
    final Object evtLock = new Object();
    /**
     * Prefix to use, if package name is not specified.
     */
    private static final String PKG_NAME = "com.zalnoren.mbs.services.media.control.";
    /**
     * Used by {@link #getSourceControl(String) getControl(String)}.
     */
    private static final String[] CONTROLS =
        new String[]{
            "FramePositioningControl",
            "MetaDataControl",
            "MIDIControl",
            "PitchControl",
            "RateControl",
            "RecordControl",
            "StopTimeControl",
            "TempoControl",
            "ToneControl",
            "GUIControl",
            "VideoControl",
            "VolumeControl",
            "RtspControl",
        };
    /**
     * Guarded by evtLock; once it is true, sendEvent drops every later event.
     */
    private boolean closedDelivered;

    // Constructor.
    /**
     * Creates and initializes a new <code>AbstractPlayer</code> object.
     */
    public AbstractPlayer() {
        // Field initializers such as sysOffset = 0L run before this body, so this microsecond
        // value sticks, and the system-time clock counts from the player's creation.
        sysOffset = System.currentTimeMillis() * 1000;
    }

    // Public API
    // -------------------------------------------------------------------
    /**
     * Sets the DataSource to play.
     *
     * @param source The <code>DataSource</code> from which to get the media
     * content to play
     * @see com.zalnoren.mbs.services.media.Player
     * @throws IOException
     * @throws MediaException
     */
    public void setSource(DataSource source) throws IOException, MediaException {
        // The locator is read before anything else, so a null source throws NullPointerException
        // before any reset.
        setSourceReset("Data Source = " + source.getLocator());
        if (this.source != null) {
            this.source.disconnectSource();
        }
        // An earlier locator is kept, but getContentType checks source first.
        this.source = source;
    }

    /**
     * Sets player to use data from specified media locator.
     */
    public void setSource(String locator) throws IOException, MediaException {
        // Any source set earlier stays assigned and still takes precedence in getContentType.
        setSourceReset(locator);
        this.locator = locator;
    }

    /**
     * Helper function used by {@link #setSource setSource}.
     */
    private void setSourceReset(String dbg) {
        // Only a started player is refused; a closed one is refused inside deallocate through
        // chkClosed.
        if (state == 400) {
            throw new IllegalStateException("Cannot call setSource() on a " + "player in the STARTED state");
        }
        if (log().getDebug()) {
            log().debug("[AbstractPlayer]: setSource() " + dbg, trace ? new Exception("trace dump") : null);
        }
        // Releases prefetched resources, moving a player at 300 back to 200, before the state
        // drops further.
        deallocate();

        Thread.yield(); // Let deallocate() be processed at first.

        // Back to unrealized, so the next start runs doRealize again against the new source or
        // locator.
        state = 100;
    }

    /**
     * Sets the number of times playback should repeat.
     *
     * @param count -1 for infinite looping, positive integer indicating number
     * of loops to playback
     */
    public void setLoopCount(int count) {
        chkClosed(false);
        if (state == 400) {
            throw new IllegalStateException("setLoopCount: already started");
        }
        // Only -1 (loop forever) or a positive count is accepted.
        if ((count == 0) || (count < -1)) {
            throw new IllegalArgumentException();
        }
        // Both counters start at count; for count 3, doLoop restarts twice (loopCurrent 3 then 2)
        // and on the third end of media resets loopCurrent to 3, for three plays in all.
        loopCount = loopCurrent = count;
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] setLoopCount(): " + count, trace ? new Exception("trace dump") : null);
        }
    }

    /**
     * Sets the time base for this player.
     *
     * @param master the <code>time base</code>
     * @see com.zalnoren.mbs.services.media.TimeBase
     */
    public void setTimeBase(TimeBase master)
    throws MediaException {
        // An unrealized or closed player is refused.
        chkClosed(true);
        if (state == 400) {
            throw new IllegalStateException("Cannot call setTimeBase on a " + "player in the STARTED state");
        }
        // Only null (ignored) or this player itself is accepted; any other time base throws.
        if (master == null) {
            return;
        }
        if (master != this) {
            throw new MediaException("Incompatible TimeBase");
        }
    }

    public final synchronized long setMediaTime(long now)
    throws MediaException {
        chkClosed(true);
        if (state == 400) {
            // The current clock reading is captured first so that the time base continues without
            // a jump after the seek.
            origin = getTime();
        }
        // The requested time is clamped to the range 0 to the duration; a duration of -1 means
        // unknown and skips the upper bound. For example, a request of 12 s on a 10 s medium
        // becomes 10 s.
        if (now < 0) {
            now = 0L;
        }
        long length = doGetDuration();
        if ((length != -1) && (now > length)) {
            now = length;
        }
        long ret = doSetMediaTime(now);
        // After a seek the player is no longer at end of media, so startPlaying will not rewind it
        // again.
        isEOM = false;
        if (state == 400) {
            // Sets the clock against the position actually reached: with origin 5,000,000 and ret
            // 1,000,000, getTime gives 5,000,000 + (media - 1,000,000) and keeps counting from
            // there.
            offset = ret;
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void setStopTime(long time) {
        if (state == 400) {
            // While playing, one finite stop time cannot be replaced by another; clearing it with
            // RESET, or setting one when none is set, is allowed.
            if ((stopTime != RESET) && (time != RESET)) {
                throw new IllegalStateException("Stop time already set");
            }
            // A stop time that has already passed stops playback at once. Failures of doStop are
            // ignored, and sendSAT reports the stop and clears stopTime without calling the hook.
            if (time < getMediaTime()) {
                try {
                    doStop();
                } catch (MediaException ignore) {
                }
                sendSAT();
                return;
            }
        }
        stopTime = time;
        // The hook is a no-op unless a subclass overrides it.
        doSetStopTime(stopTime);
    }

    /**
     * Gets the current media time.
     *
     * @return the current time in microseconds
     */
    public final long getMediaTime() {
        // Unlike getTimeBase, this also works in the unrealized state.
        chkClosed(false);
        return doGetMediaTime();
    }

    /**
     * Gets the time base used by this player.
     *
     * @return the time base
     */
    public TimeBase getTimeBase() {
        chkClosed(true);
        return this;
    }

    /**
     * Returns the state of this player: 100 unrealized, 200 realized,
     * 300 prefetched, 400 started or 0 closed.
     *
     * @return the player state
     */
    public final int getPlayerState() {
        return state;
    }

    /**
     * Gets the content type.
     *
     * @return the content type
     * @see com.zalnoren.mbs.services.media.Player
     */
    public String getContentType() {
        // Refused while unrealized or closed.
        chkClosed(true);
        if (source != null) {
            // The source's type wins; otherwise the type comes from the lowercased locator, and an
            // empty string means neither is set.
            return source.getSourceContentType();
        }
        if (locator != null) {
            return Util.getContentType(locator.toLowerCase());
        }
        return ""; // Not specified.
    }

    public final long getDuration() {
        chkClosed(false);
        return doGetDuration();
    }

    /**
     * Returns a list of all <code>Control</code>s supported by this instance of
     * <code>Player</code>.
     *
     * @return a reference to the <code>Control</code>s. If there are no such
     * objects a zero length array is returned.
     */
    public Control[] getSourceControls() {
        chkClosed(true);
        Vector v = new Vector(3);

        // Get the interface controls
        for (String control : CONTROLS) {
            Object c = getSourceControl(control);
            if ((c != null) && !v.contains(c)) {
                v.addElement(c);
            }
        }
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] getControls(): " + v, trace ? new Exception("trace dump") : null);
        }
        // The array has one slot per distinct control found and is zero-length when none is found.
        Control[] ret = new Control[v.size()];
        v.copyInto(ret);
        return ret;
    }

    /**
     * Gets the <code>Control</code> based on its fully qualified java class
     * name. A name without package is looked up in the known controls.
     *
     * @param type the fully qualified java class name of the requested
     * <code>Control</code>
     * @return the control returned by {@link #doGetControl(String) doGetControl}
     */
    public Control getSourceControl(String type) {
        chkClosed(true);
        if (type == null) {
            throw new IllegalArgumentException();
        }
        // A name without a dot that exactly equals an entry is looked up as PKG_NAME plus that
        // name, and the first matching entry in CONTROLS order wins. A name with a dot, or one
        // that matches no entry, goes to doGetControl unchanged.
        if (type.indexOf('.') < 0) {
            // check if type is one of the CONTROLS
            for (String control : CONTROLS) {
                if (control.equals(type)) {
                    return doGetControl(PKG_NAME + type);
                }
                if (control.endsWith(type)) {
                    return doGetControl(type);
                }
            }
        }
        return doGetControl(type);
    }

    /**
     * {@inheritDoc}
     */
    public final long getStopTime() {
        return stopTime;
    }

    /**
     * Realize the collection of Player's states.
     *
     * @throws MediaException If the medium defined by the Player cannot be
     * rendered
     */
    public final synchronized void realizeMedia()
    throws MediaException {
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] realize() / state=" + state, trace ? new Exception("trace dump") : null);
        }
        chkClosed(false);
        // Calling it again is a no-op once the player is realized or beyond.
        if (state >= 200) {
            return;
        }
        doRealize();
        // The state advances only if doRealize returns normally, so a MediaException leaves the
        // player unrealized.
        state = 200;
    }

    /**
     * Place collection of Player's states in PREFETCHED state
     *
     * @throws MediaException If the Player cannot acquire the necessary
     * resources
     */
    public synchronized void prefetchMedia()
    throws MediaException {
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] prefetch() / state=" + state, trace ? new Exception("trace dump") : null);
        }
        chkClosed(false);
        if (state >= 300) {
            return;
        }
        if (state < 200) {
            // Climbs through realize first when needed.
            realizeMedia();
        }
        boolean autostart = doPrefetch();
        // The state is set to 300 before any autostart, so startPlaying does not call
        // prefetchMedia again.
        state = 300;
        if (autostart) {
            startPlaying();
        }
    }

    /**
     * Starts the player, prefetching it first if needed.
     *
     * @throws MediaException If the Player cannot enter the STARTED state
     */
    public final synchronized void startPlaying()
    throws MediaException {
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] start() / state=" + state, trace ? new Exception("trace dump") : null);
        }
        chkClosed(false);
        if (state >= 400) {
            return;
        }
        // Prefetches, and through that realizes, when needed; the lock is reentrant, so these
        // nested synchronized calls work.
        if (state < 300) {
            prefetchMedia();
        }
        // Switches the clock to media-time mode before playback begins.
        updateTimeBase(true);
        mediaStartTime = doGetMediaTime();
        // If the stop time has already been reached, nothing starts; sendSAT reports
        // playerStoppedAtTime and leaves the state at 300.
        if ((stopTime != RESET) && (stopTime <= mediaStartTime)) {
            sendSAT();
            return;
        }
        if (isEOM) {
            try {
                // After end of media, playback restarts from zero. A failed rewind is only logged,
                // and the start goes ahead.
                setMediaTime(0L);
            } catch (Exception e) {
                log().warning("[AbstractPlayer] error reseting media time", e);
            }
        }

        doStart();
        // If doStart closed the player, the state stays 0 and no playerStarted event is sent;
        // doPostStart still runs.
        if (state != 0) {
            state = 400;
            sendEvent(PlayerListener.PLAYER_STARTED, new Long(mediaStartTime));
        }
        doPostStart();
    }

    /**
     * Stops the player at the current time and sends a playerStopped event
     * with the current media time. The time base is also stopped.
     *
     * @throws MediaException If the stop could not succeed
     */
    public final synchronized void stopPlaying()
    throws MediaException {
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] stop() / state=" + state, trace ? new Exception("trace dump") : null);
        }
        chkClosed(false);
        // Cleared before the state check, so a pending loop is cancelled even when nothing is
        // playing.
        mustLoop = false;
        if (state < 400) {
            return;
        }
        doStop();
        // The clock returns to system-time mode and continues from its current value.
        updateTimeBase(false);
        state = 300;
        // The stop event carries the media position at the moment of stopping.
        sendEvent(PlayerListener.PLAYER_STOPPED, new Long(getMediaTime()));
    }

    /**
     * Releases the resources acquired by prefetching. A started player is
     * stopped first.
     */
    public final synchronized void deallocate() {
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] deallocate() / state=" + state, trace ? new Exception("trace dump") : null);
        }
        chkClosed(false);
        mustLoop = false;
        // Below 300 nothing is held, so there is nothing to release.
        if (state < 300) {
            return;
        }
        if (state == 400) {
            try {
                // A failed stop is only logged, so the resources are still released.
                stopPlaying();
            } catch (Throwable ignore) {
                log().debug("[AbstractPlayer] deallocate(): stop() failed", ignore);
            }
        }
        doDeallocate();
        state = 200;
    }

    /**
     * Closes the player and sends a playerClosed event to the listeners.
     */
    public final synchronized void closePlayer() {
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] close() / state=" + state, trace ? new Exception("trace dump") : null);
        }
        // Calling it again after closing does nothing.
        if (state == 0) {
            return;
        }
        // Runs while the state is still open, because deallocate calls chkClosed.
        deallocate();
        // The next constuction is used for the following reason:
        // - The characteristic of the player is to send the playerClosed event
        // - Skipping this because of an exception is not a good idea.
        // - As soon the playerClosed has been already sent, an error cannot
        // be delivered anyway.
        // - Due to this, just throw it.
        RuntimeException ex = null;
        try {
            doClose();
        } catch (RuntimeException e) {
            log().warning("[AbstractPlayer] close() error", e);
            ex = e;
        }
        // The state becomes closed even when doClose threw.
        state = 0;
        if (source != null) {
            source.disconnectSource();
        }
        // Sent even with no listeners; it sets closedDelivered, so every later event is dropped.
        sendEvent(PlayerListener.PLAYER_CLOSED, null);
        if (ex != null) {
            // A doClose failure surfaces only after the close event has been sent.
            throw ex;
        }
    }

    // Public API (PlayerListener)
    // ----------------------------------------------------------------------
    /**
     * @see com.zalnoren.mbs.services.media.PlayerListener
     */
    public final void addPlayerListener(PlayerListener listener) {
        chkClosed(false);
        // Null is ignored, and a listener already present (by equals) is not added twice.
        if (listener == null) {
            return;
        }
        if (!listeners.contains(listener)) {
            if (log().getDebug()) {
                log().debug("[AbstractPlayer] addPlayerListener(): " + listener, trace ? new Exception("trace dump") : null);
            }
            listeners.addElement(listener);
        } else if (log().getDebug()) {
            log().debug("[AbstractPlayer] addPlayerListener(): " + "duplicate listener - " + listener, trace ? new Exception("trace dump") : null);
        }
    }

    /**
     * @see com.zalnoren.mbs.services.media.PlayerListener
     */
    public final void removePlayerListener(PlayerListener listener) {
        chkClosed(false);
        // No need to check here.
        boolean success = listeners.removeElement(listener);
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] removePlayerListener(): " + listener + ", success " + success, trace ? new Exception("trace dump") : null);
        }
    }

    /**
     * @see com.zalnoren.mbs.services.media.EventSender
     */
    public void sendEvent(String evt, Object data) {
        // With no listeners, every event is dropped except end of media, closed and error, which
        // still go to the queue.
        if ((listeners.size() == 0)
        && !PlayerListener.PLAYER_END_OF_MEDIA.equals(evt)
        && !PlayerListener.PLAYER_CLOSED.equals(evt)
        && !PlayerListener.PLAYER_ERROR.equals(evt)) {
            if (log().getDebug()) {
                log().debug("[AbstractPlayer] sendEvent(): no listeners, ignored event: " + evt, trace ? new Exception("trace dump") : null);
            }
            return;
        }
        // No event delivery after player has been closed and closed has been notified.
        // Avoid almost simultaneous delivery of closed and error,
        // so that errors reported after close are filtered out.
        synchronized (evtLock) {
            if (closedDelivered) {
                if (log().getDebug()) {
                    log().debug("[AbstractPlayer] sendEvent(): closed delivery, ignored event: " + evt, trace ? new Exception("trace dump") : null);
                }
                return;
            }
            if (PlayerListener.PLAYER_CLOSED.equals(evt) || PlayerListener.PLAYER_ERROR.equals(evt)) {
                closedDelivered = true;
            }
        }
        // End of MEDIA is delivered only in started state.
        if ((state < 400) && PlayerListener.PLAYER_END_OF_MEDIA.equals(evt)) {
            if (log().getDebug()) {
                log().debug("[AbstractPlayer] sendEvent():" + " ignored EOM - not in STARTED state", trace ? new Exception("trace dump") : null);
            }
            return;
        }
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] sendEvent(): " + evt, trace ? new Exception("trace dump") : null);
        }

        // The queue is created on first use.
        initEventQueue().sendEvent(evt, data);
        Thread.yield(); // Let event be processed.
    }

    /**
     * Sets the {@link Log log} to use for debugging. This is internal method.
     *
     * @param log <code>Log</code> to use
     */
    public final void setLog(Log log) {
        if (log != null) {
            // Boolean.getBoolean returns true only when the named system property equals "true",
            // ignoring case; unset properties turn the flags off.
            log.setDebug(Boolean.getBoolean("media.absp.debug"));
            log.setPrintOnConsole(Boolean.getBoolean("media.absp.console"));
            // trace keeps its old value when a null log is passed.
            trace = Boolean.getBoolean("media.absp.trace");
        }
        this.log = log;
    }

    // protected API (implemented by subclasses)
    // ----------------------------------------------------------------------
    /**
     * @see Player#realizeMedia realize()
     */
    protected abstract void doRealize()
    throws MediaException;

    /**
     * @see Player#prefetchMedia prefetch()
     * @return true if the player must be started right after prefetching.
     */
    protected abstract boolean doPrefetch()
    throws MediaException;

    /**
     * @see Player#startPlaying start()
     */
    protected abstract void doStart()
    throws MediaException;

    /**
     * @see Player#stopPlaying stop()
     */
    protected abstract void doStop()
    throws MediaException;

    /**
     * @see Player#deallocate deallocate()
     */
    protected abstract void doDeallocate();

    /**
     * @see Player#closePlayer close()
     */
    protected abstract void doClose();

    /**
     * @see StopTimeControl#setStopTime setStopTime(long)
     */
    protected void doSetStopTime(long time) {
    }

    /**
     * @see Player#setMediaTime setMediaTime(long)
     */
    protected abstract long doSetMediaTime(long mediaTime)
    throws MediaException;

    /**
     * @see Player#getMediaTime getMediaTime()
     */
    protected abstract long doGetMediaTime();

    /**
     * Gets the duration.
     *
     * @return -1 if unknown.
     * @see Player#getDuration getDuration()
     */
    protected abstract long doGetDuration();

    /**
     * @see Player#getSourceControl(String) getControl()
     */
    protected abstract Control doGetControl(String type);

    /**
     * Called after a media has been successfully started.
     */
    protected void doPostStart() {
    }

    /**
     * Called at the top level of each public API that needs an open player.
     *
     * @param unrealized If <code>true</code>, the <code>UNREALIZED</code>
     * state is not allowed.
     * @throws IllegalStateException if the player was closed or is unrealized
     * and th unrealized one is not allowed
     */
    protected final void chkClosed(boolean unrealized) {
        // Closed is always refused; unrealized is refused only when the caller passes true. For
        // example, getTimeBase throws on an unrealized player, but getMediaTime does not.
        if ((state == 0) || (unrealized && (state == 100))) {
            throw new IllegalStateException("Can't invoke the method at the " + (state == 0 ? "closed" : "unrealized") + " state");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Log log() {
        // Creates and configures a log on first use, so this method never returns null.
        if (log == null) {
            setLog(new Log((BundleContext) null));
        }
        return log;
    }
    // User-space clock implementation.
    /**
     * Time origin to use.
     */
    private long origin = 0L;
    /**
     * Time offset to use.
     */
    private long offset = 0L;
    /**
     * The current time.
     */
    private long time = 0L;
    /**
     * User space offset.
     */
    private long sysOffset = 0L;
    /**
     * If true, system time is used.
     */
    private boolean useSystemTime = true;
    /**
     * The lock controlling time-related data.
     */
    private final Object timeLock = new Object();

    /**
     * Used by {@link #startPlaying() start}, {@link #stopPlaying() stop} and
     * {@link #sendSAT() sendSAT}.
     */
    void updateTimeBase(boolean started) {
        synchronized (timeLock) {
            // The current reading becomes the new origin before the mode switches, so the clock
            // value carries over unchanged.
            origin = getTime();
            useSystemTime = !started;
            if (started) {
                // In started mode, getTime returns origin plus the media time elapsed since this
                // point.
                offset = getMediaTime();
            } else {
                // In stopped mode, the offset is the system microseconds since creation. Example:
                // stopping at a clock of 3,000,000 with 10,000,000 elapsed gives origin 3,000,000
                // and offset 10,000,000, and 2 s later getTime returns 5,000,000.
                offset = System.currentTimeMillis() * 1000 - sysOffset;
            }
            baseStartTime = Manager.getSystemTimeBase().getTime();
        }
    }

    /**
     * Gets the current time.
     *
     * @return the current time in microseconds
     */
    public final long getTime() {
        synchronized (timeLock) {
            if (useSystemTime) {
                // Both branches give origin plus the progress since the last rebase, measured by
                // the system clock or by the media position; time keeps the last value returned.
                time = origin + ((System.currentTimeMillis() * 1000 - sysOffset) - offset);
            } else {
                time = origin + (getMediaTime() - offset);
            }
            return time;
        }
    }

    // Implementation
    // -----------------------------------------------------------------------
    /**
     * Helper method used in
     * {@link #setStopTime setStopTime} and
     * {@link #startPlaying() start}.
     */
    public void sendSAT() {
        updateTimeBase(false);
        // Marks the player prefetched without calling doStop; callers stop playback first when it
        // is running.
        state = 300;
        // Clears the stop time so it cannot block the next start.
        stopTime = RESET;
        sendEvent(PlayerListener.PLAYER_STOPPED_AT_TIME, new Long(getMediaTime()));
    }

    /**
     * Used to perform looping. Called after EOM is detected.
     *
     * @see #mustLoop
     */
    synchronized void doLoop() {
        if (log().getDebug()) {
            log().debug("[AbstractPlayer] loop playback", trace ? new Exception("trace dump") : null);
        }
        // loopCurrent -1 loops forever, and a value above 1 means plays remain. It is decremented
        // before the restart.
        if ((loopCurrent > 1) || (loopCurrent == -1)) {
            try {
                // A failed rewind is ignored, and the restart is attempted anyway.
                setMediaTime(0L);
            } catch (MediaException e) {
            }
            try {
                if (loopCurrent > 1) {
                    loopCurrent--;
                }
                startPlaying();
            } catch (MediaException ex) {
                log().error("[AbstractPlayer] loop error", ex);
                // A failed restart ends looping by setting loopCurrent to 1.
                loopCurrent = 1;
            }
        } else if (loopCount > 1) {
            // After the last play, the counter is restored, so the next start repeats the same
            // number of plays.
            loopCurrent = loopCount;
        }
        mustLoop = false;
    }

    /**
     * Gets the threa pool manager to use.
     *
     * @return the service, or null if it is not available
     */
    protected ThreadPoolManager getThreadPoolManager() {
        // Returns null when no bundle context is set or no ThreadPoolManager service is
        // registered.
        if (bc != null) {
            ServiceReference ref = bc.getServiceReference(ThreadPoolManager.class.getName());
            if (ref != null) {
                return (ThreadPoolManager) bc.getService(ref);
            }
        }
        return null;
    }

    private final EvtQueue initEventQueue() {
        synchronized (evtLock) {
            // Created once under evtLock. It is backed by the thread pool when one is available
            // and is a plain EvtQueue otherwise.
            if (evtQueue == null) {
                ThreadPoolManager tp = getThreadPoolManager();
                evtQueue = tp == null ? new EvtQueue(this) : new EvtQueueTP(this, tp);
                if (log().getDebug()) {
                    log().debug("[AbstractPlayer] created queue: " + evtQueue, null);
                }
            }
            return evtQueue;
        }
    }
}
