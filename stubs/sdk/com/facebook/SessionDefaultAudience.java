// Stand-in for the Facebook SDK 3 audience setting; the stand-in session ignores it.
package com.facebook;

/**
 * Only FRIENDS exists here; the SDK enum also has NONE, ONLY_ME and EVERYONE.
 */
public enum SessionDefaultAudience { FRIENDS }
