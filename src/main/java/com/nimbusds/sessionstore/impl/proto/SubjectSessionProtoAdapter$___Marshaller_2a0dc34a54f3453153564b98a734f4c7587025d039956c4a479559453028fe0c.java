/*
 * Reads and writes SubjectSession objects as a protobuf message whose only field, number 1, is a
 * string. Field 1 holds whatever the SubjectSessionProtoAdapter produces from the session, and
 * create rebuilds the session from that string. read collects field 1 until the end tag and skips
 * any other field. write leaves the message empty when the adapter returns null.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.sessionstore.SubjectSession;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

/**
 * Infinispan ProtoStream marshaller / unmarshaller for {@link SubjectSession}
 * objects.
 */
public final class SubjectSessionProtoAdapter$___Marshaller_2a0dc34a54f3453153564b98a734f4c7587025d039956c4a479559453028fe0c
    extends GeneratedMarshallerBase
    implements ProtobufTagMarshaller<SubjectSession> {
    
    
    /**
     * The `com.nimbusds.sessionstore.impl.proto.SubjectSessionProtoAdapter` instance.
     */
    private final SubjectSessionProtoAdapter adapter;
    
    
    /**
     * Creates Infinispan ProtoStream marshaller / unmarshaller for
     * {@link SubjectSession} objects.
     */
    public SubjectSessionProtoAdapter$___Marshaller_2a0dc34a54f3453153564b98a734f4c7587025d039956c4a479559453028fe0c() {
        adapter = new SubjectSessionProtoAdapter();
    }
    
    
    @Override
    public Class<SubjectSession> getJavaClass() {
        return SubjectSession.class;
    }
    
    
    @Override
    public String getTypeName() {
        return "com.nimbusds.protostream.session_store.SubjectSession";
    }
    
    
    @Override
    public SubjectSession read(final ReadContext ctx) 
        throws IOException {

        final TagReader in = ctx.getReader();

        // If field 1 never appears, this stays null and create receives null. If it appears
        // several times, only the last value is kept.
        String value = null;
    
    
        // Read the fields
        boolean done = false;
        while (!done) {
            int tag = in.readTag();
            switch (tag) {
            // A tag of 0 means no more fields remain in the message.
            case 0:
                done = true;
                break;
            // Tag 10 encodes field 1 with wire type 2 as (1 << 3) | 2, matching writeString(1, …)
            // in write.
            case 10:
                
                value = in.readString();
    
                break;
            default:
                // Skipping keeps the reader aligned past fields this marshaller does not know.
                // When skipField returns false, as on an end-group tag, reading stops.
                if (!in.skipField(tag)) {
                    done = true;
                }
            }
        }

        // Create the model object
        return adapter.create(value);
    }
    
    
    @Override
    public void write(final WriteContext ctx, final SubjectSession model) 
        throws java.io.IOException {

        final TagWriter out = ctx.getWriter();
    
        // Extract the fields
        SubjectSession object = model;
        String string = adapter.getValue(object);
    
        // A null string from the adapter produces an empty message rather than an error.
        if (string != null) {
            out.writeString(1, string);
        }

    }
}
