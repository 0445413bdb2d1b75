package com.brivovik.player.hymnlite;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
