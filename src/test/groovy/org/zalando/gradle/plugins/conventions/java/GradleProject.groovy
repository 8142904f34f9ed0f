/*
 * A small Java project in a git repository that applies the compiled plugin, and runs Gradle on it
 * as a user would: `gradle --no-daemon -p <its folder> <tasks>`, started in its folder or in `gradleDir`.
 */
package org.zalando.gradle.plugins.conventions.java

class GradleProject {
    final File dir
    int exitCode
    File gradleDir

    GradleProject(File dir, String buildScript = '') {
        this.dir = dir
        write('settings.gradle', "rootProject.name = 'demo'")
        write('.gitignore', 'build/\n.gradle/\n')
        write('src/main/java/com/example/Greeter.java',
                'package com.example;\n\npublic class Greeter {\n    public String greet() {\n        return "Hello";\n    }\n}\n')
        // The script given comes right after the plugin is applied, before the project's own settings.
        write('build.gradle', """buildscript {
    repositories { mavenLocal(); mavenCentral() }
    dependencies {
        classpath files('${new File('target/classes').absolutePath}')
        classpath 'org.ajoberstar:gradle-git:1.6.0'
    }
}
apply plugin: 'org.zalando.java-conventions'
${buildScript}
group = 'com.example'
jacoco { toolVersion = '0.8.8' }
dependencies { testCompile 'junit:junit:4.13.2' }
""")
        git('init', '-q')
        commit()
    }

    File file(String path) {
        new File(dir, path)
    }

    File write(String path, String text) {
        File file = file(path)
        file.parentFile.mkdirs()
        file.text = text
        file
    }

    String git(String... args) {
        run(['git'] + args.toList(), [:])
    }

    void commit() {
        git('add', '-A')
        git('-c', 'user.name=Test', '-c', 'user.email=test@example.com', 'commit', '-qm', 'change')
    }

    String gradle(Map<String, String> env = [:], String... tasks) {
        run(['gradle', '--no-daemon', '-p', dir.path] + tasks.toList(), env, gradleDir ?: dir)
    }

    private String run(List<String> command, Map<String, String> env, File directory = dir) {
        // Standard error is kept apart and added at the end, so that a test worker's warning can't split a task's line.
        File errors = File.createTempFile('gradle', '.err')
        errors.deleteOnExit()
        def builder = new ProcessBuilder(command).directory(directory).redirectError(errors)
        builder.environment().remove('SOURCE_BUILD_NUMBER')
        builder.environment().putAll(env)
        def process = builder.start()
        String output = process.inputStream.text
        exitCode = process.waitFor()
        output + errors.text
    }
}
