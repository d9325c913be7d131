/*
 * Concrete subclass of FSDataBase that declares no members of its own.
 */
package pl.brilarel.smart003.core.database;

public class FSSqliteDataBase extends FSDataBase
{
	
}
