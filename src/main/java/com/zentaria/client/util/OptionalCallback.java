/*
 * Holds an optional message listener and an optional action, each invoked only when non-null, so
 * callers need no null checks.
 */
package com.zentaria.client.util;

/**
 * Allows optionally dispatching listener message
 * and optionally running action callback
 */
public class OptionalCallback
{
  public interface MessageListener {
    public void onMessage( String msg );
  }

  private final MessageListener listener;
  private final Runnable action;

  public OptionalCallback( MessageListener l, Runnable a ) {
    this.listener = l;
    this.action = a;
  }
  /**
   * Shared instance whose dispatch and runAction do nothing.
   */
  public static final OptionalCallback NONE = new OptionalCallback(null, null);

  public void dispatch( String msg ) {
    if( hasListener() )
      listener.onMessage(msg);
  }
  public boolean hasListener() { return listener != null; }

  public void runAction() {
    if( hasAction() )
      action.run();
  }
  public boolean hasAction() { return action != null; }
}
