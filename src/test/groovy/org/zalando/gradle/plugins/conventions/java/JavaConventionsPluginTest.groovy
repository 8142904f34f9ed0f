/*
 * Tests the plugin end to end. Each test builds a throwaway git-backed project with GradleProject
 * inside a JUnit temporary folder, runs Gradle as a child process, then asserts on the console
 * text, the exit code and the files the build writes. Some tests set gradleDir so Gradle starts in
 * the parent folder. Others pass SOURCE_BUILD_NUMBER through the env map, since run otherwise
 * strips it from the inherited environment. The junitTest helper supplies a one-assertion JUnit
 * class that several tests reuse.
 */
package org.zalando.gradle.plugins.conventions.java

import groovy.json.JsonSlurper
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class JavaConventionsPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /**
     * With its defaults this makes a passing test against Greeter; expected and actual are pasted
     * in as Java source, so they must be valid expressions where the class compiles.
     */
    private static String junitTest(String name, String expected = '"Hello"', String actual = 'new Greeter().greet()') {
        """package com.example;

import org.junit.Assert;
import org.junit.Test;

public class ${name} {
    @Test
    public void greets() {
        Assert.assertEquals(${expected}, ${actual});
    }
}
"""
    }

    @Test
    void applyingConfiguresRepositoriesPluginsToolsAndCompiler() {
        // The snippet runs at configuration time, so a plain 'help' run prints it; grgit != null
        // checks that the project gained a git handle.
        def project = new GradleProject(folder.root, '''
println "repositories: ${repositories*.name}"
println "plugins: ${['java', 'idea', 'jacoco', 'checkstyle'].every { plugins.hasPlugin(it) }} ${grgit != null}"
println "tools: jacoco ${jacoco.toolVersion}, checkstyle ${checkstyle.toolVersion}"
println "compile: ${compileJava.options.encoding} ${compileJava.options.compilerArgs}"
''')
        String output = project.gradle('help')
        assert output.contains('repositories: [BintrayJCenter]')
        assert output.contains('plugins: true true')
        assert output.contains('tools: jacoco 0.7.5+, checkstyle 7.1.2')
        assert output.contains('compile: UTF-8 [-Xlint:unchecked, -Xlint:deprecation, -parameters]')
    }

    @Test
    void checkRunsIntegrationTestsAfterUnitTestsWithMainAndTestClasses() {
        def project = new GradleProject(folder.root)
        // Expected exists only in the test source set, so GreeterIT compiling shows that
        // integration tests see test classes.
        project.write('src/test/java/com/example/Expected.java',
                'package com.example;\n\npublic class Expected {\n    public static final String GREETING = "Hello";\n}\n')
        project.write('src/integrationTest/java/com/example/GreeterIT.java', junitTest('GreeterIT', 'Expected.GREETING'))
        // Split into lines so task headers can be compared by index; a missing ':integrationTest'
        // gives -1 and fails the order check.
        List<String> lines = project.gradle('check', 'idea').readLines()
        assert project.exitCode == 0
        assert lines.contains('com.example.GreeterIT > greets PASSED')
        assert lines.indexOf(':test') >= 0 && lines.indexOf(':test') < lines.indexOf(':integrationTest')
        assert project.file('demo.iml').text.contains('/src/integrationTest/java" isTestSource="true"')
    }

    @Test
    void smokeTestRunsItsOwnTestsAndReportsUnderItsName() {
        def project = new GradleProject(folder.root, "dependencies { smokeTestCompile 'junit:junit:4.13.2' }")
        // The actual value joins two literals, so this test passes without touching Greeter.
        project.write('src/smokeTest/java/com/example/GreeterSmokeTest.java', junitTest('GreeterSmokeTest', '"Hello"', '"Hel" + "lo"'))
        String output = project.gradle('smokeTest')
        assert project.exitCode == 0
        assert output.contains('com.example.GreeterSmokeTest > greets PASSED')
        assert project.file('build/reports/smokeTest/index.html').exists()
        assert project.file('build/reports/smokeTest/TEST-com.example.GreeterSmokeTest.xml').exists()
    }

    @Test
    void testsLogSkippedPassedAndFailedWithTheFullException() {
        def project = new GradleProject(folder.root)
        project.write('src/test/java/com/example/GreeterTest.java', '''package com.example;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class GreeterTest {
    @Test
    public void passes() {
        Assert.assertEquals("Hello", new Greeter().greet());
    }

    @Ignore
    @Test
    public void skips() {
    }

    @Test
    public void fails() {
        Assert.assertEquals("Bye", new Greeter().greet());
    }
}
''')
        String output = project.gradle('test')
        // The build must fail because of fails(), yet the output must still report every outcome
        // and the full assertion message.
        assert project.exitCode != 0
        assert output.contains('com.example.GreeterTest > passes PASSED')
        assert output.contains('com.example.GreeterTest > skips SKIPPED')
        assert output.contains('com.example.GreeterTest > fails FAILED')
        assert output.contains('expected:<[Bye]> but was:<[Hello]>')
        assert project.file('build/reports/test/TEST-com.example.GreeterTest.xml').exists()
    }

    @Test
    void checkstyleViolationInAnAddedSourceSetFailsTheBuild() {
        def project = new GradleProject(folder.root)
        project.write('src/smokeTest/java/com/example/Smoke.java', 'package com.example;\n\nimport java.util.List;\n\npublic class Smoke {\n}\n')
        String output = project.gradle('check')
        assert project.exitCode != 0
        assert output.contains('Smoke.java:3:8: Unused import - java.util.List. [UnusedImports]')
        assert project.file('build/reports/checkstyle/smokeTest.html').exists()
    }

    @Test
    void jacocoTestReportWritesCoverage() {
        def project = new GradleProject(folder.root)
        project.write('src/test/java/com/example/GreeterTest.java', junitTest('GreeterTest'))
        project.gradle('test', 'jacocoTestReport')
        assert project.exitCode == 0
        assert project.file('build/reports/jacoco/test/html/com.example/Greeter.html').exists()
    }

    @Test
    void printVersionWritesDefaultVersionFileAndUnknownBuild() {
        def project = new GradleProject(folder.newFolder('demo'))
        // Gradle starts in the parent folder, yet version.properties must appear in the project
        // folder.
        project.gradleDir = folder.root
        assert project.gradle('printVersion').contains('Version: 0.1.0-UNKNOWN')
        def properties = new Properties()
        project.file('version.properties').withInputStream { properties.load(it) }
        assert properties == [major: '0', minor: '1', patch: '0']
        // A tag with a leading v leaves the version at the default with an UNKNOWN build.
        project.git('tag', 'v2.0.0')
        assert project.gradle('printVersion').contains('Version: 0.1.0-UNKNOWN')
    }

    @Test
    void buildNumberComesFromEnvironmentBeforeGitDescribe() {
        def project = new GradleProject(folder.root)
        project.git('tag', '1.4.0')
        // A plain numeric tag on HEAD becomes the version; once SOURCE_BUILD_NUMBER is set, the
        // version falls back to 0.1.0 from the version file with 45 as its build.
        assert project.gradle('printVersion').contains('Version: 1.4.0-')
        assert project.gradle([SOURCE_BUILD_NUMBER: '45'], 'printVersion').contains('Version: 0.1.0-45')
    }

    @Test
    void gitTagTagsTheVersionAndGitPushTagsPushesIt() {
        def project = new GradleProject(folder.newFolder('demo'))
        File remote = folder.newFolder('remote.git')
        // A bare repository serves as origin, so the pushed tag can be read back with ls-remote.
        project.git('init', '-q', '--bare', remote.absolutePath)
        project.git('remote', 'add', 'origin', remote.absolutePath)
        project.gradle([SOURCE_BUILD_NUMBER: '7'], 'gitTag', 'gitPushTags')
        assert project.exitCode == 0
        // With build number 7 the tag name is 0.1.0-7.
        assert project.git('ls-remote', '--tags', 'origin').contains('refs/tags/0.1.0-7')
    }

    @Test
    void processResourcesFillsInVersionInfo() {
        def project = new GradleProject(folder.newFolder('demo'))
        project.gradleDir = folder.root
        project.git('tag', '1.4.0')
        project.gradle('processResources')
        def info = new JsonSlurper().parse(project.file('build/resources/main/public/version-info.json'))
        assert info.id == 'com.example:demo'
        // The tagged commit gives exactly '1.4.0-', so the build part after the hyphen is empty
        // here.
        assert info.version == '1.4.0-'
        assert info.buildTime.endsWith(new Date().format('yyyy'))
        // Only the copy in build is filled in; the template in the source tree keeps its
        // ${version} placeholder.
        assert project.file('src/main/resources/public/version-info.json').text.contains('"version": "${version}"')
    }

    @Test
    void versionInfoIsNotWrittenWhenSwitchedOff() {
        def project = new GradleProject(folder.root, 'javaConventions.createFiles.versionJson = false')
        project.gradle('processResources')
        assert project.exitCode == 0
        // With versionJson switched off, the template is not written into src/main/resources.
        assert !project.file('src/main/resources/public/version-info.json').exists()
    }

    @Test
    void scmSourceJsonIsRewrittenWithTheCurrentCommit() {
        def project = new GradleProject(folder.newFolder('demo'),
                "task scmSourceJson(type: org.zalando.gradle.plugins.conventions.java.git.CreateSCMSourceJsonTask) { destinationFile = file('build/scm-source.json') }")
        project.gradleDir = folder.root
        project.git('remote', 'add', 'origin', 'https://example.com/demo.git')
        // Running the task, committing, then running it again shows the file tracks the new HEAD
        // rather than keeping the first commit.
        project.gradle('scmSourceJson')
        project.write('README', 'changed')
        project.commit()
        project.gradle('scmSourceJson')
        def scm = new JsonSlurper().parse(project.file('build/scm-source.json'))
        assert scm.revision == project.git('rev-parse', 'HEAD').trim()
        assert scm.author == 'test@example.com'
        // The remote URL is stored with a 'git:' prefix.
        assert scm.url == 'git:https://example.com/demo.git'
        assert scm.status == project.git('status', '--porcelain').trim()
    }
}
