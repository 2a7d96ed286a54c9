package com.zentaria.client.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** Signal aware wait flag.
 *  Also allows timed wait. 
 *  
 *  This is an alternative to a CountDownLatch.
 */
public class WaitFlag
{
  private final Lock lock = new ReentrantLock();
  private final Condition condition = lock.newCondition(); 
  /**
   * Only read or written while holding lock. That gives the visibility between signalling and
   * waiting threads.
   */
  private boolean signaled;
  
  /** Creates a new wait flag in a possible signaled state.
   *  if initially signaled is true calls such as
   *  awaitSignal will not block.
   */
  public WaitFlag(boolean initiallySignaled)
  {
    lock.lock();  
    try 
    {
       signaled = initiallySignaled;
     } 
     finally 
     {
       lock.unlock();
     }    
  }
  
  /** Signal this wait flag.
   */
  public void signal() 
  {
     lock.lock();  
     try 
     {
       signaled = true;
       // Wakes all waiters. The flag stays set until reset, so later waiters return at once.
       condition.signalAll();
     } 
     finally 
     {
       lock.unlock();
     }
  }

  /**
   * Does not wake anyone. A waiter woken by signal that reacquires the lock after a reset goes
   * back to waiting.
   */
  public void reset() 
  {
     lock.lock();  
     try 
     {
       signaled = false;
     }
     finally 
     {
       lock.unlock();
     }
  }
  
  /** Wait for signal to this wait flag.
   @returns true if a signal was received.
 */
  public boolean awaitSignal() throws InterruptedException
  {
     //Beware of threads that has the lock and are doing something.
     //There is a lack of memory barrier, so that work is not
     //observable without some kind of locking.     
    
     lock.lock();  
     try 
     {
        // The loop re-checks the flag to absorb spurious wakeups.
        while (!signaled) 
        { 
           condition.await(); 
        }         
     } 
     finally 
     {
       lock.unlock();
     }       
     // Only reached once signaled. Interruption throws instead of returning false.
     return true;
  }

  
  /** Wait for signal to this wait flag.
   *  @return true if a signal was received.
   *     false if the wait has timed out.
   */
  public boolean awaitSignalTimeout(
     long timeOut, 
     TimeUnit unit) 
     throws InterruptedException
  {
     // A timeout of (long)-1 ms is treated as indefinite wait.
     if( timeOut==-1 && unit == TimeUnit.MILLISECONDS ) {
       // Only the exact pair -1 and MILLISECONDS means an indefinite wait. For example, -1 SECONDS
       // throws below.
       return awaitSignal();
     }
     
     if(timeOut<0)
     {
       throw new IllegalArgumentException(
         "Internal error. Negative timeout not supported, except " +
         "1 ms for indefinite wait."
       );
     }
     
     //Beware of threads that has the lock and are doing something.
     //There is a lack of memory barrier, so that work is not
     //observable without some kind of locking.
     
     boolean withinTimeLimit = true;
     
     // The deadline is fixed before taking the lock, so time spent waiting for the lock counts
     // against the timeout. For example, 2 SECONDS gives a deadline of now plus 2000 ms. A timeout
     // of 0 returns the current flag immediately.
     Date deadline = new Date( System.currentTimeMillis() 
                               + unit.toMillis(timeOut) );
      lock.lock();  
      try 
      {
         // Handle spurious wakeups:
         while(true){

           // Checked before every wait, so a flag that is already set returns true without
           // waiting.
           if (signaled)
           {
             return true;
           }
           
           // awaitUntil returns false if the deadline has passed.           
           withinTimeLimit = condition.awaitUntil( deadline ); 
            
            // A true result may be a signal or a spurious wakeup, so the loop checks the flag
            // again.
            if (withinTimeLimit==false)
            {
              break;
            }            
         }         
      } 
      finally 
      {
        lock.unlock();
      }       
      // Only reached after the deadline passed, so the result here is always false.
      return withinTimeLimit;
   }
}
