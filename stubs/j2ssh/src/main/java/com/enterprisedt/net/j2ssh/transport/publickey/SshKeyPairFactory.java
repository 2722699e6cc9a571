// Stand-in for the SSH stack's host key (signature) settings: the names enabled, handed to Apache MINA SSHD as its factories.
package com.enterprisedt.net.j2ssh.transport.publickey;

import com.enterprisedt.net.j2ssh.transport.AlgorithmNames;
import com.enterprisedt.net.j2ssh.transport.AlgorithmNotSupportedException;
import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.signature.BuiltinSignatures;

import java.util.List;

public class SshKeyPairFactory {
    private static final AlgorithmNames<BuiltinSignatures> names = new AlgorithmNames<>(
            NamedResource.getNameList(BaseBuilder.DEFAULT_SIGNATURE_PREFERENCE),
            n -> { BuiltinSignatures s = BuiltinSignatures.fromFactoryName(n); return s != null && s.isSupported() ? s : null; });

    public static List getEnabledKeyPairs() { return names.getEnabled(); }

    public static boolean isKeyEnabled(String name) { return names.isEnabled(name); }

    public static void setKeyEnabled(String name, boolean enabled) throws AlgorithmNotSupportedException {
        names.setEnabled(name, enabled);
    }

    public static void disableAllKeys() { names.disableAll(); }

    /** The SSH library's factories for the enabled names, in order. */
    public static <T> List<T> factories() { return names.factories(); }
}
