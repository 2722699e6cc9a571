// Stand-in for the SSH stack's compression settings: the names enabled, handed to Apache MINA SSHD as its factories.
package com.enterprisedt.net.j2ssh.transport.compression;

import com.enterprisedt.net.j2ssh.transport.AlgorithmNames;
import com.enterprisedt.net.j2ssh.transport.AlgorithmNotSupportedException;
import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.compression.BuiltinCompressions;

import java.util.List;

public class SshCompressionFactory {
    private static final AlgorithmNames<BuiltinCompressions> names = new AlgorithmNames<>(
            NamedResource.getNameList(ClientBuilder.DEFAULT_COMPRESSION_FACTORIES),
            n -> { BuiltinCompressions c = BuiltinCompressions.fromFactoryName(n); return c != null && c.isSupported() ? c : null; });

    public static List getEnabledCompressions() { return names.getEnabled(); }

    public static boolean isCompressionEnabled(String name) { return names.isEnabled(name); }

    public static void setCompressionEnabled(String name, boolean enabled) throws AlgorithmNotSupportedException {
        names.setEnabled(name, enabled);
    }

    public static void disableAllCompressions() { names.disableAll(); }

    /** The SSH library's factories for the enabled names, in order. */
    public static <T> List<T> factories() { return names.factories(); }
}
