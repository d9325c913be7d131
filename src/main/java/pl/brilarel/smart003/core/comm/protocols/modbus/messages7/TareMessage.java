package pl.brilarel.smart003.core.comm.protocols.modbus.messages7;

import pl.brilarel.smart003.core.comm.protocols.ProtocolMessage;

/**
 * Wiadomosc tarowania wagi
 */
public class TareMessage extends ProtocolMessage
{
	
}
