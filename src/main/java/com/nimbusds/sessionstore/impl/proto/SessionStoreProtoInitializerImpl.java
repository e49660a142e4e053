/*
 * Supplies the session store's ProtoStream schema, loaded from the classpath resource
 * /protostream/session-store.proto, and registers it in a SerializationContext together with four
 * marshallers. registerSchema registers the file text from getProtoFile under the name returned by
 * getProtoFileName. registerMarshallers then adds the marshallers whose type names point at
 * messages in that schema, so the schema is expected to be in the context first.
 */
package com.nimbusds.sessionstore.impl.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.impl.ResourceUtils;

/**
 * Infinispan ProtoStream initializer for the subject session store 
 * implementation.
 */
public class SessionStoreProtoInitializerImpl implements SessionStoreProtoInitializer {
    
    
    @Override
    public String getProtoFileName() {
        
        return "session-store.proto";
    }
    
    
    @Override
    public String getProtoFile() {
        
        return ResourceUtils.getResourceAsString(this.getClass(), "/protostream/session-store.proto");
    }


    @Override
    public Reader getProtoFileReader() {

        // Reads the same resource as getProtoFile, but as a character stream instead of a whole
        // string.
        return ResourceUtils.getResourceAsReader(this.getClass(), "/protostream/session-store.proto");
    }


    @Override
    public void registerSchema(final SerializationContext serCtx) {

        serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
    }


    @Override
    public void registerMarshallers(final SerializationContext serCtx) {

        // Each marshaller is a new, independent instance; the four cover SubjectKey,
        // SubjectSession, Base64URL and SessionKey.
        serCtx.registerMarshaller(new SubjectKeyProtoAdapter$___Marshaller_769c6e6ba219ed05125604466cf3d5022550ad220d59681ccbd0a9090b46753e());
        serCtx.registerMarshaller(new SubjectSessionProtoAdapter$___Marshaller_2a0dc34a54f3453153564b98a734f4c7587025d039956c4a479559453028fe0c());
        serCtx.registerMarshaller(new Base64URLProtoAdapter$___Marshaller_c0df7c9e72afe315b584c090d9dd123cc4d62a5ad497452f1e0e63543ca11e93());
        serCtx.registerMarshaller(new SessionKeyProtoAdapter$___Marshaller_df3393c3a65fc9d410e035c32e4e10512602b3f63ddbe502991b32fe6cb6420f());
    }
}
