package userauth;

import arch.UTF8String;

/**
 * The authentication methods this client uses (RFC 4252).
 */
public enum MethodName
{
    PASSWORD("password"),
    PUBLICKEY("publickey");

    private UTF8String value;

    private MethodName(String value)
    {
        // Encoded once per constant; valueOf always returns this same instance.
        this.value = new UTF8String(value);
    }

    public UTF8String valueOf()
    {
        return value;
    }
}
