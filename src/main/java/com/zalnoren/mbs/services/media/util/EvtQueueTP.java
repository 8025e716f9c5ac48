/*
 * Runs event delivery on a thread from ThreadPoolManager instead of a new thread. With
 * waitForEvents doing nothing, runInternal returns as soon as the ring is empty, giving the pooled
 * thread back.
 */
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.util.threadpool.ThreadPoolManager;

class EvtQueueTP extends EvtQueue {
  private ThreadPoolManager threadPool;
  
  EvtQueueTP(AbstractPlayer player, ThreadPoolManager tp) {
    super(player);
    threadPool = tp; 
  }
    
  /** Event processing thread (while-loop) never waits when thread-pooling. */
  void waitForEvents() {} // waitForEvents

  void startQueue() {
    synchronized (this) {
      if (!running) {
        threadPool.execute(this, "MMedia Event Queue (pooled)");
        running = true;
      } else {
        notifyAll();
      }
      Thread.yield();
    }    
  } // startQueue
}
