/*
 * Buffers player events in a fixed ring of 200 slots and delivers them to the player's listeners
 * on a separate thread. Callers enqueue with sendEvent, which either starts the delivery thread
 * through startQueue or wakes it. run wraps runInternal, which drains the ring, updates
 * end-of-media state on the player and calls each listener from a copied list. The ring indices
 * are guarded by this object's monitor, while player state and the listener vector are guarded by
 * their own locks. The thread ends after a close or error event, or after a wait that brings no
 * new event.
 */
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.PlayerListener;

/**
 * Utility class that queues events and delivers them to clients in
 * a dedicated thread.
 */
class EvtQueue implements EventSender, Runnable {
  private AbstractPlayer player;
  /**
   * Parallel arrays: slot i holds the name and the data of one event.
   */
  private String[] eventNames;
  private Object[] eventData;
  /**
   * head is the next slot to write and tail the next to read; equal means empty, and one slot is
   * always left free so that a full ring is never mistaken for an empty one.
   */
  private int head = 0;
  private int tail = 0;
  private static final int size = 200;

  boolean running = false;
  
  EvtQueue(AbstractPlayer player) {
    this.player = player;
    eventNames = new String[size];
    eventData = new Object[size];
  }
  
  public void run() {
    running = true;
    if (player.log().getDebug())
      player.log().debug("[AbstractPlayer] Entering event queue", null);
    try {
      runInternal();
    } finally {
      synchronized (this) {
        running = false;
        // An event sent after runInternal decided to exit found running still set and was only
        // notified; start delivery again for it.
        if (head != tail)
          startQueue();
      }
      if (player.log().getDebug())
        player.log().debug("[AbstractPlayer] Stopping event queue", null);
    }
  }
  
  /**
   * May be called from a call-back thread.
   * @param evt The event name.
   * @param data Data as specified in the Player interface.
   */
  public final synchronized void sendEvent(String evt, Object data) {
    // Full when head sits just behind tail, e.g. head 199 and tail 0 gives (199+1)%200 == 0, so at
    // most 199 events wait at once.
    while ((head+1)%size == tail) {
      try {
        // Timed wait; the consumer's notifyAll after each removal wakes the sender sooner.
        wait(50);
      } catch (Exception ex) {
      }
    }
    eventNames[head] = evt;
    eventData[head] = data;
    if (++head == size)
      head = 0;
    startQueue();
  }
  
  final void runInternal() {
    String evt = "";
    Object data = null;
    boolean hasEvent = false;
    boolean eventSent = false;
    for(;;) {
      synchronized (this) {
        waitForEvents();
        if (head != tail) {
          evt = eventNames[tail];
          data = eventData[tail];
          // Clearing the slot drops the ring's reference to the delivered data.
          eventNames[tail] = null;
          eventData[tail] = null;
          hasEvent = true;
          if (++tail == size)
            tail = 0;
          // Wakes senders blocked on a full ring.
          notifyAll();
        } else {
          hasEvent = false;
        }
      }
      if (hasEvent) {
        // Update the internal state of the player. 
        if (PlayerListener.PLAYER_END_OF_MEDIA.equals(evt)) {
          synchronized (player) {
            player.isEOM = true;
            player.mustLoop = false;
            // Only a player above state 300 is dropped to 300; a loopCount of -1 or above 1 then
            // requests another pass, run by doLoop after the listeners have been called.
            if (player.state > 300) {
              player.updateTimeBase(false); // Prefetch.
              player.state = 300;
              // Set the flag while the player is still locked.
              if (player.loopCount > 1 || player.loopCount == -1) {
                player.mustLoop = true;
              }
            }
          }
        }

        // Call the listeners.
        PlayerListener listener = null;
        Object[] list = null;
        // The list is copied under the lock so listeners are called without holding it; a close or
        // error event also empties the listeners and detaches this queue from the player.
        synchronized (player.listeners) {
          int size = player.listeners.size();
          if (size > 0) {
            // Copy in order to avoid locks (we reset the state upon close)
            list = new Object[size];
            player.listeners.copyInto(list);
          }
          if (PlayerListener.PLAYER_CLOSED.equals(evt) || PlayerListener.PLAYER_ERROR.equals(evt)) {
            player.listeners.removeAllElements();
            synchronized (player.evtLock) {
              player.evtQueue = null;
            }
          }
        }
        for (int i = 0; list != null && i < list.length; i++) { 
          try {
            listener = (PlayerListener)list[i];
            if (player.log().getDebug())
              player.log().debug("[AbstractPlayer] Delivering '"+evt+"' to "+listener, null);
            listener.playerUpdate(player, evt, data);
          } catch (Throwable ex) {
            player.log().error("[AbstractPlayer] Error delivering event '"+evt+"' to "+listener, ex);
          }
        }
        
        if (player.mustLoop) {
          player.doLoop();
        }
        eventSent = true;
      }
      
      if (PlayerListener.PLAYER_CLOSED.equals(evt) || PlayerListener.PLAYER_ERROR.equals(evt)) {
       return;
      }

      synchronized (this) {
      // Exit once a wait has returned with the ring still empty and at least one event has been
      // delivered.
      if (head == tail && eventSent && !hasEvent)
        return;
      }
    }
  }
  
  /** Event processing thread (while-loop) waits here. */
  void waitForEvents() {
    synchronized (this) {
      if (head == tail) {
        try {
          if (player.log().getDebug())
            player.log().debug("[AbstractPlayer] Event queue idle.", null);
          // Wait for 5 seconds to get some other events...
          wait(5000);
        } catch (Exception ex) {
          player.log().warning("[AbstractPlayer] Event queue interrupted", ex);
        }
      }
    }    
  }  
  
  /** Called when an event was added to the FIFO queue. */
  void startQueue() {
    synchronized (this) {
      if (!running) {
        new Thread(this, "Media Event Queue").start();
        // Set here, under the lock, so a second send before the new thread reaches run does not
        // start another thread.
        running = true;
      } else {
        notifyAll();
      }
      Thread.yield();
    }    
  }
}
