package connect;

import arch.UTF8String;

/**
 * The channel types this side opens (RFC 4254 section 6.1).
 */
public enum ChannelType
{
    SESSION("session");

    private UTF8String value;

    private ChannelType(String value)
    {
        // Encoded once per constant; valueOf always returns this same instance.
        this.value = new UTF8String(value);
    }

    public UTF8String valueOf()
    {
        return value;
    }
}
