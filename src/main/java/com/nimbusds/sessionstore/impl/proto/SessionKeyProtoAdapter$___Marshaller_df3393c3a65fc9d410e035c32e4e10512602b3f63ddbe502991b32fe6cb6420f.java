/*
 * Maps SessionKey objects to a one-field protobuf message and back, with a SessionKeyProtoAdapter
 * supplying the string form in both directions. On read, the tag loop collects field 1 and ignores
 * everything else. The resulting string, or null if field 1 never appeared, goes to the adapter's
 * create. On write, the adapter's string is emitted as field 1 unless it is null, in which case
 * the message stays empty.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.sessionstore.impl.SessionKey;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

/**
 * Infinispan ProtoStream marshaller / unmarshaller for {@link SessionKey}
 * objects.
 */
public final class SessionKeyProtoAdapter$___Marshaller_df3393c3a65fc9d410e035c32e4e10512602b3f63ddbe502991b32fe6cb6420f
	extends GeneratedMarshallerBase
	implements ProtobufTagMarshaller<SessionKey> {


	/**
	 * The `com.nimbusds.sessionstore.impl.proto.SessionKeyProtoAdapter`
	 * instance.
	 */
	private final SessionKeyProtoAdapter adapter;


	/**
	 * Creates Infinispan ProtoStream marshaller / unmarshaller for
	 * {@link SessionKey} objects.
	 */
	public SessionKeyProtoAdapter$___Marshaller_df3393c3a65fc9d410e035c32e4e10512602b3f63ddbe502991b32fe6cb6420f() {
		adapter = new SessionKeyProtoAdapter();
	}


	@Override
	public Class<SessionKey> getJavaClass() {
		return SessionKey.class;
	}


	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.session_store.SessionKey";
	}


	@Override
	public SessionKey read(final ReadContext ctx)
		throws IOException {

		final TagReader in = ctx.getReader();

		// Stays null when the message carries no field 1, and create then receives null; if field
		// 1 occurs twice, the later value wins.
		String value = null;

		// Read the fields
		boolean done = false;
		while (!done) {
			int tag = in.readTag();
			switch (tag) {
				// readTag returns 0 when the reader reaches the end of the message, which ends the
				// loop.
				case 0:
					done = true;
					break;
				case 10:

					value = in.readString();
					break;
				default:
					// Unknown fields are skipped so that messages with extra fields still read.
					// skipField returns false on an end-group tag, which also ends the loop.
					if (!in.skipField(tag)) {
						done = true;
					}
			}
		}

		// Create the model object
		return adapter.create(value);
	}


	@Override
	public void write(final WriteContext ctx, final SessionKey model)
		throws java.io.IOException {

		final TagWriter out = ctx.getWriter();

		// Extract the fields
		SessionKey object = model;
		String string = adapter.getValue(object);

		if (string != null) {
			out.writeString(1, string);
		}

	}
}
