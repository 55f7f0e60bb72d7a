/*
 * Prepares Android build inputs without an SDK. Each AAR listed in target/aar-main.txt or
 * target/aar-test.txt is unzipped once under target/aar. Its jars are unpacked into a class output
 * directory, and its res/ is copied under target/aar-res, with the values files passed through
 * filter. Those resource directories and the packages of AARs with a non-empty R.txt feed a single
 * aapt run, which writes R sources and a resource package, and each generated R file may gain one
 * alias field. A Robolectric config pointing at that package is written last, and the keystore is
 * generated only if it is missing.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin in generate-sources): there is no Android SDK or Gradle here.
 * It puts the AARs' classes on the class path (target/classes, test-only AARs in target/test-classes),
 * copies their res/ for Debian's aapt, makes R with aapt, writes Robolectric's test_config.properties
 * and makes the stand-in server's keystore (SANs = the hosts in stubs/hosts) with keytool.
 * Usage: java build/PrepareAndroid.java PROJECT_DIR
 */
public class PrepareAndroid {
    /**
     * Both are set at the start of main. aars, unpack and every output path resolve against them,
     * so they are null until main runs.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        // Each list file holds a path-separator-joined string. Removing main's entries from test
        // means an AAR named in both is unpacked only into target/classes; for example, main [a,
        // b] and test [b, c] leave test as [c].
        List<Path> main = aars("aar-main.txt"), test = new ArrayList<>(aars("aar-test.txt"));
        test.removeAll(main);

        List<Path> resDirs = new ArrayList<>();
        // The TreeSet keeps the packages sorted and without duplicates, so the colon-joined
        // --extra-packages value is the same on every run.
        Set<String> packages = new TreeSet<>();
        // Main AARs are processed first, so their res directories precede the test ones in the -S
        // order handed to aapt.
        for (Path aar : main) unpack(aar, target.resolve("classes"), resDirs, packages);
        for (Path aar : test) unpack(aar, target.resolve("test-classes"), resDirs, packages);

        Path rDir = target.resolve("generated-sources/r");
        // Clearing the directory drops R files for packages that are no longer listed.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // -m with -J writes R.java sources, -F writes the resource package, and -I supplies the
        // framework resources that android: references resolve against. The app's own res is the
        // first -S.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", rDir.toString(),
                "-F", target.resolve("app-resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        // aapt also emits an R class for each listed package. An empty set passes an empty
        // argument.
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        run(cmd);

        // androidx.core reads ColorStateListItem_android_lStar on SDK >= 31; API 29's framework-res lacks the attr.
        try (Stream<Path> files = Files.walk(rDir)) {
            for (Path r : files.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList())) {
                String s = Files.readString(r);
                // When a file has ColorStateListItem_lStar but no android_lStar field, a second
                // line with the same value is inserted after it; for example,
                // ...ColorStateListItem_lStar=3; gains ColorStateListItem_android_lStar=3;. Files
                // that already contain the field are skipped, so a rerun adds nothing.
                Matcher m = Pattern.compile("public static final int ColorStateListItem_lStar=(\\d+);").matcher(s);
                if (m.find() && !s.contains("ColorStateListItem_android_lStar"))
                    Files.writeString(r, s.replace(m.group(), m.group() + "\n        public static final int ColorStateListItem_android_lStar=" + m.group(1) + ";"));
            }
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest given here is the app's own, and the resource APK is the .ap_ file aapt has
        // just written.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("app-resources.ap_") + "\n"
                + "android_custom_package=com.garsanix.ataktv\n");

        Path keystore = target.resolve("standin.jks");
        // An existing keystore is kept, so the key stays the same across builds. Deleting the file
        // makes a new one on the next run.
        if (!Files.exists(keystore)) {
            // Each non-blank line that doesn't start with # is split on whitespace, and its second
            // field becomes a dns: entry. For example, the lines "x a.example" and "y b.example"
            // give dns:a.example,dns:b.example.
            String san = Files.readAllLines(base.resolve("stubs/hosts")).stream()
                    .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                    .map(l -> "dns:" + l.split("\\s+")[1]).collect(Collectors.joining(","));
            // keytool comes from the JDK running this script, so it need not be on PATH.
            run(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin",
                    "-ext", "SAN=" + san, "-keystore", keystore.toString(), "-storetype", "JKS",
                    "-storepass", "changeit", "-keypass", "changeit"));
        }
    }

    static List<Path> aars(String listFile) throws IOException {
        String s = Files.readString(target.resolve(listFile)).trim();
        // An empty or whitespace-only file yields an empty list rather than a list with one empty
        // path.
        if (s.isEmpty()) return new ArrayList<>();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static void unpack(Path aar, Path classesDir, List<Path> resDirs, Set<String> packages) throws IOException {
        // The AAR's file name without .aar names both its unzip directory and its res directory.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar/" + name);
        // An existing unzip directory is reused as it is. Jar contents are re-extracted every run,
        // overwriting earlier files.
        if (!Files.exists(dir)) unzip(aar, dir, n -> true);
        try (Stream<Path> libs = Files.exists(dir.resolve("libs")) ? Files.list(dir.resolve("libs")) : Stream.empty()) {
            // classes.jar is appended after the libs/ jars, so if two jars hold the same entry,
            // classes.jar's copy is the one that remains.
            List<Path> jars = new ArrayList<>(libs.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()));
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            for (Path jar : jars)
                unzip(jar, classesDir, n -> !n.equals("META-INF/MANIFEST.MF") && !n.startsWith("META-INF/versions/")
                        && !n.endsWith("module-info.class"));
        }
        Path rTxt = dir.resolve("R.txt");
        // Only an AAR with a non-empty R.txt adds a package, namely the first package="..." found
        // in its manifest.
        if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
        }
        Path res = dir.resolve("res");
        if (!Files.isDirectory(res)) return;
        Path out = target.resolve("aar-res/" + name);
        // The copy is rebuilt on every run, so it always reflects the current filter.
        deleteTree(out);
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path to = out.resolve(res.relativize(f).toString());
                Files.createDirectories(to.getParent());
                // Only .xml files whose parent folder name starts with values go through filter.
                // Every other file is copied byte for byte.
                if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml"))
                    Files.writeString(to, filter(Files.readString(f)));
                else Files.copy(f, to);
            }
        }
        resDirs.add(out);
    }

    /** The three changes Debian's aapt (API 29) needs in the AARs' values files. */
    static String filter(String xml) {
        // For example, <id name="x"/> becomes <item type="id" name="x"/>.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // For example, <attr name="android:textColor" format="color"/> loses its format attribute.
        // The next line handles format written before name.
        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
        // This runs last because it only matches an lStar attr once the previous two lines have
        // stripped its format.
        return xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void unzip(Path zip, Path dir, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because createDirectories makes each file's
                // parents. REPLACE_EXISTING lets repeated runs overwrite earlier output.
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path to = dir.resolve(e.getName());
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every child path before its parent, so each directory is already
            // empty when it is deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends the tool's output to this console. A non-zero exit throws, naming the
        // tool and its first argument, such as "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
    }
}
