/*
 * The git metadata that CreateSCMSourceJsonTask writes as JSON: origin URL, HEAD revision, its
 * author's email and the local modifications.
 */
package org.zalando.gradle.plugins.conventions.java.git

class SCMSource {
    String url
    String revision
    String author
    String status
}
