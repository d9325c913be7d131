/*
 * Protocol message that adds no fields or behaviour to ProtocolMessage.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus.messages7;

import pl.brilarel.smart003.core.comm.protocols.ProtocolMessage;

public class QueryX10Message extends ProtocolMessage
{

}
