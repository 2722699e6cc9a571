// Stand-in helper: the enabled algorithm names of one kind, kept by the SSH stack's algorithm factories.
package com.enterprisedt.net.j2ssh.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Names enabled for one kind of algorithm, in order of preference, starting from the SSH
 * library's defaults; a name can be enabled only if the SSH library has it.
 */
public class AlgorithmNames<F> {
    private final List<String> enabled = new ArrayList<>();
    private final Function<String, F> resolver;

    public AlgorithmNames(List<String> defaults, Function<String, F> resolver) {
        this.resolver = resolver;
        for (String name : defaults)
            if (resolver.apply(name) != null)
                enabled.add(name);
    }

    public synchronized List getEnabled() {
        return new ArrayList<>(enabled);
    }

    public synchronized boolean isEnabled(String name) {
        return enabled.contains(name);
    }

    public synchronized void setEnabled(String name, boolean on) throws AlgorithmNotSupportedException {
        if (resolver.apply(name) == null)
            throw new AlgorithmNotSupportedException(name + " is not supported");
        enabled.remove(name);
        if (on)
            enabled.add(name);
    }

    public synchronized void disableAll() {
        enabled.clear();
    }

    /** The SSH library's factories for the enabled names. */
    public synchronized <T> List<T> factories() {
        List<T> list = new ArrayList<>();
        for (String name : enabled)
            list.add((T) resolver.apply(name));
        return list;
    }
}
