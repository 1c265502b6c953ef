/*
 * A local user account stored as account.json in its own folder, with the password kept only as
 * the output of Util.getHash. The public constructor stamps the creation time and hashes the
 * password. read rebuilds an account from the file through the private constructor, which takes
 * the stored hash as it is. write saves the same five fields back, checkPassword hashes its input
 * to compare, and identity is the username plus the folder path.
 */
package com.ixvetro.dropometer.model;

import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * A local account: the folder DropAngle/<username>/ holding account.json
 * {"username", "email", "password" (Util.getHash of it), "created" ("yyyy/MM/dd HH:mm:ss"),
 * "image" (Base64 picture or "")}. Its projects are the sub-folders of that folder.
 */
public class Account implements Serializable {
    /**
     * Kept fixed so serialized accounts stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Account";

    public static final String FILE_NAME = "account.json";
    private static final String USERNAME = "username";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String CREATED = "created";
    private static final String IMAGE = "image";

    private final String username;
    private final String email;
    private final String passwordHash;
    private final String createdDate;
    private final String image;
    private final String path;

    /**
     * New account created now.
     * @param password plain password; only its hash is kept
     * @param image Base64 picture or ""
     * @param path the account folder
     */
    public Account(String username, String email, String password, String image, String path) {
        // Locale.US keeps the digits and separators of the timestamp independent of the device
        // language.
        this(username, email, Util.getHash(password),
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()),
                image, path);
    }

    private Account(String username, String email, String passwordHash, String createdDate,
                    String image, String path) {
        this.username = username;
        // Email, date and image are turned into "" so write never passes null to JSONObject.put,
        // which would drop the key instead of storing it.
        this.email = email == null ? "" : email;
        this.passwordHash = passwordHash;
        this.createdDate = createdDate == null ? "" : createdDate;
        this.image = image == null ? "" : image;
        this.path = path;
    }

    /**
     * Reads the account stored in the folder. The path is the folder's current one (folders can
     * be moved by a backup restore).
     * @return the account, or null when the folder has no readable account.json
     */
    public static Account read(File folder) {
        if (folder == null) return null;
        File file = new File(folder, FILE_NAME);
        // A missing file is simply not an account and is not logged.
        if (!file.isFile()) return null;
        try {
            JSONObject json = new JSONObject(Util.readFile(file));
            String username = json.optString(USERNAME, "");
            // An entry without a username is rejected; the other fields may be empty.
            if (username.isEmpty()) return null;
            // The stored hash goes into the private constructor unchanged, so it is not hashed a
            // second time.
            return new Account(username, json.optString(EMAIL, ""), json.optString(PASSWORD, ""),
                    json.optString(CREATED, ""), json.optString(IMAGE, ""),
                    folder.getAbsolutePath());
        } catch (IOException | JSONException e) {
            IxvetroLogger.writeLine(TAG, "Unreadable account in " + folder + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes account.json into the account folder, creating the folder when missing.
     */
    public void write() throws IOException {
        File folder = new File(path);
        // An existing folder is reused; only a failed mkdirs for a missing one is an error.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder.getAbsolutePath());
        }
        JSONObject json = new JSONObject();
        try {
            json.put(USERNAME, username);
            json.put(EMAIL, email);
            json.put(PASSWORD, passwordHash);
            json.put(CREATED, createdDate);
            json.put(IMAGE, image);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        // FileOutputStream truncates, so the whole file is replaced by the new JSON, written as
        // UTF-8.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(folder, FILE_NAME)),
                StandardCharsets.UTF_8)) {
            w.write(json.toString());
        }
    }

    /** True when the plain password hashes to the stored one. */
    public boolean checkPassword(String plain) {
        // Null input or a null stored hash gives false instead of an exception.
        return plain != null && passwordHash != null && passwordHash.equals(Util.getHash(plain));
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Account)) return false;
        Account other = (Account) o;
        // Email, image and hash are ignored: username and folder path alone decide equality,
        // matching hashCode.
        return Objects.equals(username, other.username) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, path);
    }
}
