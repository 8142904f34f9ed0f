package org.zalando.gradle.plugins.conventions.java

import groovy.json.JsonBuilder
import org.ajoberstar.gradle.git.base.GrgitPlugin
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.quality.Checkstyle
import org.gradle.api.tasks.Exec
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test
import org.zalando.gradle.plugins.conventions.java.versioning.ProjectVersion

class JavaConventionsPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.extensions.create("javaConventions", JavaConventionsPluginExtension)
        configureRepositories(project)
        configurePlugins(project)
        configureJava(project)
        configureIntegrationTest(project)
        configureSmokeTest(project)
        configureTest(project)
        configureJacoco(project)
        configureCheckstyle(project)
        configureVersioning(project)
        // Git tasks come after versioning because the tag command captures `project.version`.
        configureGit(project)

        createCommonApplicationFiles(project)
    }

    def configureRepositories(Project project) {
        project.repositories {
            jcenter()
        }
    }

    def configurePlugins(final Project project) {
        project.apply plugin: "java"
        project.apply plugin: "idea"
        project.apply plugin: "jacoco"
        project.apply plugin: "checkstyle"
        project.plugins.apply(GrgitPlugin)
    }

    def configureJava(Project project) {
        project.tasks.withType(JavaCompile) {
            options.encoding = "UTF-8"
            options.incremental = true
            options.compilerArgs << "-Xlint:unchecked" << "-Xlint:deprecation" << "-parameters"
        }
    }

    def configureIntegrationTest(final Project project) {
        project.sourceSets {
            integrationTest {
                // Adding main and test outputs lets integration tests use production classes and
                // shared unit-test helpers.
                compileClasspath += main.output + test.output
                runtimeClasspath += main.output + test.output
                java.srcDir project.file("src/integrationTest/java")
                resources.srcDir project.file("src/integrationTest/resources")
            }
        }

        project.configurations {
            // Integration tests inherit every test dependency, so the build script need not
            // declare them twice.
            integrationTestCompile.extendsFrom testCompile
            integrationTestRuntime.extendsFrom testRuntime
        }

        project.task("integrationTest", type: Test, group: "Verification", description: "Runs the integration tests.") {
            testClassesDir = project.sourceSets.integrationTest.output.classesDir
            classpath = project.sourceSets.integrationTest.runtimeClasspath
            // Always out of date, so the suite reruns on every invocation even when inputs are
            // unchanged.
            outputs.upToDateWhen { false }
        }

        project.idea {
            module {
                testSourceDirs += project.file('src/integrationTest/java')
                scopes.TEST.plus += [project.configurations.integrationTestCompile]
                scopes.TEST.plus += [project.configurations.integrationTestRuntime]
            }
        }

        // `check` pulls in integration tests. `mustRunAfter` only orders them after `test` when
        // both are scheduled; it does not make `test` a dependency.
        project.tasks.findByName("check").dependsOn("integrationTest")
        project.tasks.findByName("integrationTest").mustRunAfter("test")
    }

    def configureSmokeTest(final Project project) {
        project.sourceSets {
            smokeTest {
                java.srcDir project.file("src/smokeTest/java")
                resources.srcDir project.file("src/smokeTest/resources")
            }
        }

        project.task("smokeTest", type: Test, group: "Verification", description: "Runs the smoke tests.") {
            testClassesDir = project.sourceSets.smokeTest.output.classesDir
            classpath = project.sourceSets.smokeTest.runtimeClasspath
            outputs.upToDateWhen { false }
        }
    }

    def configureTest(final Project project) {
        project.tasks.withType(Test) {
            testLogging {
                events "skipped", "passed", "failed"
                exceptionFormat "full"
            }
        }
        // Each test task writes reports under a folder named after itself, for example `<reporting
        // base>/integrationTest`. This keeps `test`, `integrationTest` and `smokeTest` from
        // overwriting one another.
        project.tasks.withType(Test) {
            reports.html.destination = project.file("${project.reporting.baseDir}/${name}")
            reports.junitXml.destination = project.file("${project.reporting.baseDir}/${name}")
        }
    }

    def configureJacoco(Project project) {
        project.jacoco {
            toolVersion = project.javaConventions.jacocoVersion
        }
    }

    def configureCheckstyle(Project project) {
        project.checkstyle {
            toolVersion = project.javaConventions.checkstyleVersion
            config = project.resources.text.fromString(JavaConventionsPlugin.classLoader.getResourceAsStream("checkstyle.xml").text)
            // Any violation fails the build.
            ignoreFailures false
            sourceSets = [project.sourceSets.main, project.sourceSets.test, project.sourceSets.integrationTest, project.sourceSets.smokeTest]
        }

        project.tasks.withType(Checkstyle) {
            reports {
                html.enabled true
            }
        }
    }

    def configureVersioning(Project project) {
        project.version = readVersion(project.file(project.javaConventions.versionFile), project)
        Task task = project.tasks.create("printVersion")
        task.description = "Prints the version number"
        task.group = "Versioning"
        // Existing actions are cleared, so the task does nothing except print the version.
        task.actions = []
        task.actions << new Action() {
            void execute(Object o) {
                println "Version: ${project.version}"
            }
        }
    }

    def createCommonApplicationFiles(Project project) {
        project.afterEvaluate {
            // The safe-navigation operator means a null `createFiles` setting simply skips file
            // creation. An existing file is left as it is, so it is never regenerated.
            if (project.javaConventions.createFiles?.versionJson) {
                def versionJson = project.file(project.javaConventions.createFiles.versionJsonFile)
                // Rerun on every build, so the copy always carries this build's version and time.
                project.processResources.outputs.upToDateWhen { false }
                project.processResources.filesMatching("**/${versionJson.name}") {
                    expand(project.properties)
                }
                if (versionJson.exists()) return
                versionJson.parentFile?.mkdirs()
                versionJson.createNewFile()
                def json = new JsonBuilder()
                // placeholders are written literally; processResources expands them in the built copy
                json {
                    id '\${group}:\${project.name}'
                    version '\${version}'
                    buildTime '\${new Date()}'
                }
                versionJson << json.toPrettyString()
            }
        }
    }

    /**
     * If the version file is missing, a default of 0.1.0 is created first. The environment build
     * number takes precedence, then the git describe result if it has the major.minor.patch form,
     * then the file alone. For example, with major=1, minor=2, patch=3 and `SOURCE_BUILD_NUMBER=45`,
     * the result is `ProjectVersion(1, 2, 3, "45")`. Without the variable or a describe result, the
     * build number becomes "UNKNOWN".
     */
    ProjectVersion readVersion(File versionFile, Project project) {
        if (!versionFile.exists()) {
            createNewVersionProperties(versionFile)
        }

        Properties versionProperties = new Properties()
        versionFile.withInputStream { stream ->
            versionProperties.load(stream)
        }

        // Describe is called even when the environment variable is set, so the git plugin must be
        // applied beforehand.
        def gitDescribe = project.grgit.describe()
        def describedVersion = gitDescribe ? new ProjectVersion(gitDescribe) : null
        def sourceBuildNumber = System.getenv("SOURCE_BUILD_NUMBER")
        if (sourceBuildNumber) {
            newProjectVersion(versionProperties, sourceBuildNumber)
        } else if (describedVersion?.major != null) {
            describedVersion
        } else {
            newProjectVersion(versionProperties)
        }
    }

    private void createNewVersionProperties(final File versionFile) {
        versionFile.createNewFile()
        versionFile.withWriter { newVersionProperties().store(it, "Created by java-conventions-gradle-plugin") }
    }

    private Properties newVersionProperties() {
        def newVersion = new Properties()
        newVersion.setProperty("major", '0')
        newVersion.setProperty("minor", '1')
        newVersion.setProperty("patch", '0')
        return newVersion
    }

    ProjectVersion newProjectVersion(versionProperties, sourceBuildNumber = "UNKNOWN") {
        // Property values are strings converted with `toInteger`, so a missing key or non-numeric
        // value in the version file makes this throw.
        new ProjectVersion(versionProperties.major.toInteger(), versionProperties.minor.toInteger(), versionProperties.patch.toInteger(), sourceBuildNumber)
    }

    def configureGit(final Project project) {
        Exec tagTask = project.tasks.create("gitTag", Exec)
        tagTask.description = "Creates a git tag for the current working branch."
        tagTask.group = "Git"
        // The GString is resolved here at configuration time, so the tag name is the version
        // computed by `configureVersioning`.
        tagTask.commandLine "git", "tag", "${project.version}"

        Exec pushTask = project.tasks.create("gitPushTags", Exec)
        pushTask.group = "Git"
        // Pushes all local tags, not only the one created by `gitTag`.
        pushTask.commandLine "git", "push", "--tags"
    }
}
