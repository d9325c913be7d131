package pl.brilarel.smart003.core.comm.protocols;

/**
 * Holds at most one pending message; a new post replaces an unsent one.
 */
public abstract class ProtocolDriver {

    private ProtocolMessage lastMessage;
    private ProtocolMessage pendingMessage;



    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }


    private Protocol protocol;

    public abstract void standardFunction();


    public void postMessage(ProtocolMessage message) {
        pendingMessage = message;
    }

    /**
     * Asks the device for a message only when nothing is pending. lastMessage is passed once and
     * then cleared, so each message is reported back only once.
     */
    protected void postNextMessage() {
        if(pendingMessage==null) {
            postMessage(getProtocol().getDevice().getNextMessage(lastMessage));
            lastMessage=null;
        }
    }

    /**
     * Records a popped message as lastMessage so the next postNextMessage can report it; an empty
     * pop keeps it, since a write's answer posts nothing.
     */
    protected ProtocolMessage popMessage() {
        ProtocolMessage msg = pendingMessage;
        pendingMessage=null;
        if (msg!=null) lastMessage = msg;
        return msg;
    }


    public abstract String getDisplay();

}
