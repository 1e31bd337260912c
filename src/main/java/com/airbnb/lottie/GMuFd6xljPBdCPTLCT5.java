package com.airbnb.lottie;

public class GMuFd6xljPBdCPTLCT5 {

  /**
   * No value is ever returned; every call throws.
   */
  public final String oyuyvXAEUEBw7rm(String layerName) {
    // Always fails with a NullPointerException.
    throw null;
  }
}
