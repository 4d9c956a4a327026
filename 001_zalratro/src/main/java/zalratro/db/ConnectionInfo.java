/*
 * Lets a connection report the AliasInfo that produced it.
 */
package zalratro.db;

public interface ConnectionInfo {
	AliasInfo getAlias();
}
