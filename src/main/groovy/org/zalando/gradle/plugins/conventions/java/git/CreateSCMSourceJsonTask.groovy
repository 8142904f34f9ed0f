/*
 * Writes metadata about the current git repository as JSON to the task's output file. The metadata
 * is the origin remote's URL, the HEAD commit id and author email, and the uncommitted changes.
 */
package org.zalando.gradle.plugins.conventions.java.git

import groovy.json.JsonOutput
import org.ajoberstar.grgit.Grgit
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class CreateSCMSourceJsonTask extends DefaultTask{

    @OutputFile
    File destinationFile

    CreateSCMSourceJsonTask() {
        group = 'Docker'
        description = 'Generates scm-source.json file containing git repo meta data to embed into the docker image'
        outputs.upToDateWhen { false }
    }

    @TaskAction
    void start(){
        Grgit repo = Grgit.open(currentDir: project.projectDir)
        // Uses the first remote named origin and prefixes its URL with "git:".
        SCMSource scmsource = new SCMSource(
            url:"git:${repo.remote.list().grep{ remote -> remote.name == "origin" }[0].url}",
            revision:"${repo.head().id}",
            author:"${repo.head().author.email}",
            status:"${this.getLocalModifications()}")

        destinationFile.text = JsonOutput.toJson(scmsource)
        repo.close()
    }

    String getLocalModifications(){
        // Runs the git command-line tool in the project directory; trimmed empty output
        // means no local changes.
        return "git status --porcelain".execute(null, project.projectDir).text.trim()
    }
}
