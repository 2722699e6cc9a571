package lotus.priv.CORBA.portable;

/**
 * Describes an operation that is invoked on a remote object: whether a reply is awaited.
 */
public class OperationDescriptor {
    /**
     * True when the caller awaits no reply. In the tests, invoke then returns null.
     */
    private final boolean oneWay;

    public OperationDescriptor(boolean oneWay) {
        this.oneWay = oneWay;
    }

    public boolean isOneWay() {
        return oneWay;
    }
}
