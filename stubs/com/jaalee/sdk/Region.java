// Stand-in for a Jaalee beacon region: an id, a proximity UUID and optional major/minor.
package com.jaalee.sdk;

import java.util.Objects;

public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Region)) {
            return false;
        }
        Region r = (Region) o;
        return Objects.equals(identifier, r.identifier) && Objects.equals(proximityUUID, r.proximityUUID)
                && Objects.equals(major, r.major) && Objects.equals(minor, r.minor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, proximityUUID, major, minor);
    }
}
