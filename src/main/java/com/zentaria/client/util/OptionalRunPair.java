/*
 * Holds two optional Runnables run independently on request; a null one is skipped.
 */
package com.zentaria.client.util;

/**
 * Allows optionally running one or two runnables
 */
public class OptionalRunPair
{
   private final Runnable first;
   private final Runnable second;

   public OptionalRunPair(Runnable f, Runnable s) {
      this.first = f;
      this.second = s;
   }
   /**
    * Shared instance for which both run methods do nothing.
    */
   public static final OptionalRunPair NONE = new OptionalRunPair(null, null);

   public void runFirst() {
      if (hasFirst()) {
         first.run();
      }
   }

   public boolean hasFirst() {
      return first != null;
   }

   public void runSecond() {
      if (hasSecond()) {
         second.run();
      }
   }

   public boolean hasSecond() {
      return second != null;
   }
}
