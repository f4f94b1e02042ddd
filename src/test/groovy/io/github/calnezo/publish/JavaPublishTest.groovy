/*
 * Starts a local Nexus server once, publishes one Java library to its releases and snapshots
 * repositories and to a file repository, and stops the server after all tests. The shared tests
 * then read the uploaded archives, signatures, POM and console output. The other tests run their
 * own builds to check credential handling, coordinates taken from properties, version validation
 * and the plugin order. POM_CONFIG is also spliced into AndroidPublishTest's build.
 */
package io.github.calnezo.publish

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.util.zip.ZipFile

class JavaPublishTest {
    /**
     * Sets every pomConfig field, and the POM assertions in both test classes compare against
     * exactly these values.
     */
    static final String POM_CONFIG = '''
    pomConfig {
        name = 'Lib'
        description = 'A test library'
        url = 'https://example.org/lib'
        license { name = 'MIT'; url = 'https://example.org/mit' }
        developer { name = 'Dev'; email = 'dev@example.org' }
        scm { connection = 'scm:git:read'; developerConnection = 'scm:git:write'; url = 'https://example.org/scm' }
    }'''
    static File nexus
    static String nexusUrl
    static GradleBuild build

    @BeforeClass
    static void publishToNexus() {
        nexus = java.nio.file.Files.createTempDirectory('nexus').toFile()
        nexusUrl = GradleBuild.startNexus(nexus)
        // versionSuffix turns 2.1.0 into 2.1.0-rc1, which is why every published path below uses
        // the suffixed version.
        build = new GradleBuild("""
apply plugin: 'java'
apply plugin: 'io.github.calnezo.publish'
publishMavenConfig {
    groupId = 'org.acme'
    artifactId = 'lib-core'
    version = '2.1.0'
    releasesRepoUrl = '${nexusUrl}releases'
    snapshotsRepoUrl = '${nexusUrl}snapshots'
    publishToMaven { name = 'local'; url = "file://\${buildDir}/local" }
$POM_CONFIG
}
""").run('publish', '-PprintModules', '-PversionSuffix=-rc1', '-PnexusUsername=alice', '-PnexusPassword=s3cret')
        assert build.exitCode == 0: build.output
    }

    @AfterClass
    static void stopNexus() {
        GradleBuild.stopNexus(nexus)
    }

    static List<String> entries(File jar) {
        // withCloseable closes the zip even when reading it fails. The names come back in archive
        // order.
        new ZipFile(jar).withCloseable { zip -> zip.entries()*.name }
    }

    @Test
    void publishesJarSourcesJavadocPomAndSignatures() {
        def base = new File(nexus, 'releases/org/acme/lib-core/2.1.0-rc1/lib-core-2.1.0-rc1')
        assert 'lib/Lib.class' in entries(new File("${base}.jar"))
        assert 'lib/Lib.java' in entries(new File("${base}-sources.jar"))
        assert 'lib/Lib.html' in entries(new File("${base}-javadoc.jar"))
        // Each of the three archives and the POM must have its own .asc signature, which the
        // shared gpg key from GradleBuild produces.
        ['.jar', '-sources.jar', '-javadoc.jar', '.pom'].each { assert new File("${base}${it}.asc").file }
        def pom = new XmlSlurper().parse(new File("${base}.pom"))
        // An empty or missing packaging element counts as jar.
        assert (pom.packaging.text() ?: 'jar') == 'jar'
        assert [pom.name, pom.description, pom.url] == ['Lib', 'A test library', 'https://example.org/lib']
        assert [pom.licenses.license.name, pom.licenses.license.url] == ['MIT', 'https://example.org/mit']
        assert [pom.developers.developer.name, pom.developers.developer.email] == ['Dev', 'dev@example.org']
        assert [pom.scm.connection, pom.scm.developerConnection, pom.scm.url] ==
                ['scm:git:read', 'scm:git:write', 'https://example.org/scm']
    }

    @Test
    void reachesEveryRepository() {
        // The same non-SNAPSHOT version is also found in the snapshots repository, so the build
        // must have published to both URLs.
        assert new File(nexus, 'snapshots/org/acme/lib-core/2.1.0-rc1/lib-core-2.1.0-rc1.jar').file
        assert new File(build.dir, 'build/local/org/acme/lib-core/2.1.0-rc1/lib-core-2.1.0-rc1.jar').file
        ['Maven', 'MavenRelease', 'MavenSnapShot', 'Local'].each {
            assert build.output.contains("> Task :publishLib-corePublicationTo${it}Repository")
        }
    }

    @Test
    void printsCoordinatesBeforeCompileJava() {
        def printed = build.output.indexOf('Acme Public org.acme:lib-core: 2.1.0-rc1')
        assert printed > build.output.indexOf('> Task :printPublishArtifactInfo')
        assert printed < build.output.indexOf('> Task :compileJava')
    }

    @Test
    void printsPublishMessageAfterEachPublishTask() {
        def tasks = build.output.readLines().findAll { it.startsWith('> Task :publish') }
        // The count of publish task headers is fixed at five, and the number of publish messages
        // must match it one for one.
        assert tasks.size() == 5
        // The needle stops at 2.1.0, so it also matches the published 2.1.0-rc1 version.
        assert build.output.count(' 发布 org.acme:lib-core:2.1.0') == tasks.size()
    }

    @Test
    void wrongNexusPasswordFails() {
        // No groupId is set, and releases/io is where the default group lands, as the plain
        // project in takesCoordinatesFromPropertiesAndFlags shows with io/github/example.
        def wrong = new GradleBuild("""
apply plugin: 'java'
apply plugin: 'io.github.calnezo.publish'
publishMavenConfig {
    releasesRepoUrl = '${nexusUrl}releases'
    nexusUsername = 'alice'
    nexusPassword = 'wrong'
}
""").run('publishAllPublicationsToMavenReleaseRepository')
        assert wrong.exitCode != 0
        // A 401 in the output shows the server rejected the credentials, rather than the build
        // failing for some other reason.
        assert wrong.output.contains('401')
        assert !new File(nexus, 'releases/io').exists()
    }

    @Test
    void takesNexusCredentialsFromLocalPropertiesWithoutPrintingThem() {
        // No -P credentials are passed, so the upload can only succeed if the plugin reads them
        // from local.properties.
        def local = new GradleBuild("""
apply plugin: 'java'
apply plugin: 'io.github.calnezo.publish'
publishMavenConfig { groupId = 'org.local'; releasesRepoUrl = '${nexusUrl}releases' }
""")
        local.file('local.properties').text = 'nexusUsername=alice\nnexusPassword=s3cret\n'
        local.run('publishAllPublicationsToMavenReleaseRepository')
        assert local.exitCode == 0: local.output
        assert new File(nexus, 'releases/org/local/lib/1.0.0/lib-1.0.0.jar').file
        // The password value must not be echoed anywhere in the console output.
        assert !local.output.contains('s3cret')
    }

    @Test
    void takesCoordinatesFromPropertiesAndFlags() {
        // Single quotes stop Groovy here from expanding ${rootDir}, ${name} and ${fullVersion}, so
        // Gradle expands them per subproject. snap sets groupId and artifactId as well as GROUP
        // and POM_ARTIFACT_ID, and the paths below show the former win.
        def build = new GradleBuild('''
subprojects {
    apply plugin: 'java'
    apply plugin: 'io.github.calnezo.publish'
    publishMavenConfig { publishToMaven { name = 'local'; url = "file://${rootDir}/repo" } }
    afterEvaluate { println "fullVersion of ${name}: ${fullVersion}" }
}
project(':named') { ext.GROUP = 'org.group'; ext.POM_ARTIFACT_ID = 'named-lib'; version = '1.2'; ext.withJavadoc = 'false' }
project(':snap') {
    ext.groupId = 'org.snap'; ext.GROUP = 'org.ignored'; ext.artifactId = 'snap-lib'; ext.POM_ARTIFACT_ID = 'ignored'
    version = '2.x-SNAPSHOT'; ext.isSnapshot = 'true'; ext.withSources = 'false'
}
''')
        build.file('settings.gradle').text = "include 'plain', 'named', 'snap'"
        ['plain', 'named', 'snap'].each {
            // Copies the Lib.java the constructor wrote for the root into each subproject.
            build.file("${it}/src/main/java/lib/Lib.java").text = build.file('src/main/java/lib/Lib.java').text
        }
        build.run('publishAllPublicationsToLocalRepository')
        assert build.exitCode == 0: build.output

        // With nothing set, plain falls back to group io.github.example, version 1.0.0, and all
        // three archives.
        def plain = new File(build.dir, 'repo/io/github/example/plain/1.0.0/plain-1.0.0')
        assert ['.jar', '-sources.jar', '-javadoc.jar'].every { new File("${plain}${it}").file }
        def named = new File(build.dir, 'repo/org/group/named-lib/1.2/named-lib-1.2')
        assert new File("${named}-sources.jar").file && !new File("${named}-javadoc.jar").exists()
        def snapshots = new File(build.dir, 'repo/org/snap/snap-lib/2.x-SNAPSHOT').list().toList()
        assert snapshots.any { it.endsWith('-javadoc.jar') } && !snapshots.any { it.endsWith('-sources.jar') }
        // The invalid version is reported, yet the build still succeeds because snap sets
        // isSnapshot, whereas invalidReleaseVersionFails shows that a release with '1.x' fails.
        assert build.output.contains('Invalid version: 2.x-SNAPSHOT')
        // The trailing newline proves fullVersion is the bare version, with nothing appended after
        // it.
        ['plain: 1.0.0', 'named: 1.2', 'snap: 2.x-SNAPSHOT'].each { assert build.output.contains("fullVersion of ${it}\n") }
    }

    @Test
    void invalidReleaseVersionFails() {
        def build = new GradleBuild("apply plugin: 'java'\napply plugin: 'io.github.calnezo.publish'\nversion = '1.x'\n").run('help')
        assert build.exitCode != 0
        assert build.output.contains('Invalid version: 1.x')
    }

    @Test
    void needsJavaOrAndroidLibraryPluginFirst() {
        // No java or Android library plugin is applied before the publish plugin, so even `help`
        // must fail with the plugin-order message.
        def build = new GradleBuild("apply plugin: 'io.github.calnezo.publish'\n").run('help')
        assert build.exitCode != 0
        assert build.output.contains('This plugin must be applied after "java" or "com.android.library" plugin')
    }
}
