/*
 * Converts Base64URL values to and from a protobuf message with a single string field, field 1,
 * and passes both directions through a Base64URLProtoAdapter that the marshaller keeps for its
 * whole life. read walks the tags until the end of the message, keeps the last field-1 string it
 * sees, and gives it to the adapter's create. write asks the adapter for the string and emits
 * field 1 only when that string is non-null.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.jose.util.Base64URL;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

/**
 * Infinispan ProtoStream marshaller / unmarshaller for {@link Base64URL} 
 * objects.
 */
public final class Base64URLProtoAdapter$___Marshaller_c0df7c9e72afe315b584c090d9dd123cc4d62a5ad497452f1e0e63543ca11e93
	extends GeneratedMarshallerBase
	implements ProtobufTagMarshaller<Base64URL> {


	/**
	 * The `com.nimbusds.sessionstore.impl.proto.Base64URLProtoAdapter`
	 * instance.
	 */
	private final Base64URLProtoAdapter adapter;


	/**
	 * Creates Infinispan ProtoStream marshaller / unmarshaller for
	 * {@link Base64URL} objects.
	 */
	public Base64URLProtoAdapter$___Marshaller_c0df7c9e72afe315b584c090d9dd123cc4d62a5ad497452f1e0e63543ca11e93() {
		adapter = new Base64URLProtoAdapter();
	}


	@Override
	public Class<Base64URL> getJavaClass() {
		return Base64URL.class;
	}


	@Override
	public String getTypeName() {
		// The serialization context links this marshaller to a schema message by this fully
		// qualified name, so it has to match the message declared in the registered proto file.
		return "com.nimbusds.protostream.session_store.Base64URL";
	}


	@Override
	public Base64URL read(final ReadContext ctx)
		throws IOException {

		final TagReader in = ctx.getReader();

		String value = null;

		// Read the fields
		boolean done = false;
		while (!done) {
			int tag = in.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				// Tag 10 is field number 1 with wire type 2, the length-delimited form: (1 << 3) |
				// 2 = 10. That is the form writeString(1, …) produces in write below.
				case 10:

					value = in.readString();
					break;
				default:
					if (!in.skipField(tag)) {
						done = true;
					}
			}
		}

		// Create the model object
		return adapter.create(value);
	}


	@Override
	public void write(final WriteContext ctx, final Base64URL model)
		throws java.io.IOException {

		final TagWriter out = ctx.getWriter();

		// Extract the fields
		Base64URL object = model;
		String string = adapter.getValue(object);

		if (string != null) {
			out.writeString(1, string);
		}

	}
}
