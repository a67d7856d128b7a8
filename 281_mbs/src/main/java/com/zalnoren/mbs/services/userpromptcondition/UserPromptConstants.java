package com.zalnoren.mbs.services.userpromptcondition;

/**
 * Collection of all the available answer values.
 *
 */
public interface UserPromptConstants {

  /** The permission will, with this answer, be granted only once */
  public final static int ONESHOT_YES = 0;
  /** The permission will, with this answer, be denied only once */
  public final static int ONESHOT_NO = 1;
  /** The permission will, with this answer, be denied everytime during this generation */
  public final static int ONESHOT_NEVER = 2;
  /** The permission will, with this answer, be granted during this generation */
  public final static int SESSION_YES = 3;
  /** The permission will, with this answer, be denied during this generation */
  public final static int SESSION_NO = 4;
  /** The permission will, with this answer, be denied everytime */
  public final static int SESSION_NEVER = 5;
  /** The permission will, with this answer, be granted everytime without asking during this bundle version */
  public final static int BLANKET_ALWAYS = 6;
  /** The permission will, with this answer, be denied everytime without asking during this bundle version */
  public final static int BLANKET_NEVER = 7;
}
