/*
 * An immutable value of three hex digest strings that is compared field by field, so digests of
 * the same content with the same algorithms are equal.
 */
package de.renvofen.commons;

import java.util.Objects;

/**
 * Hashes of a file as lower case hex strings; a hash that was not computed is null.
 */
public class FileDigest {

    private final String md5;
    private final String sha512;
    private final String whirlpool;

    public FileDigest(String md5, String sha512, String whirlpool) {
        this.md5 = md5;
        this.sha512 = sha512;
        this.whirlpool = whirlpool;
    }

    public String getMd5() {
        return md5;
    }

    public String getSha512() {
        return sha512;
    }

    public String getWhirlpool() {
        return whirlpool;
    }

    @Override
    public boolean equals(Object o) {
        // A null field equals only null, so a digest without Whirlpool never equals one with it.
        // hashCode uses the same three fields so it stays consistent with equals.
        return o instanceof FileDigest d && Objects.equals(md5, d.md5) && Objects.equals(sha512, d.sha512)
                && Objects.equals(whirlpool, d.whirlpool);
    }

    @Override
    public int hashCode() {
        return Objects.hash(md5, sha512, whirlpool);
    }
}
