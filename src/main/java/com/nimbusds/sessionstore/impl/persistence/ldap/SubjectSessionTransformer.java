/*
 * Converts session cache entries, keyed by session key string, into LDAP entries and back.
 * toLDAPEntry writes the key as the RDN, timestamps as LDAP generalized time, lifetimes as decimal
 * strings, and the ACR, AMR, claims, relying parties and data only when present; toInfinispanEntry
 * reverses each mapping and also rebuilds Infinispan metadata from the stored creation and access
 * times and lifetimes. The modifiable set lists the attributes reported as changeable on an
 * existing entry; the key, subject and creation time are not among them.
 */
package com.nimbusds.sessionstore.impl.persistence.ldap;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.persistence.LastAccessTimeResolver;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.util.StaticUtils;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;

/**
 * LDAP entry transformer for {@link SubjectSession} instances.
 */
@ThreadSafe
public class SubjectSessionTransformer implements LDAPEntryTransformer<String, SubjectSession> {


	/**
	 * The modifiable LDAP attributes.
	 */
	private static final Set<String> MODIFIABLE_ATTRIBUTES = Set.of(
		SubjectSessionLDAPAttributes.AUTHENTICATED,
		SubjectSessionLDAPAttributes.ACCESSED,
		SubjectSessionLDAPAttributes.MAX_LIFE,
		SubjectSessionLDAPAttributes.AUTH_LIFE,
		SubjectSessionLDAPAttributes.MAX_IDLE,
		SubjectSessionLDAPAttributes.ACR,
		SubjectSessionLDAPAttributes.AMR,
		SubjectSessionLDAPAttributes.CLAIMS,
		SubjectSessionLDAPAttributes.RELYING_PARTY,
		SubjectSessionLDAPAttributes.DATA
	);


	@Override
	public Set<String> getModifiableAttributes() {
		// The set was built with Set.of, so callers get an unmodifiable view and cannot alter it.
		return MODIFIABLE_ATTRIBUTES;
	}


	@Override
	public boolean includesAttributesWithOptions() {
		return false;
	}


	@Override
	public RDN resolveRDN(final String key) {
		// Single-valued RDN: key abc gives sessionKey=abc under the base DN.
		return new RDN(SubjectSessionLDAPAttributes.SESSION_KEY, key);
	}


	@Override
	public LDAPEntry toLDAPEntry(final DN baseDN, final InfinispanEntry<String, SubjectSession> infinispanEntry) {

		DN entryDN = new DN(resolveRDN(infinispanEntry.getKey()), baseDN);

		SubjectSession session = infinispanEntry.getValue();

		Collection<Attribute> attrs = new LinkedList<>();

		attrs.add(new Attribute("objectClass", SubjectSessionLDAPAttributes.OBJECT_CLASSES));
		// The key is also stored as an attribute because toInfinispanEntry reads it from there,
		// not from the DN.
		attrs.add(new Attribute(SubjectSessionLDAPAttributes.SESSION_KEY, infinispanEntry.getKey()));

		// Instants pass through Date because encodeGeneralizedTime takes a Date; the UTC string it
		// produces is what getAttributeValueAsDate parses on read.
		String createdTsIso = StaticUtils.encodeGeneralizedTime(Date.from(session.getCreationTime()));
		// The authentication time comes from the subject authentication object, not from the
		// session's own fields.
		String authTsIso = StaticUtils.encodeGeneralizedTime(Date.from(session.getSubjectAuthentication().getTime()));
		// ACCESSED is the last access time from the cache metadata.
		String accessedTsIso = StaticUtils.encodeGeneralizedTime(Date.from(LastAccessTimeResolver.resolveLastAccessTime(infinispanEntry)));

		attrs.add(new Attribute(SubjectSessionLDAPAttributes.SUB, session.getSubject().getValue()));
		attrs.add(new Attribute(SubjectSessionLDAPAttributes.CREATED, createdTsIso));
		attrs.add(new Attribute(SubjectSessionLDAPAttributes.AUTHENTICATED, authTsIso));
		attrs.add(new Attribute(SubjectSessionLDAPAttributes.ACCESSED, accessedTsIso));
		// Lifetimes are written as decimal strings; toInfinispanEntry reads them back as minutes
		// for the cache lifespan and max idle.
		attrs.add(new Attribute(SubjectSessionLDAPAttributes.MAX_LIFE, "" + session.getMaxLifetime()));
		attrs.add(new Attribute(SubjectSessionLDAPAttributes.AUTH_LIFE, "" + session.getAuthLifetime()));
		attrs.add(new Attribute(SubjectSessionLDAPAttributes.MAX_IDLE, "" + session.getMaxIdleTime()));

		if (session.getSubjectAuthentication().getACR() != null) {
			attrs.add(new Attribute(SubjectSessionLDAPAttributes.ACR, session.getSubjectAuthentication().getACR().getValue()));
		}

		// An empty AMR list is skipped like a null one, so it reads back as null rather than as an
		// empty list.
		if (CollectionUtils.isNotEmpty(session.getSubjectAuthentication().getAMRList())) {
			List<String> amrValues = new LinkedList<>();
			session.getSubjectAuthentication().getAMRList().forEach(amr -> amrValues.add(amr.getValue()));
			attrs.add(new Attribute(SubjectSessionLDAPAttributes.AMR, amrValues));
		}

		// Claims and data are stored as JSON text and omitted entirely when null.
		if (session.getClaims() != null) {
			attrs.add(new Attribute(SubjectSessionLDAPAttributes.CLAIMS, JSON.toJSON(session.getClaims())));
		}

		// Relying parties become one multi-valued attribute with a value per client ID; an empty
		// collection writes nothing.
		if (CollectionUtils.isNotEmpty(session.getRelyingParties())) {
			List<String> rpValues = new LinkedList<>();
			session.getRelyingParties().forEach(clientID -> rpValues.add(clientID.getValue()));
			attrs.add(new Attribute(SubjectSessionLDAPAttributes.RELYING_PARTY, rpValues));
		}

		if (session.getData() != null) {
			attrs.add(new Attribute(SubjectSessionLDAPAttributes.DATA, JSON.toJSON(session.getData())));
		}

		return new LDAPEntry(new ReadOnlyEntry(entryDN, attrs), LDAPWriteStrategy.TRY_LDAP_ADD_FIRST);
	}


	@Override
	public InfinispanEntry<String, SubjectSession> toInfinispanEntry(final LDAPEntry ldapEntry) {

		String key = ldapEntry.getEntry().getAttributeValue(SubjectSessionLDAPAttributes.SESSION_KEY);

		Subject subject = new Subject(ldapEntry.getEntry().getAttributeValue(SubjectSessionLDAPAttributes.SUB));
		// The session's authentication time comes from the AUTHENTICATED attribute.
		Instant authTime = ldapEntry.getEntry().getAttributeValueAsDate(SubjectSessionLDAPAttributes.AUTHENTICATED).toInstant();

		ACR acr = null;
		if (ldapEntry.getEntry().hasAttribute(SubjectSessionLDAPAttributes.ACR)) {
			acr = new ACR(ldapEntry.getEntry().getAttributeValue(SubjectSessionLDAPAttributes.ACR));
		}

		List<AMR> amrList = null;
		// Without the AMR attribute amrList stays null, matching what toLDAPEntry omits.
		if (ldapEntry.getEntry().hasAttribute(SubjectSessionLDAPAttributes.AMR)) {
			String[] values = ldapEntry.getEntry().getAttributeValues(SubjectSessionLDAPAttributes.AMR);
			amrList = new LinkedList<>();
			for (String amrValue: values) {
				amrList.add(new AMR(amrValue));
			}
		}

		SubjectAuthentication subjectAuth = new SubjectAuthentication(subject, authTime, acr, amrList);

		// getAttributeValueAsDate returns null when the attribute is missing or unparseable, so a
		// missing CREATED or ACCESSED value fails with NullPointerException at toInstant.
		Instant created = ldapEntry.getEntry().getAttributeValueAsDate(SubjectSessionLDAPAttributes.CREATED).toInstant();
		Instant accessed = ldapEntry.getEntry().getAttributeValueAsDate(SubjectSessionLDAPAttributes.ACCESSED).toInstant();

		// Like the dates, a missing or non-numeric lifetime yields a null Integer and unboxing it
		// throws NullPointerException.
		int maxLife = ldapEntry.getEntry().getAttributeValueAsInteger(SubjectSessionLDAPAttributes.MAX_LIFE);
		int authLife = ldapEntry.getEntry().getAttributeValueAsInteger(SubjectSessionLDAPAttributes.AUTH_LIFE);
		int maxIdle = ldapEntry.getEntry().getAttributeValueAsInteger(SubjectSessionLDAPAttributes.MAX_IDLE);

		JSONObject claims = null;
		if (ldapEntry.getEntry().hasAttribute(SubjectSessionLDAPAttributes.CLAIMS)) {
			try {
				// Malformed JSON is rethrown as Infinispan's unchecked PersistenceException
				// because this method declares no checked exceptions.
				claims = JSONObjectUtils.parse(ldapEntry.getEntry().getAttributeValue(SubjectSessionLDAPAttributes.CLAIMS));
			} catch (ParseException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}

		JSONObject data = null;
		if (ldapEntry.getEntry().hasAttribute(SubjectSessionLDAPAttributes.DATA)) {
			try {
				data = JSONObjectUtils.parse(ldapEntry.getEntry().getAttributeValue(SubjectSessionLDAPAttributes.DATA));
			} catch (ParseException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}

		// The last access time is not part of the session; it only feeds the metadata below.
		SubjectSession session = new SubjectSession(subjectAuth, created, maxLife, authLife, maxIdle, claims, data);

		if (ldapEntry.getEntry().hasAttribute(SubjectSessionLDAPAttributes.RELYING_PARTY)) {
			String[] values = ldapEntry.getEntry().getAttributeValues(SubjectSessionLDAPAttributes.RELYING_PARTY);
			for (String rpValue: values) {
				// Relying parties are not a constructor argument, so they are added through
				// getRelyingParties after the session is built.
				session.getRelyingParties().add(new ClientID(rpValue));
			}
		}

		// With maxLife 60 and maxIdle 15 the entry gets a 60-minute lifespan and 15-minute max
		// idle, counted from the stored created and lastUsed epoch millis rather than from the
		// time of loading.
		InternalMetadata metadata = new InternalMetadataBuilder()
			.created(created.toEpochMilli())
			.lastUsed(accessed.toEpochMilli()).lifespan(maxLife, TimeUnit.MINUTES).maxIdle(maxIdle, TimeUnit.MINUTES)
			.build();

		return new InfinispanEntry<>(key, session, metadata);
	}
}
