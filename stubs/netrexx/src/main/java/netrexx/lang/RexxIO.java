// Stand-in for the netrexx.lang runtime: the say instruction.
package netrexx.lang;

public class RexxIO {
    /** Writes the line to standard output; a trailing "\0" means no newline. */
    public static void Say(String line) {
        if (line.endsWith("\0"))
            System.out.print(line.substring(0, line.length() - 1));
        else
            System.out.println(line);
        System.out.flush();
    }

    public static void Say(Rexx line) {
        Say(line.toString());
    }

    private RexxIO() {
    }
}
