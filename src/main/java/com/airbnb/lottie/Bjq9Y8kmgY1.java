/*
 * Callback interface whose single method receives a LottieComposition.
 */
package com.airbnb.lottie;

public interface Bjq9Y8kmgY1 {
  void oyuyvXAEUEBw7rm(LottieComposition composition);
}
