package com.telbenor.lomag.scanner.pay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
