/*
 * Tracks one pending reply: buffer, fill position, expected address, function and register.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus;

class Query
{
	int    pos;
    byte[] inBuf;
    byte   function;
    byte   addr;
    int    register;
}
