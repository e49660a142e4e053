package com.nimbusds.sessionstore.impl.persistence.ldap;

import net.jcip.annotations.Immutable;

/**
 * LDAP attributes used for {@link SubjectSession} storage.
 */
@Immutable
public interface SubjectSessionLDAPAttributes {


	/**
	 * Optional object classes.
	 */
	String[] OBJECT_CLASSES = {"top", "subjectSession"};


	/**
	 * The {@link SubjectSession#getSessionKey() session key} attribute.
	 * Part of the RDN.
	 */
	String SESSION_KEY = "sessionKey";


	/**
	 * The {@link SubjectSession#getSubject() subject} attribute.
	 */
	String SUB = "sessionSubject";


	/**
	 * The {@link SubjectSession#getCreationTime() session creation time}
	 * attribute.
	 */
	String CREATED = "sessionCreationDate";


	/**
	 * The {@link SubjectSession#getLastAccessTime() session last access time}
	 * attribute.
	 */
	String ACCESSED = "sessionLastAccessDate";


	/**
	 * The {@link SubjectSession#getAuthenticationTime() authentication time}
	 * attribute.
	 */
	String AUTHENTICATED = "sessionAuthDate";


	/**
	 * The {@link SubjectAuthentication#getACR() ACR} attribute.
	 */
	String ACR = "sessionACR";


	/**
	 * The {@link com.nimbusds.sessionstore.SubjectAuthentication#getAMRList() AMR}
	 * attribute.
	 */
	String AMR = "sessionAMR";


	/**
	 * The {@link SubjectSession#getMaxLifetime() maximum session lifetime}
	 * attribute.
	 */
	String MAX_LIFE = "sessionMaxLife";


	/**
	 * The {@link SubjectSession#getAuthLifetime() authentication lifetime}
	 * attribute.
	 */
	String AUTH_LIFE = "sessionAuthLife";


	/**
	 * The {@link SubjectSession#getMaxIdleTime() maximum session idle time}
	 * attribute.
	 */
	String MAX_IDLE = "sessionMaxIdle";


	/**
	 * The {@link SubjectSession#getClaims() claims} attribute.
	 */
	String CLAIMS = "sessionClaims";


	/**
	 * The {@link SubjectSession#getRelyingParties() relying parties}
	 * attribute.
	 */
	String RELYING_PARTY = "sessionRelyingParty";


	/**
	 * The {@link SubjectSession#getData() data} attribute.
	 */
	String DATA = "sessionData";
}
