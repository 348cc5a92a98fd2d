/*
 * Holds one SSH server entry as plain fields that Gson fills and writes. Several accessors are
 * aliases over the same fields. getId and getPortOffset both return the uid. isPrivateKeyAuth
 * returns the public-key flag, getPrivateKey returns the publicKey text, and isHostHidden returns
 * hostLocked.
 */
package kpn.soft.dev.kpnultimate.system;

/**
 * One SSH server the tunnel connects to. ProfileStore keeps the list as Gson JSON, so the fields
 * are plain values; fields missing from older JSON keep the defaults set here, and a JSON null
 * reads back as empty text.
 */
public class SshProfile {

    /**
     * Stays 0 until ProfileStore.addProfile assigns one. The store finds, replaces and deletes
     * profiles by this value.
     */
    private int uid;
    private String name = "";
    private String host = "";
    private int port = 443;
    private String username = "";
    private String password = "";
    private boolean publicKeyEnabled;
    /** A PEM private key, used when publicKeyEnabled is set. */
    private String publicKey = "";
    /**
     * New profiles start enabled, so getEnabledProfiles includes them until they are switched off.
     */
    private boolean enabled = true;
    /** Set by an imported config: host and port can't be edited and are masked in the log. */
    private boolean hostLocked;
    /** Set by an imported config: user, password and key can't be edited. */
    private boolean loginLocked;

    /**
     * Setters store null as given; this helper turns it into empty text on the way out.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * A copy of every field. ProfileStore.addProfile gives the copy a uid of its own.
     */
    public SshProfile duplicate() {
        SshProfile copy = new SshProfile();
        // The uid is copied too. Until the copy goes through addProfile, it would match and
        // replace the original in updateProfile or deleteProfile.
        copy.uid = uid;
        copy.name = name;
        copy.host = host;
        copy.port = port;
        copy.username = username;
        copy.password = password;
        copy.publicKeyEnabled = publicKeyEnabled;
        copy.publicKey = publicKey;
        copy.enabled = enabled;
        copy.hostLocked = hostLocked;
        copy.loginLocked = loginLocked;
        return copy;
    }

    public int getUid() {
        return uid;
    }

    /**
     * Package-private, so only classes in this package, such as ProfileStore, can assign uids.
     */
    void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * The uid, used to tell the profiles' notifications apart.
     */
    public int getId() {
        return uid;
    }

    /**
     * The uid, added to a base port so each profile's local forwarder gets a port of its own.
     */
    public int getPortOffset() {
        // For example, uid 3 yields base port plus 3. Distinct uids from addProfile keep these
        // ports distinct.
        return uid;
    }

    public String getName() {
        return text(name);
    }

    /**
     * Returns the name as is, which is empty when no name was set.
     */
    public String getDisplayName() {
        return getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return text(host);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return text(username);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return text(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isPublicKeyEnabled() {
        return publicKeyEnabled;
    }

    public void setPublicKeyEnabled(boolean publicKeyEnabled) {
        this.publicKeyEnabled = publicKeyEnabled;
    }

    public String getPublicKey() {
        return text(publicKey);
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Whether to authenticate with the key: the public-key flag.
     */
    public boolean isPrivateKeyAuth() {
        return publicKeyEnabled;
    }

    /**
     * The PEM private key held in the public-key field.
     */
    public String getPrivateKey() {
        return getPublicKey();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHostLocked() {
        return hostLocked;
    }

    public void setHostLocked(boolean hostLocked) {
        this.hostLocked = hostLocked;
    }

    /**
     * A locked host is masked wherever it would be logged.
     */
    public boolean isHostHidden() {
        return hostLocked;
    }

    public boolean isLoginLocked() {
        return loginLocked;
    }

    public void setLoginLocked(boolean loginLocked) {
        this.loginLocked = loginLocked;
    }
}
