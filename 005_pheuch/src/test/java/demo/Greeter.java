package demo;

/** The compiled form of src/test/nrx/demo/Greeter.nrx, which nrxdoc reflects on. */
public class Greeter extends Counter {
    /**
     * A private field. The test expects nrxdoc to list it as "private String greeting".
     */
    private String greeting;

    public Greeter(String word) {
        greeting = word;
    }

    public String greet(String who) {
        count();
        return greeting + " " + who;
    }

    public String toString() {
        return greeting;
    }
}
