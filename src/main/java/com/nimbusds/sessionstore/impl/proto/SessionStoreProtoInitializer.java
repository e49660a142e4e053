package com.nimbusds.sessionstore.impl.proto;

import org.infinispan.protostream.GeneratedSchema;

/**
 * Infinispan ProtoStream schema and marshallers of the subject session store
 * implementation.
 */
public interface SessionStoreProtoInitializer extends GeneratedSchema {
}
