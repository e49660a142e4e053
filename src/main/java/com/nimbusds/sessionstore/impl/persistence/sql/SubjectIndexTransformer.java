/*
 * Converts subject-index cache entries, each mapping a subject key (subject, session number,
 * optional tenant ID) to a session ID string, into rows of the subject_index table and back. init
 * must run first, because it sets the tenant mode and SQL dialect that the DDL, record and entry
 * conversions all read. A row is identified by sub and n, plus tid in multi-tenant mode, and the
 * session ID goes in the id column.
 */
package com.nimbusds.sessionstore.impl.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Transformer between {@link SubjectKey} to session ID string
 * Infinispan cache entry and {@link SQLRecord} representations.
 */
@ThreadSafe
public class SubjectIndexTransformer extends AbstractTransformer implements SQLRecordTransformer<SubjectKey,String> {


	/**
	 * The database table name.
	 */
	public static final String TABLE_NAME = "subject_index";


	/**
	 * Subject index table column names.
	 */
	public static class Fields {


		/**
		 * The subject identifier column name.
		 */
		public static final String SUB = "sub";


		/**
		 * The session number column name.
		 */
		public static final String N = "n";


		/**
		 * The session identifier column name.
		 */
		public static final String ID = "id";


		/**
		 * The tenant identifier column name.
		 */
		public static final String TID = "tid";
	}


	/**
	 * Tenant mode comes from the loaded tenant manager and the dialect from the store's init
	 * parameters; both fix the table layout for this transformer's lifetime.
	 */
	@Override
	public void init(final InitParameters initParams) {

		isMultiTenant = TenantManager.isLoadedMultiTenant();

		sqlDialect = initParams.sqlDialect();
	}


	@Override
	public String getCreateTableStatement() {

		// Each supported dialect has its own DDL with the same column names; only the tenant
		// column's presence and the primary key width depend on isMultiTenant.
		if (SQLDialect.H2.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" + Fields.SUB + " VARCHAR(500) NOT NULL, " + Fields.N + " INT NOT NULL, " +
				(isMultiTenant ? Fields.TID + " VARCHAR(50) NOT NULL, " : "") +
				Fields.ID + " VARCHAR(500) NOT NULL, " +
				"PRIMARY KEY (" + Fields.SUB + ", " + Fields.N +
				(isMultiTenant ? ", " + Fields.TID : "") + "))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" + Fields.SUB + " VARCHAR(500) NOT NULL, " + Fields.N + " INT NOT NULL, " +
				Fields.ID + " VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? Fields.TID + " VARCHAR(50) NOT NULL, " : "") +
				"PRIMARY KEY (" + Fields.SUB + ", " + Fields.N +
				(isMultiTenant ? ", " + Fields.TID : "") + ")) CHARACTER SET = utf8";

		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" + Fields.SUB + " TEXT NOT NULL, " + Fields.N + " INT NOT NULL, " +
				Fields.ID + " TEXT NOT NULL, " +
				(isMultiTenant ? Fields.TID + " TEXT NOT NULL, " : "") +
				"CONSTRAINT pk_" + TABLE_NAME +
				" PRIMARY KEY (" + Fields.SUB + ", " + Fields.N +
				(isMultiTenant ? ", " + Fields.TID : "") + "))";

		} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {

			// The table is created only if sysobjects holds no user table (xtype 'U') with this
			// name, so repeated startups don't fail.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " + TABLE_NAME +
				" (" + Fields.SUB + " VARCHAR(500) NOT NULL, " + Fields.N + " INT NOT NULL, " +
				Fields.ID + " VARCHAR(80) NOT NULL, " +
				(isMultiTenant ? Fields.TID + " VARCHAR(50) NOT NULL, " : "") +
				"CONSTRAINT pk_" + TABLE_NAME +
				" PRIMARY KEY (" + Fields.SUB + ", " + Fields.N +
				(isMultiTenant ? ", " + Fields.TID : "") + "))";

		} else {
			// Any dialect not matched above, including a null one when init was never called, ends
			// here.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final SubjectKey key) {

		List<Condition> conditions = new ArrayList<>(2);

		// Subject and session number always narrow the selection; for example, key (alice, 2, no
		// tenant) yields sub = 'alice' AND n = 2.
		conditions.add(DSL.field(Fields.SUB, String.class).equal(key.getSubject().getValue()));
		conditions.add(DSL.field(Fields.N, Integer.class).equal(key.getSessionNumber()));

		// The tenant condition depends on the key's own tenant ID, not on isMultiTenant, so a key
		// without a tenant ID selects across tenants.
		if (key.getTenantID() != null) {
			// Select by tenant ID
			conditions.add(DSL.field(Fields.TID, String.class).equal(key.getTenantID().getValue()));
		}

		return Collections.unmodifiableList(conditions);
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<SubjectKey,String> infinispanEntry) {

		// Key columns tell the persistence layer which row this record replaces; tid joins them
		// only when the entry's key carries a tenant ID.
		List<Field<?>> keyCols = new ArrayList<>(2);
		keyCols.add(DSL.field(Fields.SUB));
		keyCols.add(DSL.field(Fields.N));

		if (infinispanEntry.getKey().getTenantID() != null) {
			// Key includes tenant ID
			keyCols.add(DSL.field(Fields.TID));
		}

		Map<Field<?>, Object> fields = new HashMap<>();
		fields.put(DSL.field(Fields.SUB), infinispanEntry.getKey().getSubject().getValue());
		fields.put(DSL.field(Fields.N), infinispanEntry.getKey().getSessionNumber());

		// In multi-tenant mode the key's tenant ID is dereferenced, so every key stored there must
		// carry one.
		if (isMultiTenant) {
			fields.put(DSL.field(Fields.TID), infinispanEntry.getKey().getTenantID().getValue());
		}

		fields.put(DSL.field(Fields.ID), infinispanEntry.getValue());

		return new ImmutableSQLRecord(keyCols, fields);
	}


	@Override
	public InfinispanEntry<SubjectKey,String> toInfinispanEntry(final Record sqlRecord) {

		Subject subject = new Subject(sqlRecord.get(Fields.SUB, String.class));
		int n = sqlRecord.get(Fields.N, Integer.class);
		String id = sqlRecord.get(Fields.ID, String.class);
		// tid is read only in multi-tenant mode; otherwise the rebuilt key has a null tenant ID,
		// matching keys written in single-tenant mode.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get(Fields.TID, String.class)) : null;

		// The rebuilt entry has null metadata, since the table stores no timestamps.
		return new InfinispanEntry<>(new SubjectKey(subject, n, tenantID), id, null);
	}
}
