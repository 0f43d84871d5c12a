package com.example.libs;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
