/*
 * Captures a screen together with an attachment's name, token and timestamp, then answers as a
 * BooleanSupplier whether the screen still shows that same attachment.
 */
package com.ixtetix.android;

import java.util.function.BooleanSupplier;

public final class GroupScreenCondition implements BooleanSupplier {
  public final GroupScreen screen;
  public final String name;
  public final String token;
  public final long timestamp;

  public GroupScreenCondition(GroupScreen screen, String name, String token, long timestamp) {
    this.screen = screen;
    this.name = name;
    this.token = token;
    this.timestamp = timestamp;
  }

  @Override public boolean getAsBoolean() {
    return screen.sameAttachment(name, token, timestamp);
  }
}
