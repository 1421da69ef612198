package com.cybetra.sdk.networkManager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents the configuration of a certificate
 */
public class CertificateConfig implements Parcelable {
    /**
     * userCertPwd is only set through setUserCertPwd; the constructor leaves it null, and it is
     * parceled and printed by toString like the other fields.
     */
    private String certPath;
    private String certName;
    private CertificateType certType;
    private String userCertPwd;

    /**
     * Constructor of certificate config
     * @param certPath path to certificate
     * @param certName alias name of certificate
     * @param certType type of certificate
     */
    public CertificateConfig(String certPath, String certName, CertificateType certType) {
        this.certPath = certPath;
        this.certName = certName;
        this.certType = certType;
    }

    /**
     * Returns the alias name of certificate
     * @return name
     */
    public String getCertName() {
        return certName;
    }

    /**
     * Returns path to certificate
     * @return path of certificate
     */
    public String getCertPath() {
        return certPath;
    }

    /**
     * Returns type of certificate
     * @return type of certificate
     */
    public CertificateType getCertType() {
        return certType;
    }

    /**
     * Returns password of certificate
     * @return password of certificate
     */
    public String getUserCertPwd() {
        return userCertPwd;
    }

    /**
     * Sets name to certificate
     * @param certName name of certificate
     */
    public void setCertName(String certName) {
        this.certName = certName;
    }

    /**
     *  Sets path to certificate
     * @param certPath path of certificate
     */
    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    /**
     * Sets type to certificate
     * @param certType type of certificate
     */
    public void setCertType(CertificateType certType) {
        this.certType = certType;
    }

    /**
     * Sets password to certificate
     * @param userCertPwd password of certificate
     */
    public void setUserCertPwd(String userCertPwd) {
        this.userCertPwd = userCertPwd;
    }

    /**
     * Returns string representation of certificate config
     * @return string representation of certificate config
     */
    @Override
    public String toString() {
        return "CertificateConfig{" +
                "certPath='" + certPath + '\'' +
                ", certName='" + certName + '\'' +
                ", certType=" + certType +
                ", userCertPwd='" + userCertPwd + '\'' +
                '}';
    }

    /**
     * No special contents are described
     * @return 0 by default
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This method converts CertificateConfig object to parcel object
     * @param dest The Parcel in which the object should be written.
     * @param flags It depends on the object that implements it and appears to be additional flags about
     *              how the object should be written. Appear to be simple: 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data is positional: path, name, type, password. The Parcel constructor must read
        // them in this same order.
        dest.writeString(this.certPath);
        dest.writeString(this.certName);
        // A null type is sent as -1 and any other type as its ordinal. The reader therefore
        // decodes by CertificateType declaration order, and reordering or inserting constants
        // changes what an existing parcel turns into.
        dest.writeInt(this.certType == null ? -1 : this.certType.ordinal());
        dest.writeString(this.userCertPwd);
    }

    /**
     * This method convert constructs CertificateConfig object from parcel
     * @param in a Parcel to read this object from.
     */
    protected CertificateConfig(Parcel in) {
        this.certPath = in.readString();
        this.certName = in.readString();
        int tmpCertType = in.readInt();
        // -1 restores null. Any other value indexes values() directly, so an ordinal outside the
        // current enum throws ArrayIndexOutOfBoundsException.
        this.certType = tmpCertType == -1 ? null : CertificateType.values()[tmpCertType];
        this.userCertPwd = in.readString();
    }

    /**
     * This field make parcel array of CertificateConfig from parcel
     */
    public static final Parcelable.Creator<CertificateConfig> CREATOR = new Parcelable.Creator<CertificateConfig>() {
        // Android looks up this static field by the name CREATOR when unmarshalling, so it must
        // keep that name and stay public static final.
        @Override
        public CertificateConfig createFromParcel(Parcel source) {
            return new CertificateConfig(source);
        }

        @Override
        public CertificateConfig[] newArray(int size) {
            return new CertificateConfig[size];
        }
    };
}
