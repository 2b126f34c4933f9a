/*
 * Encoder that never writes anything: each encode call throws an EncodingException naming the
 * value's canonical class as having no encoder, and one shared instance is kept in a static
 * constant.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class b implements ObjectEncoder<Object> {

  public static final b a = new b();

  private b() {}

  @Override
  public final void encode(Object obj, ObjectEncoderContext context) throws IOException {
    throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
  }
}
