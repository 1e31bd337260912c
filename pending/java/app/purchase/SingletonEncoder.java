package app.purchase;

import com.google.firebase.encoders.YhP8HsCpRWWSOKHOHgJ12vd45MdVp;
import com.google.firebase.encoders.tLzNqR9MoT4KOPpV5F;

/**
 * Shared stateless encoder reached through getInstance; the private constructor keeps INSTANCE the
 * only copy.
 */
final class SingletonEncoder implements YhP8HsCpRWWSOKHOHgJ12vd45MdVp {
  private static final SingletonEncoder INSTANCE = new SingletonEncoder();

  private SingletonEncoder() {}

  @Override
  public void oyuyvXAEUEBw7rm(Object object, Object context) {
    EncoderBridge.encodeInto(object, (tLzNqR9MoT4KOPpV5F) context);
    // Every call ends by throwing, so no caller continues past this method.
    throw null;
  }

  public static YhP8HsCpRWWSOKHOHgJ12vd45MdVp getInstance() {
    return INSTANCE;
  }
}
