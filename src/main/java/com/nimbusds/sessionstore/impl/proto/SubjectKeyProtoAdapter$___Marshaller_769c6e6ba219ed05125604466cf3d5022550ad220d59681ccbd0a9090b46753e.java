/*
 * Serializes SubjectKey objects as a protobuf message with one string field, field 1, and builds
 * them back from it. A SubjectKeyProtoAdapter created in the constructor does the conversion,
 * supplying the string via getValue and building the object via create. read loops over tags until
 * the end of the message, skipping unknown fields. write emits nothing when the adapter yields
 * null, so such a key round-trips to an empty message and back to create(null).
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.sessionstore.impl.SubjectKey;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

/**
 * Infinispan ProtoStream marshaller / unmarshaller for {@link SubjectKey}
 * objects.
 */
public final class SubjectKeyProtoAdapter$___Marshaller_769c6e6ba219ed05125604466cf3d5022550ad220d59681ccbd0a9090b46753e
    extends GeneratedMarshallerBase
    implements ProtobufTagMarshaller<SubjectKey> {
    
    
    /**
     * The `com.nimbusds.sessionstore.impl.proto.SubjectKeyProtoAdapter` instance.
     */
    private final SubjectKeyProtoAdapter adapter;
    
    
    /**
     * Creates Infinispan ProtoStream marshaller / unmarshaller for
     * {@link SubjectKey} objects.
     */
    public SubjectKeyProtoAdapter$___Marshaller_769c6e6ba219ed05125604466cf3d5022550ad220d59681ccbd0a9090b46753e() {
        adapter = new SubjectKeyProtoAdapter();
    }
    
    
    @Override
    public Class<SubjectKey> getJavaClass() {
        return SubjectKey.class;
    }
    
    
    @Override
    public String getTypeName() {
        return "com.nimbusds.protostream.session_store.SubjectKey";
    }
    
    
    @Override
    public SubjectKey read(final ReadContext ctx) 
        throws IOException {

        final TagReader in = ctx.getReader();

        // Holds the last field-1 string read. If the message has no field 1, it is still null when
        // create is called.
        String value = null;
    
    
        // Read the fields
        boolean done = false;
        while (!done) {
            int tag = in.readTag();
            switch (tag) {
            // Tag 0 signals the end of the message.
            case 0:
                done = true;
                break;
            // 10 equals (1 << 3) | 2: field 1 with the length-delimited wire type that write
            // produces through writeString(1, …).
            case 10:
                
                value = in.readString();
    
                break;
            default:
                // Unrecognised fields are skipped rather than rejected, so newer data with added
                // fields still reads. A false return, as for an end-group tag, stops the loop.
                if (!in.skipField(tag)) {
                    done = true;
                }
            }
        }

        // Create the model object
        return adapter.create(value);
    }
    
    
    @Override
    public void write(final WriteContext ctx, final SubjectKey model) 
        throws java.io.IOException {

        final TagWriter out = ctx.getWriter();
    
        // Extract the fields
        SubjectKey object = model;
        String string = adapter.getValue(object);
    
        // With a null string, no field is written, and read of that message yields create(null).
        if (string != null) {
            out.writeString(1, string);
        }

    }
}
