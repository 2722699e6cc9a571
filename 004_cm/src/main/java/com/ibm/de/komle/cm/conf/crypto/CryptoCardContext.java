package com.ibm.de.komle.cm.conf.crypto;

import com.ibm.de.komle.cm.conf.CmSecretsProvider;

import java.util.HashMap;
import java.util.Properties;

/**
 * The Class CryptoCardContext.
 */
public class CryptoCardContext {

    /** The mandant id. */
    private String mandantId = null;

    /** The clientsystem id. */
    private String clientsystemId = null;

    /** The workplace id. */
    private String workplaceId = null;

    /** The user id. */
    private String userId = null;

    /** The iccsn. */
    private String iccsn = null;

    /**
     * Instantiates a new {@link #CryptoCardContext} via a list of parameters.
     *
     * @param callParams params for configuring this context
     */
    public CryptoCardContext(HashMap<String, String> callParams) {
        // Keys not matching a known config name are ignored; a null value for a known key throws
        // NullPointerException on trim.
        for (String key : callParams.keySet()) {
            String value = callParams.get(key);
            if (key.equals(CmSecretsProvider.SecretsParameter.MANDANT_ID.getConfigName())) {
                this.mandantId = value.trim();
            } else if (key.equals(CmSecretsProvider.SecretsParameter.CLIENTSYSTEM_ID.getConfigName())) {
                this.clientsystemId = value.trim();
            } else if (key.equals(CmSecretsProvider.SecretsParameter.WORKPLACE_ID.getConfigName())) {
                this.workplaceId = value.trim();
            } else if (key.equals(CmSecretsProvider.SecretsParameter.USER_ID.getConfigName())) {
                this.userId = value.trim();
            } else if (key.equals(CmSecretsProvider.SecretsParameter.ICCSN.getConfigName())) {
                this.iccsn = value.trim();
            }
        }
    }

    /**
     * Same mapping as the HashMap constructor, restricted to keys whose values are strings.
     */
    public CryptoCardContext(Properties props) {
    	for (String key : props.stringPropertyNames()) {
    		String value = props.getProperty(key);
            if (key.equals(CmSecretsProvider.SecretsParameter.MANDANT_ID.getConfigName())) {
                this.mandantId = value.trim();
            } else if (key.equals(CmSecretsProvider.SecretsParameter.CLIENTSYSTEM_ID.getConfigName())) {
                this.clientsystemId = value.trim();
            } else if (key.equals(CmSecretsProvider.SecretsParameter.WORKPLACE_ID.getConfigName())) {
                this.workplaceId = value.trim();
            } else if (key.equals(CmSecretsProvider.SecretsParameter.USER_ID.getConfigName())) {
                this.userId = value.trim();
            } else if (key.equals(CmSecretsProvider.SecretsParameter.ICCSN.getConfigName())) {
                this.iccsn = value.trim();
            }
        }
    }

    /**
     * Instantiates a new {@link #CryptoCardContext} via explicitly given values.
     *
     * @param mandantId the mandant id
     * @param clientsystemId the clientsystem id
     * @param workplaceId the workplace id
     * @param userId the user id
     * @param iccsn the iccsn
     */
    public CryptoCardContext(String mandantId, String clientsystemId, String workplaceId, String userId, String iccsn) {
        // Every argument must be non-null because each one is trimmed.
        this.mandantId = mandantId.trim();
        this.clientsystemId = clientsystemId.trim();
        this.workplaceId = workplaceId.trim();
        this.userId = userId.trim();
        this.iccsn = iccsn.trim();
    }

    /**
     * Override empty values by using {@link #CryptoCardContext}.
     *
     * @param ctx the source {@link #CryptoCardContext}
     */
    public void overrideEmptyValues(CryptoCardContext ctx) {
        // Only fills fields that are null or empty. The iccsn is never overridden, so the card
        // stays bound to this context.
        if (mandantId == null || mandantId.isEmpty()) {
            mandantId = ctx.getMandantId();
        }
        if (clientsystemId == null || clientsystemId.isEmpty()) {
            clientsystemId = ctx.getClientsystemId();
        }
        if (workplaceId == null || workplaceId.isEmpty()) {
            workplaceId = ctx.getWorkplaceId();
        }
        if (userId == null || userId.isEmpty()) {
            userId = ctx.getUserId();
        }
    }

    /**
     * Checks if is context complete.
     *
     * @return true, if is context complete
     */
    public boolean isContextComplete() {
        // userId is not required for completeness; it may stay null and is passed on unchanged.
        return isFilled(mandantId) && isFilled(clientsystemId) && isFilled(workplaceId) && isFilled(iccsn);
    }

    /**
     * Checks if is filled.
     *
     * @param variable the variable
     * @return true, if is filled
     */
    private boolean isFilled(String variable) {
        return variable != null && !variable.isEmpty();
    }

    /**
     * Gets the mandant id.
     *
     * @return the mandantId
     */
    public String getMandantId() {
        return mandantId;
    }

    /**
     * Gets the clientsystem id.
     *
     * @return the clientsystemId
     */
    public String getClientsystemId() {
        return clientsystemId;
    }

    /**
     * Gets the workplace id.
     *
     * @return the workplaceId
     */
    public String getWorkplaceId() {
        return workplaceId;
    }

    /**
     * Gets the user id.
     *
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Gets the iccsn.
     *
     * @return the iccsn
     */
    public String getIccsn() {
        return iccsn;
    }

    /**
     * Sets the iccsn.
     *
     * @param iccsn the new iccsn
     */
    public void setIccsn(String iccsn) {
        // A null argument throws NullPointerException.
        this.iccsn = iccsn.trim();
    }
}
