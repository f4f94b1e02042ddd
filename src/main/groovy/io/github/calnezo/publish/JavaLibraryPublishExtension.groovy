/*
 * Adapts the shared publish extension to Java library modules, optionally printing the artifact
 * coordinates before compilation and handing publication setup to JavaPublish.
 */
package io.github.calnezo.publish

import org.gradle.api.Project

class JavaLibraryPublishExtension extends BasePublishExtension{

    @Override
    protected void mountAdditionalLogic(def project) {
        if (printModules) {
            // A compileJava task must already exist when this runs, since the anchor is used
            // without a null check.
            def anchorTask = project.tasks.findByName("compileJava")
            def printTask = project.task("printPublishArtifactInfo").doFirst {
                println "Acme Public $groupId:$artifactId: $fullVersion"
            }
            // Making compileJava depend on the print task puts the coordinates in the output
            // before any compile work.
            anchorTask.dependsOn(printTask)
        }
    }

    @Override
    protected void emitPublicationDSL(Project project) {
        new JavaPublish(this)
                .emitPublicationDSL(project)
    }

}
