/*
 * Unchecked exception for the store that can carry a nested cause: the cause's toString() is
 * folded into the message, and each printStackTrace overload prints the cause's trace after this
 * one.
 */
package com.dranotia.core;

import java.io.PrintStream;
import java.io.PrintWriter;

/** 
 * general-purpose runtime exception
 */

public class ObjectStoreException extends RuntimeException {
  /** 
   * Change whenever internal structure changes incompatably,
   * invalidating any serialized data!
   */
  static final long serialVersionUID = 9113981487016700313L;

  /**
   * Transient, so the cause is dropped when the exception is serialized, and the printStackTrace
   * overloads then print only this exception's trace.
   */
  public transient Throwable nestedException;

  public ObjectStoreException() {
      super();
  }

  public ObjectStoreException(String s) {
      super(s);
  }

  /**
   * The cause must be non-null, because its toString() is called while the message is built.
   */
  public ObjectStoreException(String s, Throwable nestedException) {
      super(
            s +
            "; nested exception is: \n\t" +
            nestedException.toString()
      );
      this.nestedException = nestedException;
  }

  public String getMessage() {
      return super.getMessage();
  }

  public void printStackTrace() { 
      super.printStackTrace();
      if (nestedException != null) {
          nestedException.printStackTrace();
      }
  }
    
  public void printStackTrace(PrintStream ps) {
      super.printStackTrace(ps);
      if (nestedException != null) {
          nestedException.printStackTrace(ps);
      }
  }
    
  public void printStackTrace(PrintWriter pw) {
      super.printStackTrace(pw);
      if (nestedException != null) {
          nestedException.printStackTrace(pw);
      }
  }
}
