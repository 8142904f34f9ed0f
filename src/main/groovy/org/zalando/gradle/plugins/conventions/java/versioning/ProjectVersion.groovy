/*
 * Holds a version made of numeric major, minor and patch parts plus a free-text build suffix,
 * built either from those parts or by parsing a string.
 */
package org.zalando.gradle.plugins.conventions.java.versioning

class ProjectVersion {
    Integer major
    Integer minor
    Integer patch
    String build

    ProjectVersion(Integer major, Integer minor, Integer patch, String build) {
        this.major = major
        this.minor = minor
        this.patch = patch
        this.build = build
    }

    // Parses "major.minor.patch[-build]"; leaves all parts null if the string does not match
    ProjectVersion(String version) {
        // The hyphen is optional and the last group takes everything after the patch, so
        // "1.2.3rc1" and "1.2.3-rc1" both give build "rc1".
        def matcher = version =~ /^(\d+)\.(\d+)\.(\d+)-?(.*)$/
        if (matcher.size() > 0) {
            major = matcher[0][1].toInteger()
            minor = matcher[0][2].toInteger()
            patch = matcher[0][3].toInteger()
            build = matcher[0][4]
        }
    }

    @Override
    String toString() {
        return "${major}.${minor}.${patch}-${build}"
    }
}
