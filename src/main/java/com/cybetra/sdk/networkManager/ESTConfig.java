package com.cybetra.sdk.networkManager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents the configuration of an EST
 */
public class ESTConfig implements Parcelable {
    /**
     * The port is kept as a String and is not parsed or range-checked here. Every field is null
     * until set when the no-argument constructor is used.
     */
    private String url;
    private String port;
    private String estUsername;
    private String estPassword;
    private String certificateFilePath;
    private String alias;

    /**
     * Returns alias name of EST
     * @return alias of EST
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Returns path of certificate file
     * @return path of certificate file
     */
    public String getCertificateFilePath() {
        return certificateFilePath;
    }

    /**
     * Returns password of EST
     * @return password of EST
     */
    public String getEstPassword() {
        return estPassword;
    }

    /**
     * Returns username of EST
     * @return username of EST
     */
    public String getEstUsername() {
        return estUsername;
    }

    /**
     * Returns port of EST
     * @return port of EST
     */
    public String getPort() {
        return port;
    }

    /**
     * Returns URL of EST
     * @return URL of EST
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets alias name to EST
     * @param alias alias of EST
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Sets path of certificate to EST
     * @param certificateFilePath path of certificate file
     */
    public void setCertificateFilePath(String certificateFilePath) {
        this.certificateFilePath = certificateFilePath;
    }

    /**
     * Sets password to EST
     * @param estPassword password of EST
     */
    public void setEstPassword(String estPassword) {
        this.estPassword = estPassword;
    }

    /**
     * Sets username to EST
     * @param estUsername username of EST
     */
    public void setEstUsername(String estUsername) {
        this.estUsername = estUsername;
    }

    /**
     * Sets port to EST
     * @param port port of EST
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Sets URL to EST
     * @param url URL of EST
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Constructor of EST
     * @param url URL of EST
     * @param port port of EST
     * @param estUsername username of EST
     * @param estPassword password of EST
     * @param alias alias of EST
     * @param certificateFilePath path of certificate file of EST
     */
    public ESTConfig(String url, String port, String estUsername, String estPassword, String alias, String certificateFilePath) {
        // The parameter order is url, port, username, password, alias, certificate path. Alias
        // comes before the path, unlike the field order, so swapping the last two arguments goes
        // unnoticed by the compiler.
        this.url = url;
        this.estUsername = estUsername;
        this.estPassword = estPassword;
        this.port = port;
        this.certificateFilePath = certificateFilePath;
        this.alias = alias;
    }

    /**
     * Default constructor of EST
     */
    public ESTConfig() {

    }

    /**
     * No special contents are described
     * @return 0 as default
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This method converts ESTConfig object to parcel object
     * @param dest The Parcel in which the object should be written.
     * @param flags It depends on the object that implements it and appears to be additional flags about
     *              how the object should be written. Appear to be simple: 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: url, port, alias, username, password, certificate path. This is positional
        // and must match the Parcel constructor exactly.
        dest.writeString(this.url);
        dest.writeString(this.port);
        dest.writeString(this.alias);
        dest.writeString(this.estUsername);
        dest.writeString(this.estPassword);
        dest.writeString(this.certificateFilePath);
    }

    /**
     * This method convert constructs ESTConfig object from parcel
     * @param in a Parcel to read this object from.
     */
    protected ESTConfig(Parcel in) {
        // These reads must mirror writeToParcel one for one. A mismatch shifts every later string
        // into the wrong field without any error.
        this.url = in.readString();
        this.port = in.readString();
        this.alias = in.readString();
        this.estUsername = in.readString();
        this.estPassword = in.readString();
        this.certificateFilePath = in.readString();
    }

    /**
     * This field make parcel array of ESTConfig objects from parcel
     */
    public static final Parcelable.Creator<ESTConfig> CREATOR = new Parcelable.Creator<ESTConfig>() {
        // The CREATOR name is required by Parcelable for unmarshalling.
        @Override
        public ESTConfig createFromParcel(Parcel source) {
            return new ESTConfig(source);
        }

        @Override
        public ESTConfig[] newArray(int size) {
            return new ESTConfig[size];
        }
    };
}
