package com.nimbusds.sessionstore.impl.persistence.ldap;

import net.jcip.annotations.Immutable;

/**
 * LDAP attributes used for {@link SubjectKey subject to session number}
 * indexing.
 */
@Immutable
public interface SubjectIndexLDAPAttributes {


	/**
	 * Optional object classes.
	 */
	String[] OBJECT_CLASSES = {"top", "subjectIndex"};


	/**
	 * The {@link com.nimbusds.sessionstore.impl.SubjectKey#getSubject()
	 * subject} attribute. Part of the RDN.
	 */
	String SUB = "sessionSubject";


	/**
	 * The {@link com.nimbusds.sessionstore.impl.SubjectKey#getSessionNumber()
	 * session number} attribute. Part of the RDN.
	 */
	String N = "sessionN";


	// The session key
	String SESSION_KEY = "sessionKey";
}
