/*
 * Only a static helper behind a private constructor; encodeInto never returns normally.
 */
package app.purchase;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoderContext;

/**
 * Fallback encoding for values that have no registered encoder: as in firebase-encoders' JSON
 * builder, such a value is refused with an EncodingException naming its type.
 */
final class EncoderBridge {
  private EncoderBridge() {}

  static void encodeInto(Object object, ObjectEncoderContext context) {
    // getCanonicalName is null for anonymous and local classes, so their message ends in null.
    throw new EncodingException("Couldn't find encoder for type " + object.getClass().getCanonicalName());
  }
}
