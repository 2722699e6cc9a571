// Stand-in for the SSH stack's cipher settings: the names enabled, handed to Apache MINA SSHD as its factories.
package com.enterprisedt.net.j2ssh.transport.cipher;

import com.enterprisedt.net.j2ssh.transport.AlgorithmNames;
import com.enterprisedt.net.j2ssh.transport.AlgorithmNotSupportedException;
import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.cipher.BuiltinCiphers;

import java.util.List;

public class SshCipherFactory {
    private static final AlgorithmNames<BuiltinCiphers> names = new AlgorithmNames<>(
            NamedResource.getNameList(BaseBuilder.DEFAULT_CIPHERS_PREFERENCE),
            n -> { BuiltinCiphers c = BuiltinCiphers.fromFactoryName(n); return c != null && c.isSupported() ? c : null; });

    public static List getEnabledCiphers() { return names.getEnabled(); }

    public static boolean isCipherEnabled(String name) { return names.isEnabled(name); }

    public static void setCipherEnabled(String name, boolean enabled) throws AlgorithmNotSupportedException {
        names.setEnabled(name, enabled);
    }

    public static void disableAllCiphers() { names.disableAll(); }

    /** The SSH library's factories for the enabled names, in order. */
    public static <T> List<T> factories() { return names.factories(); }
}
