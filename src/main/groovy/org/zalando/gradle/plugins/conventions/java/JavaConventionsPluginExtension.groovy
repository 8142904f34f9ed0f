/*
 * Default settings for the Java conventions plugin: tool versions, the version properties file
 * name and which generated files to write.
 */
package org.zalando.gradle.plugins.conventions.java

class JavaConventionsPluginExtension {

    String jacocoVersion = "0.7.5+"
    String checkstyleVersion = "7.1.2"
    String versionFile = "version.properties"

    CreateFiles createFiles = new CreateFiles()

    static class CreateFiles {
        Boolean versionJson = true
        String versionJsonFile = "src/main/resources/public/version-info.json"
    }
}
