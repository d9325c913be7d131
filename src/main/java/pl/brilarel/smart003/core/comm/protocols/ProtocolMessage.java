/*
 * Empty base type for the messages a driver queues and then dispatches by subclass.
 */
package pl.brilarel.smart003.core.comm.protocols;

public abstract class ProtocolMessage {
    public ProtocolMessage () {
    }
}
