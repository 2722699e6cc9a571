package demo;

/** The compiled form of src/test/nrx/demo/more/Counter.nrx, which nrxdoc reflects on. */
public class Counter {
    public int total;

    /**
     * Greeter.greet calls this, so each greeting adds one to total.
     */
    public int count() {
        total = total + 1;
        return total;
    }

    public void reset(int start, int step) {
        total = start;
    }
}
