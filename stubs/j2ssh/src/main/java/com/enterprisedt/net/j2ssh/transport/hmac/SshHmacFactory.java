// Stand-in for the SSH stack's MAC settings: the names enabled, handed to Apache MINA SSHD as its factories.
package com.enterprisedt.net.j2ssh.transport.hmac;

import com.enterprisedt.net.j2ssh.transport.AlgorithmNames;
import com.enterprisedt.net.j2ssh.transport.AlgorithmNotSupportedException;
import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.mac.BuiltinMacs;

import java.util.List;

public class SshHmacFactory {
    private static final AlgorithmNames<BuiltinMacs> names = new AlgorithmNames<>(
            NamedResource.getNameList(BaseBuilder.DEFAULT_MAC_PREFERENCE),
            n -> { BuiltinMacs m = BuiltinMacs.fromFactoryName(n); return m != null && m.isSupported() ? m : null; });

    public static List getEnabledMacs() { return names.getEnabled(); }

    public static boolean isMacEnabled(String name) { return names.isEnabled(name); }

    public static void setMacEnabled(String name, boolean enabled) throws AlgorithmNotSupportedException {
        names.setEnabled(name, enabled);
    }

    public static void disableAllMacs() { names.disableAll(); }

    /** The SSH library's factories for the enabled names, in order. */
    public static <T> List<T> factories() { return names.factories(); }
}
