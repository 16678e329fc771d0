package app.contacts;

/**
 * One element of the portal's catalog: a user, a group, a channel, a service; named by its catalog id and its
 * element id, which the protocol calls the serial and the number.
 */
public class Element {
    protected int catId;
    protected int elId;

    public int getSerialId() {
        return catId;
    }

    public int getNumId() {
        return elId;
    }
}
