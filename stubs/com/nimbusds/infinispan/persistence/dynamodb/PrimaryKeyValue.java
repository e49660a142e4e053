/* Stand-in for the maker's PrimaryKeyValue: a DynamoDB hash and range key pair (not the real library). */
package com.nimbusds.infinispan.persistence.dynamodb;


/**
 * DynamoDB primary key value.
 *
 * @param hashKeyValue  The hash key value. Must not be {@code null}.
 * @param rangeKeyValue The range key value, {@code null} if none.
 */
public record PrimaryKeyValue(String hashKeyValue, String rangeKeyValue) {
}
