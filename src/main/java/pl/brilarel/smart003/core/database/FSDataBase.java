/*
 * Empty abstract base class, extended by FSSqliteDataBase; it declares no members.
 */
package pl.brilarel.smart003.core.database;

public abstract class FSDataBase
{
}
