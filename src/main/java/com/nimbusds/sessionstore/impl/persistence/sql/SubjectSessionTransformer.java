/*
 * Maps subject sessions between an Infinispan cache and a single SQL table, with one row per
 * session. init must run first: it records whether tenants are loaded and which SQL dialect is in
 * use, in inherited fields that every later method reads to choose DDL, key columns and column
 * types. toSQLRecord splits a cache key into a session ID and, in multi-tenant mode, a tenant ID,
 * then flattens the session's authentication, timing, claims, data and relying parties into
 * columns. toInfinispanEntry reverses that mapping, rebuilding the session and its cache metadata
 * and re-encoding the key. resolveSelectionConditions turns a cache key into the condition that
 * selects that same row.
 */
package com.nimbusds.sessionstore.impl.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.id.SessionKeyWithTID;
import com.nimbusds.sessionstore.impl.persistence.LastAccessTimeResolver;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.Pair;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Subject sessions transformer.
 */
@ThreadSafe
public class SubjectSessionTransformer 
	extends AbstractTransformer
	implements SQLRecordTransformer<String,SubjectSession>, SQLTableTransformer {
	
	
	/**
	 * The subject sessions table name.
	 */
	public static final String TABLE_NAME = "subject_sessions";
	
	
	/**
	 * The field name to SQL data type transformer.
	 */
	private SQLFieldTransformer fieldTransformer;
	
	
	/**
	 * The subject sessions fields.
	 */
	public static class Fields {
		
		
		/**
		 * The the session ID (key) column name.
		 */
		public static final String ID = "id";
		
		
		/**
		 * The tenant ID column name.
		 */
		public static final String TID = "tid";

		
		/**
		 * The subject (value) column name.
		 */
		public static final String SUB = "sub";
		
		
		/**
		 * The subject authentication time column name.
		 */
		public static final String AUTH_TIME = "auth_ts";
		
		
		/**
		 * The ACR column name.
		 */
		public static final String ACR = "acr";
		
		
		/**
		 * The AMR list column name.
		 */
		public static final String AMR = "amr";
		
		
		/**
		 * The creation time column name.
		 */
		public static final String CREATION_TIME = "creation_ts";
		
		
		/**
		 * The access time column name.
		 */
		public static final String ACCESS_TIME = "access_ts";
		
		
		/**
		 * The max life (lifespan) column name.
		 */
		public static final String MAX_LIFE = "max_life";
		
		
		/**
		 * The auth life column name.
		 */
		public static final String AUTH_LIFE = "auth_life";
		
		
		/**
		 * The max idle column name.
		 */
		public static final String MAX_IDLE = "max_idle";
		
		
		/**
		 * The subject claims column name.
		 */
		public static final String CLAIMS = "claims";
		
		
		/**
		 * The IDs of the relying parties column name.
		 */
		public static final String RELYING_PARTIES = "rps";
		
		
		/**
		 * The data column name.
		 */
		public static final String DATA = "data";
	}
	
	
	/**
	 * Sets the tenancy mode, dialect and dialect-bound field transformer that all other methods
	 * read, so it must be called before any of them.
	 */
	@Override
	public void init(final SQLRecordTransformer.InitParameters initParams) {

		// Tenancy is fixed once here; a multi-tenant table adds the tid column and a composite
		// key, so a table created in one mode does not match rows written in the other.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		sqlDialect = initParams.sqlDialect();
		fieldTransformer = new SQLFieldTransformer(sqlDialect);
	}
	
	
	/**
	 * Builds the DDL for the configured dialect by concatenation; in multi-tenant mode the tid
	 * column is inserted after id and the primary key becomes (id, tid), and the three duration
	 * columns default to -1.
	 */
	@Override
	public String getCreateTableStatement() {
		
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" + 
				Fields.ID + " VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? Fields.TID + " VARCHAR(50) NOT NULL, " : "") +
				Fields.SUB + " VARCHAR(500) NOT NULL, " +
				Fields.AUTH_TIME + " TIMESTAMP NOT NULL, " +
				Fields.ACR + " VARCHAR(500), " +
				Fields.AMR + " ARRAY, " +
				Fields.CREATION_TIME + " TIMESTAMP NOT NULL, " +
				Fields.ACCESS_TIME + " TIMESTAMP NOT NULL, " +
				Fields.MAX_LIFE + " BIGINT DEFAULT -1, " +
				Fields.AUTH_LIFE + " BIGINT DEFAULT -1, " +
				Fields.MAX_IDLE + " BIGINT DEFAULT -1, " +
				Fields.CLAIMS + " VARCHAR(10000), " +
				Fields.RELYING_PARTIES + " ARRAY, " +
				Fields.DATA + " VARCHAR(10000), " +
				"PRIMARY KEY (" + Fields.ID + (isMultiTenant ? ", " + Fields.TID : "") + "))";
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// MySQL stores AMR, claims, relying parties and data as JSON, defaults the timestamps
			// to CURRENT_TIMESTAMP instead of declaring them NOT NULL, and sets the table charset
			// to utf8.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" + 
				Fields.ID + " VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? Fields.TID + " VARCHAR(50) NOT NULL, " : "") +
				Fields.SUB + " VARCHAR(500) NOT NULL, " +
				Fields.AUTH_TIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				Fields.ACR + " VARCHAR(500), " +
				Fields.AMR + " JSON, " +
				Fields.CREATION_TIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				Fields.ACCESS_TIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				Fields.MAX_LIFE + " BIGINT DEFAULT -1, " +
				Fields.AUTH_LIFE + " BIGINT DEFAULT -1, " +
				Fields.MAX_IDLE + " BIGINT DEFAULT -1, " +
				Fields.CLAIMS + " JSON, " +
				Fields.RELYING_PARTIES + " JSON, " +
				Fields.DATA + " JSON, " +
				"PRIMARY KEY (" + Fields.ID + (isMultiTenant ? ", " + Fields.TID : "") + "))" +
				" CHARACTER SET = utf8";
		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			// PostgreSQL keeps AMR and relying parties as native TEXT[] arrays, claims and data as
			// JSON, and names the primary key constraint pk_subject_sessions.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" + 
				Fields.ID + " TEXT NOT NULL, " +
				(isMultiTenant ? Fields.TID + " TEXT NOT NULL, " : "") +
				Fields.SUB + " TEXT NOT NULL, " +
				Fields.AUTH_TIME + " TIMESTAMP NOT NULL, " +
				Fields.ACR + " TEXT, " +
				Fields.AMR + " TEXT[], " +
				Fields.CREATION_TIME + " TIMESTAMP NOT NULL, " +
				Fields.ACCESS_TIME + " TIMESTAMP NOT NULL, " +
				Fields.MAX_LIFE + " BIGINT DEFAULT -1, " +
				Fields.AUTH_LIFE + " BIGINT DEFAULT -1, " +
				Fields.MAX_IDLE + " BIGINT DEFAULT -1, " +
				Fields.CLAIMS + " JSON, " +
				Fields.RELYING_PARTIES + " TEXT[], " +
				Fields.DATA + " JSON, " +
				"CONSTRAINT pk_" + TABLE_NAME+ " PRIMARY KEY (" + Fields.ID + (isMultiTenant ? ", " + Fields.TID : "") + "))";
		} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
			// This CREATE TABLE has no IF NOT EXISTS clause, so the statement checks sysobjects
			// for a user table (xtype 'U') of this name; columns are narrower, durations are INT,
			// and claims and data are NVARCHAR.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME +
				" (" +
				Fields.ID + " VARCHAR(80) NOT NULL, " +
				(isMultiTenant ? Fields.TID + " VARCHAR(50) NOT NULL, " : "") +
				Fields.SUB + " VARCHAR(500) NOT NULL, " +
				Fields.AUTH_TIME + " DATETIME NOT NULL, " +
				Fields.ACR + " VARCHAR(200), " +
				Fields.AMR + " VARCHAR(200), " +
				Fields.CREATION_TIME + " DATETIME NOT NULL, " +
				Fields.ACCESS_TIME + " DATETIME NOT NULL, " +
				Fields.MAX_LIFE + " INT DEFAULT -1, " +
				Fields.AUTH_LIFE + " INT DEFAULT -1, " +
				Fields.MAX_IDLE + " INT DEFAULT -1, " +
				Fields.CLAIMS + " NVARCHAR(2000), " +
				Fields.RELYING_PARTIES + " VARCHAR(1000), " +
				Fields.DATA + " NVARCHAR(2000), " +
				"CONSTRAINT pk_" + TABLE_NAME+ " PRIMARY KEY (" + Fields.ID + (isMultiTenant ? ", " + Fields.TID : "") + "))";
		} else {
			// Only exact matches of the four dialects above are accepted, so any other dialect,
			// including other SQL Server versions, fails at table creation.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}
	
	
	/**
	 * Upgrades an existing table that predates the relying parties column by returning one ALTER
	 * statement for it; returns null when the column is already present or the dialect has no
	 * statement here.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {
		
		// The rps column is the only marker checked, so an existing table that already has it gets
		// no statements.
		if (columnNames.contains(Fields.RELYING_PARTIES)) {
			// All up to date
			return null;
		}
		
		// H2 and MySQL place the new column right after claims, while PostgreSQL appends it at the
		// end of the table.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return Collections.singletonList("ALTER TABLE IF EXISTS " + TABLE_NAME +
				" ADD COLUMN IF NOT EXISTS " + Fields.RELYING_PARTIES + " ARRAY AFTER " + Fields.CLAIMS);
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return Collections.singletonList("ALTER TABLE  " + TABLE_NAME +
				" ADD COLUMN " + Fields.RELYING_PARTIES + " JSON AFTER " + Fields.CLAIMS);
		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			return Collections.singletonList("ALTER TABLE IF EXISTS " + TABLE_NAME +
				" ADD COLUMN " + Fields.RELYING_PARTIES + " TEXT[]");
		} else {
			return null;
		}
	}
	
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	
	/**
	 * Produces the condition that matches exactly one row for a cache key.
	 */
	@Override
	public Collection<Condition> resolveSelectionConditions(final String key) {
	
		if (isMultiTenant) {
			// A multi-tenant key is decoded into (tenant, session ID) and both columns are
			// matched, so the same session ID under two tenants selects different rows.
			Pair<TID,String> keys = SessionKeyWithTID.decode(key);
			return Collections.singleton(DSL.field(Fields.ID, String.class).equal(keys.getRight()).and(DSL.field(Fields.TID, String.class).eq(keys.getLeft().getValue())));
		} else {
			return Collections.singleton(DSL.field(Fields.ID, String.class).equal(key));
		}
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<String,SubjectSession> infinispanEntry) {
		
		Map<Field<?>, Object> fields = new HashMap<>();
		
		String sessionKey;
		// Stays null in single-tenant mode; it is only read inside the isMultiTenant branches.
		TID tenantID = null;
		if (isMultiTenant) {
			Pair<TID, String> keys = SessionKeyWithTID.decode(infinispanEntry.getKey());
			sessionKey = keys.getRight();
			tenantID = keys.getLeft();
			
		} else {
			sessionKey = infinispanEntry.getKey();
		}
		
		fields.put(DSL.field(Fields.ID), sessionKey);
		
		if (isMultiTenant) {
			fields.put(DSL.field(Fields.TID), tenantID.getValue());
		}
		
		SubjectSession subjectSession = infinispanEntry.getValue();
		
		fields.put(DSL.field(Fields.SUB), subjectSession.getSubject().getValue());
		// The authentication instant is stored through its epoch milliseconds, for example an
		// instant 1000 ms after the epoch becomes Timestamp(1000).
		fields.put(DSL.field(Fields.AUTH_TIME), new Timestamp(subjectSession.getSubjectAuthentication().getTime().toEpochMilli()));
		
		fields.put(DSL.field(Fields.ACR), SQLFieldTransformer.toString(subjectSession.getSubjectAuthentication().getACR()));
		// Collections go through the dialect-bound transformer instance because the AMR and rps
		// columns are arrays, JSON or plain strings depending on the dialect.
		fields.put(DSL.field(Fields.AMR), fieldTransformer.toSQLCollection(subjectSession.getSubjectAuthentication().getAMRList()));
		
		fields.put(DSL.field(Fields.CREATION_TIME), SQLFieldTransformer.toTimestamp(subjectSession.getCreationTime()));
		// The access time is resolved from the whole Infinispan entry rather than from the session
		// object.
		fields.put(DSL.field(Fields.ACCESS_TIME), SQLFieldTransformer.toTimestamp(LastAccessTimeResolver.resolveLastAccessTime(infinispanEntry)));
		
		// Durations are written as stored; toInfinispanEntry later reads max_life and max_idle
		// back as minutes.
		fields.put(DSL.field(Fields.MAX_LIFE), subjectSession.getMaxLifetime());
		fields.put(DSL.field(Fields.AUTH_LIFE), subjectSession.getAuthLifetime());
		fields.put(DSL.field(Fields.MAX_IDLE), subjectSession.getMaxIdleTime());
		
		// Compares dialect families so that every SQL Server dialect binds claims with the
		// NVARCHAR type, matching the NVARCHAR columns in that DDL.
		if (SQLDialect.SQLSERVER2016.family().equals(sqlDialect.family())) {
			fields.put(DSL.field(Fields.CLAIMS, CustomSQLDataTypes.SQLSERVER_NVARCHAR), SQLFieldTransformer.toSQLString(subjectSession.getClaims()));
		} else {
			fields.put(DSL.field(Fields.CLAIMS), SQLFieldTransformer.toSQLString(subjectSession.getClaims()));
		}
		
		fields.put(DSL.field(Fields.RELYING_PARTIES), fieldTransformer.toSQLCollection(subjectSession.getRelyingParties()));
		
		if (SQLDialect.SQLSERVER2016.family().equals(sqlDialect.family())) {
			fields.put(DSL.field(Fields.DATA, CustomSQLDataTypes.SQLSERVER_NVARCHAR), SQLFieldTransformer.toSQLString(subjectSession.getData()));
		} else {
			fields.put(DSL.field(Fields.DATA), SQLFieldTransformer.toSQLString(subjectSession.getData()));
		}
		
		// The key columns declared here must match the primary key in the DDL: (id, tid) for
		// multi-tenant tables, id alone otherwise.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(Arrays.asList(DSL.field(Fields.ID), DSL.field(Fields.TID)), fields);
		} else {
			return new ImmutableSQLRecord(Fields.ID, fields);
		}
	}
	
	
	@Override
	public InfinispanEntry<String,SubjectSession> toInfinispanEntry(final Record sqlRecord) {
		
		String sessionKey = sqlRecord.get(Fields.ID, String.class);
		Subject sub = new Subject(sqlRecord.get(Fields.SUB, String.class));
		Instant authTime = SQLFieldTransformer.parseInstant(sqlRecord.get(Fields.AUTH_TIME, Timestamp.class));
		
		ACR acr = null;
		
		// A NULL acr column leaves the ACR null instead of wrapping an empty value.
		if (sqlRecord.get(Fields.ACR) != null) {
			acr = new ACR(sqlRecord.get(Fields.ACR, String.class));
		}
		
		List<AMR> amrList = null;
		
		// A NULL column leaves amrList null, which is kept distinct from an empty list; null
		// elements are skipped and the stored order is preserved.
		String[] amrArray = fieldTransformer.parseSQLStringCollection(Fields.AMR, sqlRecord);
		
		if (amrArray != null) {
			amrList = new LinkedList<>();
			for (String maybeNullVal : amrArray) {
				if (maybeNullVal != null) {
					amrList.add(new AMR(maybeNullVal));
				}
			}
		}
		
		Instant creationTime = SQLFieldTransformer.parseInstant(sqlRecord.get(Fields.CREATION_TIME, Timestamp.class));
		Instant lastAccessTime = SQLFieldTransformer.parseInstant(sqlRecord.get(Fields.ACCESS_TIME, Timestamp.class));
		
		// These columns are unboxed into primitives; the DDL defaults each of them to -1 when no
		// value is written.
		long maxLife = sqlRecord.get(Fields.MAX_LIFE, Long.class);
		long authLife = sqlRecord.get(Fields.AUTH_LIFE, Long.class);
		long maxIdle = sqlRecord.get(Fields.MAX_IDLE, Long.class);
		
		JSONObject claims = SQLFieldTransformer.parseJSONObject(sqlRecord.get(Fields.CLAIMS, String.class));
		JSONObject data = SQLFieldTransformer.parseJSONObject(sqlRecord.get(Fields.DATA, String.class));
		
		// Relying parties are not a constructor argument, so they are added to the session's own
		// collection after it has been built.
		SubjectSession subjectSession = new SubjectSession(
			new SubjectAuthentication(sub, authTime, acr, amrList),
			creationTime,
			maxLife,
			authLife,
			maxIdle,
			claims,
			data);
		
		String[] rpArray = fieldTransformer.parseSQLStringCollection(Fields.RELYING_PARTIES, sqlRecord);
		
		// As with AMR, a NULL column adds nothing and null elements are skipped.
		if (rpArray != null) {
			for (String maybeNullVal : rpArray) {
				if (maybeNullVal != null) {
					subjectSession.getRelyingParties().add(new ClientID(maybeNullVal));
				}
			}
		}
		
		// Rebuilds cache metadata from the row: created and lastUsed come from the two timestamps,
		// and the stored max_life and max_idle are read as minutes, so a max_life of 60 gives a
		// lifespan of 60 minutes.
		InternalMetadata metadata = new InternalMetadataBuilder()
			.created(creationTime.toEpochMilli())
			.lastUsed(lastAccessTime.toEpochMilli())
			.lifespan(maxLife, TimeUnit.MINUTES)
			.maxIdle(maxIdle, TimeUnit.MINUTES)
			.build();
		
		// In single-tenant mode the key is encoded with a null tenant, which is the reverse of the
		// plain key used in toSQLRecord.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get(Fields.TID, String.class)) : null;
		
		return new InfinispanEntry<>(
			SessionKeyWithTID.encode(tenantID, sessionKey),
			subjectSession,
			metadata);
	}
}
