/*
 * Test helper: writes a small Gradle build into a temporary folder, runs it through stubs/gradle
 * and keeps its exit code and output. Every build signs with one throwaway gpg key.
 */
package io.github.calnezo.publish

import java.nio.file.Files

class GradleBuild {
    /**
     * The test JVM's working directory, canonicalized. Plugin classes, stubs/gradle and the Nexus
     * start script are all found relative to it.
     */
    static final File ROOT = new File('.').canonicalFile
    /**
     * Cached for the whole JVM, so gpg generates one key for all builds. It is guarded by the
     * synchronized signingKey.
     */
    private static String signingProperties

    /**
     * Each instance gets a fresh temporary folder, and nothing here deletes it.
     */
    final File dir = Files.createTempDirectory('build').toFile()
    String output
    int exitCode

    /**
     * The classpath string is pasted verbatim inside `files(...)`, so callers pass quoted paths
     * separated by commas. Callers may overwrite any of the files written here before calling run.
     */
    GradleBuild(String buildScript, String classpath = "'${ROOT}/target/classes'") {
        file('settings.gradle').text = "rootProject.name = 'lib'\n"
        file('build.gradle').text = "buildscript { dependencies { classpath files(${classpath}) } }\n${buildScript}"
        file('gradle.properties').text = signingKey()
        file('src/main/java/lib/Lib.java').text = 'package lib;\n/** A library class. */\npublic class Lib {}\n'
    }

    /**
     * Creates the parent folders but not the file itself, so callers can assign `.text` straight
     * away.
     */
    File file(String path) {
        def file = new File(dir, path)
        file.parentFile.mkdirs()
        file
    }

    /**
     * Stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot block
     * the child. It returns this so a constructor call can chain into run.
     */
    GradleBuild run(String... args) {
        def command = ["${ROOT}/stubs/gradle", '--console=plain', '-p', dir.path] + args.toList()
        def builder = new ProcessBuilder(command*.toString()).redirectErrorStream(true)
        builder.environment().LC_ALL = 'C.UTF-8'
        def process = builder.start()
        output = process.inputStream.getText('UTF-8')
        exitCode = process.waitFor()
        this
    }

    /**
     * The extra 'bash' argument fills $0, so args become $1, $2 and so on inside the script.
     * Stderr is read only to report a non-zero exit.
     */
    static String exec(String script, String... args) {
        def process = new ProcessBuilder(['bash', '-c', script, 'bash'] + args.toList()).start()
        def text = process.inputStream.text
        assert process.waitFor() == 0: process.errorStream.text
        text
    }

    private static synchronized String signingKey() {
        if (signingProperties == null) {
            def home = Files.createTempDirectory('gnupg').toFile()
            // awk keeps characters from position 33 of the fingerprint field, which for a
            // 40-character fingerprint is its last eight. Killing gpg-agent afterwards leaves no
            // background process running.
            def keyId = exec('''export GNUPGHOME="$1"
                gpg --batch --passphrase secret --quick-gen-key 'Test <test@example.org>' rsa2048 sign never 2>/dev/null
                gpg --batch --pinentry-mode loopback --passphrase secret --export-secret-keys > "$1/secring.gpg"
                gpg --with-colons --list-keys | awk -F: '/^fpr/ { print substr($10, 33); exit }'
                gpgconf --kill gpg-agent''', home.path).trim()
            signingProperties = "signing.keyId=${keyId}\nsigning.password=secret\nsigning.secretKeyRingFile=${home}/secring.gpg\n"
        }
        signingProperties
    }

    /** Starts the Nexus stand-in for user alice, password s3cret, and returns its url. */
    static String startNexus(File folder) {
        exec('"$1/stubs/nexus/start" alice s3cret "$2"', ROOT.path, folder.path).trim()
    }

    static void stopNexus(File folder) {
        // The pid file is read from the folder path with `.nexus` appended, which is a sibling of
        // the folder, not a path inside it.
        exec('kill "$(cat "$1.nexus/nginx.pid")"', folder.path)
    }
}
