/*
 * Provides one shared ObjectEncoder that casts each context to ObjectEncoderContext and passes it,
 * with the object, to EncoderBridge.encodeInto.
 */
package app.purchase;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

final class SingletonEncoder implements ObjectEncoder {
  private static final SingletonEncoder INSTANCE = new SingletonEncoder();

  private SingletonEncoder() {}

  @Override
  public void encode(Object object, Object context) {
    // A context of any other type fails here with a ClassCastException.
    EncoderBridge.encodeInto(object, (ObjectEncoderContext) context);
    throw null;
  }

  public static ObjectEncoder getInstance() {
    return INSTANCE;
  }
}
