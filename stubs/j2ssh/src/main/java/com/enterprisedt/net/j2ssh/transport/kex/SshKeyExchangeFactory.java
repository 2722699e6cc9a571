// Stand-in for the SSH stack's key exchange settings: the names enabled, handed to Apache MINA SSHD as its factories.
package com.enterprisedt.net.j2ssh.transport.kex;

import com.enterprisedt.net.j2ssh.transport.AlgorithmNames;
import com.enterprisedt.net.j2ssh.transport.AlgorithmNotSupportedException;
import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;

import java.util.List;

public class SshKeyExchangeFactory {
    private static final AlgorithmNames<KeyExchangeFactory> names = new AlgorithmNames<>(
            NamedResource.getNameList(BaseBuilder.DEFAULT_KEX_PREFERENCE),
            n -> { BuiltinDHFactories d = BuiltinDHFactories.fromFactoryName(n); return d != null && d.isSupported() ? ClientBuilder.DH2KEX.apply(d) : null; });

    public static List getEnabledKeyExchanges() { return names.getEnabled(); }

    public static boolean isKeyExchangeEnabled(String name) { return names.isEnabled(name); }

    public static void setKeyExchangeEnabled(String name, boolean enabled) throws AlgorithmNotSupportedException {
        names.setEnabled(name, enabled);
    }

    public static void disableAllKeyExchanges() { names.disableAll(); }

    /** The SSH library's factories for the enabled names, in order. */
    public static <T> List<T> factories() { return names.factories(); }
}
