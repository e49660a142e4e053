/*
 * Maps subject-index cache entries, whose key is a subject plus session number and whose value is
 * a session key string, to and from LDAP entries. resolveRDN builds a two-valued RDN from the
 * subject and number, toLDAPEntry places that RDN under the base DN and adds the subject, number
 * and session key as attributes, and toInfinispanEntry reads the same three attributes back. The
 * tenant ID of the key is not written, so keys rebuilt from LDAP carry a null tenant.
 */
package com.nimbusds.sessionstore.impl.persistence.ldap;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * LDAP entry transformer for {@link SubjectKey subject to session number}
 * indexes.
 */
@ThreadSafe
public class SubjectIndexTransformer implements LDAPEntryTransformer<SubjectKey,String> {


	/**
	 * No modifiable attributes.
	 */
	@Override
	public Set<String> getModifiableAttributes() {
		return Collections.emptySet();
	}


	/**
	 * No attributes with options.
	 */
	@Override
	public boolean includesAttributesWithOptions() {
		return false;
	}


	@Override
	public RDN resolveRDN(final SubjectKey key) {
		// Multi-valued RDN: subject alice with session number 2 gives
		// sessionSubject=alice+sessionN=2, so each subject and number pair has its own entry under
		// the base DN.
		return new RDN(
			new String[]{SubjectIndexLDAPAttributes.SUB, SubjectIndexLDAPAttributes.N},
			new String[]{key.getSubject().getValue(), "" + key.getSessionNumber()}
		);
	}


	@Override
	public LDAPEntry toLDAPEntry(final DN baseDN, final InfinispanEntry<SubjectKey, String> infinispanEntry) {

		DN entryDN = new DN(resolveRDN(infinispanEntry.getKey()), baseDN);

		Collection<Attribute> attrs = new LinkedList<>();

		attrs.add(new Attribute("objectClass", SubjectIndexLDAPAttributes.OBJECT_CLASSES));
		attrs.add(new Attribute(SubjectIndexLDAPAttributes.SUB, infinispanEntry.getKey().getSubject().getValue()));
		// The number is stored as its decimal string, which getAttributeValueAsInteger parses back
		// on read.
		attrs.add(new Attribute(SubjectIndexLDAPAttributes.N, "" + infinispanEntry.getKey().getSessionNumber()));
		attrs.add(new Attribute(SubjectIndexLDAPAttributes.SESSION_KEY, infinispanEntry.getValue()));

		return new LDAPEntry(new ReadOnlyEntry(entryDN, attrs), LDAPWriteStrategy.TRY_LDAP_ADD_FIRST);
	}


	@Override
	public InfinispanEntry<SubjectKey, String> toInfinispanEntry(final LDAPEntry ldapEntry) {

		Subject subject = new Subject(ldapEntry.getEntry().getAttributeValue(SubjectIndexLDAPAttributes.SUB));
		// getAttributeValueAsInteger returns null when the attribute is missing or not an integer,
		// and unboxing that into an int throws NullPointerException.
		int sessionN = ldapEntry.getEntry().getAttributeValueAsInteger(SubjectIndexLDAPAttributes.N);

		String sessionKey = ldapEntry.getEntry().getAttributeValue(SubjectIndexLDAPAttributes.SESSION_KEY);

		// Both the tenant slot of the key and the metadata argument are null, so nothing about
		// expiry is restored from LDAP for index entries.
		return new InfinispanEntry<>(new SubjectKey(subject, sessionN, null), sessionKey, null);
	}
}
