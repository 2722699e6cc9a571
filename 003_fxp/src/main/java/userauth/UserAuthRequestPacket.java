package userauth;

import arch.BinaryString;
import arch.Bool;
import arch.MsgID;
import arch.UTF8String;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import trans.PayloadPacket;
import trans.ServiceName;

import util.Formatter;
import util.Trace;

/**
 * This class represents an authentication request packet sent to the
 * SSH server.
 */
public class UserAuthRequestPacket
extends PayloadPacket
{
    /** Username to use for authentication. */
    private UTF8String username;

    /** Service name to access.  Always "ssh-connection". */
    private UTF8String servicename;

    /** Method name of this request: "password" or "publickey". */
    private UTF8String methodname;

    /**
     * For password authentication, whether a password change is requested;
     * for public key authentication, whether a signature is included.
     */
    private Bool flag;

    /** Password to use, if using password authentication. */
    private UTF8String password;

    /** Optional new password to use, if user is requesting a change. */
    private UTF8String newpassword;

    /** Public key algorithm name, such as "ssh-rsa" or "ssh-dss". */
    private UTF8String algorithm;

    /** Public key blob, if using public key authentication. */
    private BinaryString publickey;

    /** Signature blob over the session ID and request fields. */
    private BinaryString signature;

    /** Method name when performing password authentication. */
    private static final String METHOD_PASSWORD = "password";

    /**
     * Constructs a user authentication password request packet.
     */
    public UserAuthRequestPacket(String user, char[] pw, char[] newpw)
    {
        super(MsgID.USERAUTH_REQUEST);
        username = new UTF8String(user);
        servicename = ServiceName.SSH_CONNECTION.valueOf();
        methodname = MethodName.PASSWORD.valueOf();
        // The flag is true only when a new password is supplied, which marks this as a change
        // request.
        flag = new Bool(newpw != null);
        password = new UTF8String(pw);
        if (newpw != null)
            newpassword = new UTF8String(newpw);
    }

    /**
     * Constructs a user authentication public-key request packet.
     */
    public UserAuthRequestPacket(String user, PrivateKeyFile privkey, byte[] digest)
    {
        super(MsgID.USERAUTH_REQUEST);
        username = new UTF8String(user);
        servicename = ServiceName.SSH_CONNECTION.valueOf();
        methodname = MethodName.PUBLICKEY.valueOf();
        // A null digest makes an unsigned query whose flag is false and which carries no
        // signature.
        flag = new Bool(digest != null);
        algorithm = new UTF8String(privkey.getAlgorithm());
        publickey = new BinaryString(privkey.getPublicKeyBlob());
        signature = buildSignature(privkey, digest);
    }

    private BinaryString buildSignature(PrivateKeyFile privkey, byte[] digest)
    {
        if (digest == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            (new BinaryString(digest)).writeTo(out);
            MsgID.USERAUTH_REQUEST.writeTo(out);
            username.writeTo(out);
            servicename.writeTo(out);
            methodname.writeTo(out);
            flag.writeTo(out);
            algorithm.writeTo(out);
            publickey.writeTo(out);
            // signData returns its input unchanged on failure, so the signature built from it may
            // not be a real signature.
            byte[] sigblob = privkey.signData(out.toByteArray());
            return new BinaryString(sigblob);
        }
        catch (Exception ex)
        {
            Trace.logError(ex);
            return null;
        }
    }

    /**
     * Adds the contents of this packet to the provided Formatter.
     */
    @Override
    protected void format(Formatter f)
    {
        super.format(f);
        f.addDescriptionAndValue("User Name:", username);
        f.addDescriptionAndValue("Service Name:", servicename);
        f.addDescriptionAndValue("Method Name:", methodname);
        if (password != null)
            formatMethodPassword(f);
        if (algorithm != null)
            formatMethodPublicKey(f);
    }

    /**
     * Subroutine to add method password members to the formatted string.
     */
    private void formatMethodPassword(Formatter f)
    {
        f.addDescriptionAndValue("Change Password:", flag);
        // Passwords are never printed, only marked as set.
        f.addDescriptionAndValue((newpassword != null ? "Old Password:" : "Password:"), "[set]");
        if (newpassword != null)
            f.addDescriptionAndValue("New Password:", "[set]");
    }

    /**
     * Subroutine to add method publickey members to the formatted string.
     */
    private void formatMethodPublicKey(Formatter f)
    {
        f.addDescriptionAndValue("Signed:", flag);
        f.addDescriptionAndValue("Algorithm:", algorithm);
        f.addDescriptionAndData("Public Key:", publickey.getByteArray(), 128);
        if (signature != null)
            f.addDescriptionAndData("Signature:", signature.getByteArray(), 128);
    }

    @Override
    public int getRealSize()
    {
        int n = super.getRealSize() + username.getRealSize() + servicename.getRealSize() + methodname.getRealSize() + flag.getRealSize();
        if (password != null)
            n += password.getRealSize();
        if (newpassword != null)
            n += newpassword.getRealSize();
        if (algorithm != null)
            n += algorithm.getRealSize();
        if (publickey != null)
            n += publickey.getRealSize();
        if (signature != null)
            n += signature.getRealSize();
        return n;
    }

    @Override
    public void writeTo(OutputStream out)
    throws IOException
    {
        super.writeTo(out);
        username.writeTo(out);
        servicename.writeTo(out);
        methodname.writeTo(out);
        // Any method other than "password" is written with the public key layout, which needs
        // algorithm and publickey to be set.
        if (methodname.toString().equals(METHOD_PASSWORD))
        {
            flag.writeTo(out);
            password.writeTo(out);
            // Each password is cleared right after it is written, so a second writeTo or format of
            // this packet no longer has the original text.
            password.clear();
            if (newpassword != null)
            {
                newpassword.writeTo(out);
                newpassword.clear();
            }
        }
        else
        {
            flag.writeTo(out);
            algorithm.writeTo(out);
            publickey.writeTo(out);
            // The signature goes last and only when a digest was given, which matches the flag
            // value.
            if (signature != null)
               signature.writeTo(out);
        }
    }
}
