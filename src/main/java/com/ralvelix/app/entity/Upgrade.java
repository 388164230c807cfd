/*
 * A serializable record describing one upgrade package and its accompanying manual: version
 * strings, file checksums, size, local file and download URL for each, plus release info and date.
 * Every field is plain text except the numeric id, and nothing here parses, validates or compares
 * values. Because it is Serializable, a whole record can travel as an Intent extra.
 * DownloadService reads it back that way, uses manual_url to fetch the manual, then fills
 * manual_file with the saved path before handing the record to UpgradeDao2.
 */
package com.ralvelix.app.entity;

import java.io.Serializable;

public class Upgrade implements Serializable {
    /**
     * The fixed serialVersionUID keeps the serialized form stable. Changing it makes
     * deserialization of older serialized instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = 5244843110727648880L;

    private Long id;                //表id
    private String old_upgrade_version;
    private String upgrade_version;
    private String upgrade_file_md5;
    /**
     * The size is kept as a String, not a number, so any caller that needs arithmetic must parse
     * it and handle a null or malformed value.
     */
    private String upgrade_file_size;
    private String upgrade_file;
    private String upgrade_url;
    private String upgrade_info;
    private String upgrade_date;

    private String manual_version;
    private String manual_file_md5;
    /**
     * DownloadService sets this to the absolute path of the downloaded manual, and only after the
     * stream has been written successfully.
     */
    private String manual_file;
    /**
     * DownloadService opens a URLConnection on this value. It also derives the local file name
     * from it via FileUtils.stripExtension, so it must be a valid URL whose name resolves inside
     * the app directory.
     */
    private String manual_url;

    /**
     * Assigns all thirteen fields in declaration order without any checks, so nulls are stored as
     * given.
     */
    public Upgrade(Long id, String old_upgrade_version, String upgrade_version, String upgrade_file_md5, String upgrade_file_size, String upgrade_file, String upgrade_url, String upgrade_info, String upgrade_date, String manual_version, String manual_file_md5, String manual_file, String manual_url) {
        this.id = id;
        this.old_upgrade_version = old_upgrade_version;
        this.upgrade_version = upgrade_version;
        this.upgrade_file_md5 = upgrade_file_md5;
        this.upgrade_file_size = upgrade_file_size;
        this.upgrade_file = upgrade_file;
        this.upgrade_url = upgrade_url;
        this.upgrade_info = upgrade_info;
        this.upgrade_date = upgrade_date;
        this.manual_version = manual_version;
        this.manual_file_md5 = manual_file_md5;
        this.manual_file = manual_file;
        this.manual_url = manual_url;
    }

    /**
     * Leaves every field null. Callers fill the record through the setters afterwards.
     */
    public Upgrade() {
    }

    public String getUpgrade_file_md5() {
        return upgrade_file_md5;
    }

    public void setUpgrade_file_md5(String upgrade_file_md5) {
        this.upgrade_file_md5 = upgrade_file_md5;
    }

    public String getUpgrade_file_size() {
        return upgrade_file_size;
    }

    public void setUpgrade_file_size(String upgrade_file_size) {
        this.upgrade_file_size = upgrade_file_size;
    }

    public String getManual_file_md5() {
        return manual_file_md5;
    }

    public void setManual_file_md5(String manual_file_md5) {
        this.manual_file_md5 = manual_file_md5;
    }

    public String getOld_upgrade_version() {
        return old_upgrade_version;
    }

    public void setOld_upgrade_version(String old_upgrade_version) {
        this.old_upgrade_version = old_upgrade_version;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUpgrade_version() {
        return upgrade_version;
    }

    public void setUpgrade_version(String upgrade_version) {
        this.upgrade_version = upgrade_version;
    }

    public String getUpgrade_url() {
        return upgrade_url;
    }

    public void setUpgrade_url(String upgrade_url) {
        this.upgrade_url = upgrade_url;
    }

    public String getUpgrade_info() {
        return upgrade_info;
    }

    public void setUpgrade_info(String upgrade_info) {
        this.upgrade_info = upgrade_info;
    }

    public String getUpgrade_date() {
        return upgrade_date;
    }

    public void setUpgrade_date(String upgrade_date) {
        this.upgrade_date = upgrade_date;
    }

    public String getManual_version() {
        return manual_version;
    }

    public void setManual_version(String manual_version) {
        this.manual_version = manual_version;
    }

    public String getManual_url() {
        return manual_url;
    }

    public void setManual_url(String manual_url) {
        this.manual_url = manual_url;
    }

    public String getUpgrade_file() {
        return upgrade_file;
    }

    public void setUpgrade_file(String upgrade_file) {
        this.upgrade_file = upgrade_file;
    }

    public String getManual_file() {
        return manual_file;
    }

    public void setManual_file(String manual_file) {
        this.manual_file = manual_file;
    }

    @Override
    public String toString() {
        // Includes every field. Null fields print as the text null, and string fields are wrapped
        // in single quotes so empty strings stay visible.
        return "Upgrade{" +
                "id=" + id +
                ", old_upgrade_version='" + old_upgrade_version + '\'' +
                ", upgrade_version='" + upgrade_version + '\'' +
                ", upgrade_file_md5='" + upgrade_file_md5 + '\'' +
                ", upgrade_file_size='" + upgrade_file_size + '\'' +
                ", upgrade_file='" + upgrade_file + '\'' +
                ", upgrade_url='" + upgrade_url + '\'' +
                ", upgrade_info='" + upgrade_info + '\'' +
                ", upgrade_date='" + upgrade_date + '\'' +
                ", manual_version='" + manual_version + '\'' +
                ", manual_file_md5='" + manual_file_md5 + '\'' +
                ", manual_file='" + manual_file + '\'' +
                ", manual_url='" + manual_url + '\'' +
                '}';
    }
}
