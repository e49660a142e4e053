package com.nimbusds.sessionstore.impl.persistence.dynamodb;

/**
 * Base class for the DynamoDB transformers.
 */
abstract class AbstractTransformer {
	
	
	/**
	 * {@code true} in a multi-tenant deployment: the items then have the
	 * tenant ID as range key.
	 */
	protected boolean isMultiTenant;
	
	
	/**
	 * {@code true} if the DynamoDB time to live (TTL) is enabled.
	 */
	protected boolean ttlEnabled;
}
