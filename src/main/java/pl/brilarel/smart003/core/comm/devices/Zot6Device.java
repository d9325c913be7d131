/*
 * Device for type 6 that reports fixed values: zero gross and net weight and every status flag
 * false, without asking the protocol driver. Polling, online tracking and display text still come
 * from ZotDevice.
 */
package pl.brilarel.smart003.core.comm.devices;

import pl.brilarel.smart003.core.comm.SmartCommSystem;
import pl.brilarel.smart003.core.comm.channels.Channel;
import pl.brilarel.smart003.core.comm.protocols.Protocol;

public class Zot6Device extends ZotDevice {

    public Zot6Device(Channel channel, Protocol protocol,	SmartCommSystem smartCommSystem) {
        super(channel, protocol, smartCommSystem);
    }

    @Override
    public double getBrutto() {
        return 0;
    }

    @Override
    public double getNetto() {
        return 0;
    }

    @Override
    public boolean isUnderload() {
        return false;
    }

    @Override
    public boolean isOverload() {
        return false;
    }

    @Override
    public boolean isZero() {
        return false;
    }

    @Override
    public boolean isNettoNegative() {
        return false;
    }

}
