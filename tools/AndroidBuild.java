/*
 * Builds the Android side from the AARs in target/aars/main and target/aars/test, with the process
 * directory as base. The class files in each AAR's jars are copied into classes or test-classes.
 * The res folders of the AARs are extracted and rewritten so that aapt v1 accepts them, and their
 * R.txt lines are gathered by manifest package. aapt then compiles them together with the app's
 * res and a manifest that has the test activities added. The R.txt that aapt writes becomes one
 * map from type/name to id, which both checks the app's R.java and fills each library's R class.
 * main sets the static paths base and target first, because mergedManifest, checkAppR and
 * writeLibraryR read them; any failure ends the process with exit code 1.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, JDK only (run as `java tools/AndroidBuild.java <basedir>`):
 * puts the AARs' classes on the class paths, compiles the app's and the AARs' resources with
 * Debian's aapt, writes one R class per library with the ids aapt assigned, and fails when an id
 * in the hand-written R.java differs from aapt's.
 */
public class AndroidBuild {
    /**
     * aapt gets this file as the -I include, and frameworkAttrs dumps it for the android:
     * attribute names it defines.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Map<String, Path> mainAars = list(target.resolve("aars/main"));
        // The test AARs go in first and the main ones overwrite them, so an AAR in both folders
        // counts as main; the TreeMap keeps names sorted, which fixes the order of the -S folders.
        Map<String, Path> allAars = new TreeMap<>(list(target.resolve("aars/test")));
        allAars.putAll(mainAars);

        for (Map.Entry<String, Path> e : allAars.entrySet()) {
            boolean main = mainAars.containsKey(e.getKey());
            // Main AARs' classes go to classes, test-only AARs' classes to test-classes.
            unpackClasses(e.getValue(), target.resolve(main ? "classes" : "test-classes"));
        }

        Set<String> frameworkAttrs = frameworkAttrs();
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        Map<String, List<String>> libraryRtxt = new TreeMap<>();
        for (Map.Entry<String, Path> e : allAars.entrySet()) {
            try (ZipFile zip = new ZipFile(e.getValue().toFile())) {
                // Each AAR's resources land under target/aar-res/<aar name>/res; substring(4)
                // strips the leading "res/".
                Path res = target.resolve("aar-res").resolve(e.getKey()).resolve("res");
                boolean hasRes = false;
                for (ZipEntry z : Collections.list(zip.entries())) {
                    if (z.isDirectory() || !z.getName().startsWith("res/")) continue;
                    hasRes = true;
                    Path out = res.resolve(z.getName().substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(z).readAllBytes();
                    if (z.getName().endsWith(".xml")) {
                        // Only XML goes through fixXml; other resources, such as images, are
                        // copied byte for byte.
                        data = fixXml(new String(data, StandardCharsets.UTF_8), frameworkAttrs).getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, data);
                }
                // An AAR with no res files adds no -S folder.
                if (hasRes) resDirs.add(res);
                ZipEntry rtxt = zip.getEntry("R.txt");
                String pkg = manifestPackage(zip);
                // An AAR without R.txt or without a package attribute gives no R class; two AARs
                // with the same package have their lines joined into one list.
                if (rtxt != null && pkg != null) {
                    String text = new String(zip.getInputStream(rtxt).readAllBytes(), StandardCharsets.UTF_8);
                    libraryRtxt.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(text.lines().filter(l -> !l.isBlank()).toList());
                }
            }
        }

        Path manifest = mergedManifest(allAars);
        Path symbols = target.resolve("aapt");
        Files.createDirectories(symbols.resolve("gen"));
        // aapt writes the packed resources to resources.ap_, its R.txt into target/aapt and its
        // R.java files under target/aapt/gen.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-crunch",
            "-M", manifest.toString(), "-I", FRAMEWORK_RES, "-F", target.resolve("resources.ap_").toString(),
            "--output-text-symbols", symbols.toString(), "-J", symbols.resolve("gen").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // inheritIO shows aapt's messages in the build log; a nonzero exit stops the build before
        // any R is checked or written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) fail("aapt failed");

        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // A line "int drawable icon 0x7f020000" becomes the key drawable/icon with the value
            // 0x7f020000; int[] lines and styleable index lines are skipped, since they hold
            // arrays or positions, not ids.
            String[] f = line.split(" ", 4);
            if (f[0].equals("int") && !f[1].equals("styleable")) ids.put(f[1] + "/" + f[2], f[3]);
        }
        checkAppR(ids);
        writeLibraryR(libraryRtxt, ids);
    }

    static Map<String, Path> list(Path dir) throws IOException {
        Map<String, Path> out = new TreeMap<>();
        // A missing folder gives an empty map, so a build with no test AARs still runs.
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(f -> f.toString().endsWith(".aar")).forEach(f -> out.put(f.getFileName().toString().replace(".aar", ""), f));
        }
        return out;
    }

    static void unpackClasses(Path aar, Path dest) throws IOException {
        // Once the stamp exists, later runs skip this AAR; it is created only after every entry
        // has been copied, so a run that fails midway unpacks the AAR again next time.
        Path stamp = dest.resolve("META-INF/aar/" + aar.getFileName());
        if (Files.exists(stamp)) return;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry z : Collections.list(zip.entries())) {
                if (z.getName().equals("classes.jar") || (z.getName().startsWith("libs/") && z.getName().endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(z))) {
                        for (ZipEntry j; (j = jar.getNextEntry()) != null; ) {
                            String n = j.getName();
                            // Jar manifests and signature files are not copied; classes from many
                            // jars share one folder, and REPLACE_EXISTING lets a later jar
                            // overwrite an earlier one's file of the same name.
                            if (j.isDirectory() || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA|MF)")) continue;
                            Path out = dest.resolve(n);
                            Files.createDirectories(out.getParent());
                            // Copying from the ZipInputStream reads only the current entry of the
                            // inner jar.
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        Files.createDirectories(stamp.getParent());
        Files.createFile(stamp);
    }

    /** The android: attributes that API 29's framework-res knows. */
    static Set<String> frameworkAttrs() throws IOException, InterruptedException {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK_RES).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // The whole dump is read before waitFor, so aapt cannot stall on a full pipe; each
        // "android:attr/name:" in it adds name.
        Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) attrs.add(m.group(1));
        p.waitFor();
        return attrs;
    }

    /** Rewrites what aapt v1 rejects in library res: bare <id/> and android: attributes newer than API 29. */
    static String fixXml(String xml, Set<String> known) {
        // A bare <id name="x"/> becomes <item type="id" name="x"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        StringBuilder out = new StringBuilder();
        // Group 1 is the android: name of a style <item> whose body has no tags, group 3 an <attr>
        // that names an android: attribute, and group 4 an android:name="..." attribute on any
        // element.
        Matcher m = Pattern.compile("<item name=\"android:(\\w+)\"[^>]*?(/>|>[^<]*</item>)|<attr name=\"android:(\\w+)\"\\s*/>|\\s(?:android:)(\\w+)=\"[^\"]*\"").matcher(xml);
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(3) != null ? m.group(3) : m.group(4);
            boolean isAttrUse = m.group(4) != null;
            // android:id is always kept.
            if (isAttrUse && (name.equals("id") || !m.group().contains("android:"))) name = null;
            // A match whose name the framework does not know is cut out whole, so <item
            // name="android:foo">1</item> disappears when foo is not in the set; quoteReplacement
            // keeps any $ or \ in kept text literal.
            m.appendReplacement(out, name != null && !known.contains(name) ? "" : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry e = zip.getEntry("AndroidManifest.xml");
        if (e == null) return null;
        // The first package="..." in the AAR's manifest wins; no manifest or no match gives null.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** The app's manifest plus the test AARs' activities (ui-test-manifest's ComponentActivity). */
    static Path mergedManifest(Map<String, Path> aars) throws IOException {
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        StringBuilder extra = new StringBuilder();
        for (Map.Entry<String, Path> e : aars.entrySet()) {
            // Only AARs whose file name starts with ui-test-manifest add activities.
            if (!e.getKey().startsWith("ui-test-manifest")) continue;
            try (ZipFile zip = new ZipFile(e.getValue().toFile())) {
                // Each match runs lazily from <activity to the first /> or </activity>.
                Matcher m = Pattern.compile("<activity[\\s\\S]*?(/>|</activity>)").matcher(
                    new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) extra.append(m.group()).append('\n');
            }
        }
        Path out = target.resolve("AndroidManifest.xml");
        // The activities go in before </application>; a manifest without that tag is written
        // unchanged.
        Files.writeString(out, manifest.replace("</application>", extra + "</application>"));
        return out;
    }

    static void checkAppR(Map<String, String> ids) throws IOException {
        // The class regex only matches bodies without braces, so only the nested classes such as
        // string or id; turning "() {}" into "()" lets a nested class with an empty constructor
        // still match.
        String r = Files.readString(base.resolve("src/main/java/com/velvavan/guard/R.java")).replace("() {}", "()");
        Matcher cls = Pattern.compile("class (\\w+) \\{([^{}]*)\\}").matcher(r);
        List<String> drift = new ArrayList<>();
        while (cls.find()) {
            Matcher f = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);").matcher(cls.group(2));
            while (f.find()) {
                String given = ids.get(cls.group(1) + "/" + f.group(1));
                // Ids are compared as numbers, so 0x7F010000 equals 0x7f010000; a field that aapt
                // did not produce counts as a difference with "null".
                if (given == null || Long.decode(given).longValue() != Long.decode(f.group(2)).longValue()) {
                    drift.add(cls.group(1) + "." + f.group(1) + " is " + f.group(2) + " in R.java, aapt gave " + given);
                }
            }
        }
        // All differences are listed at once before the build stops.
        if (!drift.isEmpty()) fail("R.java differs from aapt's ids:\n  " + String.join("\n  ", drift));
    }

    /** One R class per library package, from its R.txt, with aapt's ids; styleables re-sorted by id. */
    static void writeLibraryR(Map<String, List<String>> libraries, Map<String, String> ids) throws IOException {
        Path outDir = target.resolve("generated-sources/library-r");
        for (Map.Entry<String, List<String>> lib : libraries.entrySet()) {
            // The app's own package is skipped, since checkAppR covers its hand-written R.java.
            if (lib.getKey().equals("com.velvavan.guard")) continue;
            Map<String, TreeMap<String, String>> types = new TreeMap<>();
            Map<String, long[]> styleableIds = new TreeMap<>();
            Map<String, String[]> styleableChildren = new HashMap<>();
            for (String line : lib.getValue()) {
                String[] f = line.split(" ", 4);
                if (f[0].equals("int[]")) {
                    // "int[] styleable Foo { 0x101, 0x7f010000 }" gives Foo -> [0x101,
                    // 0x7f010000]; "{ }" gives an empty array.
                    String body = f[3].replaceAll("[{}\\s]", "");
                    styleableIds.put(f[2], body.isEmpty() ? new long[0] : Arrays.stream(body.split(",")).mapToLong(Long::decode).toArray());
                } else if (f[1].equals("styleable")) {
                    // filled once every array is known
                } else if (ids.containsKey(f[1] + "/" + f[2])) {
                    types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], ids.get(f[1] + "/" + f[2]));
                }
            }
            for (String line : lib.getValue()) {
                String[] f = line.split(" ", 4);
                if (!f[0].equals("int") || !f[1].equals("styleable")) continue;
                // The owner is the longest array name that prefixes the entry with "_": with
                // arrays Foo and Foo_Bar, Foo_Bar_baz belongs to Foo_Bar with child baz.
                String owner = styleableIds.keySet().stream().filter(s -> f[2].startsWith(s + "_"))
                    .max(Comparator.comparingInt(String::length)).orElse(null);
                if (owner == null) continue;
                String[] children = styleableChildren.computeIfAbsent(owner, k -> new String[styleableIds.get(k).length]);
                int index = Integer.parseInt(f[3].trim());
                // An index past the end of the owner's array from R.txt is dropped.
                if (index < children.length) children[index] = f[2].substring(owner.length() + 1);
            }
            TreeMap<String, String> styleable = new TreeMap<>();
            for (Map.Entry<String, long[]> s : styleableIds.entrySet()) {
                String[] children = styleableChildren.getOrDefault(s.getKey(), new String[0]);
                List<Map.Entry<String, Long>> attrs = new ArrayList<>();
                for (int i = 0; i < children.length; i++) {
                    if (children[i] == null) continue;
                    // android_ children keep the framework id from the library's R.txt; other
                    // children get aapt's attr id, and one that aapt lacks is left out.
                    Long id = children[i].startsWith("android_") ? Long.valueOf(s.getValue()[i])
                        : Optional.ofNullable(ids.get("attr/" + children[i])).map(Long::decode).orElse(null);
                    if (id != null) attrs.add(Map.entry(children[i], id));
                }
                // Each child's index is its place after sorting by id: b at 0x7f010005 and a at
                // 0x7f010002 give { 0x7f010002, 0x7f010005 } with a = 0 and b = 1.
                attrs.sort(Map.Entry.comparingByValue());
                styleable.put(s.getKey() + "[]", "{ " + attrs.stream().map(a -> "0x" + Long.toHexString(a.getValue()))
                    .collect(Collectors.joining(", ")) + " }");
                for (int i = 0; i < attrs.size(); i++) styleable.put(s.getKey() + "_" + attrs.get(i).getKey(), String.valueOf(i));
            }
            if (!styleable.isEmpty()) types.put("styleable", styleable);

            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> t : types.entrySet()) {
                java.append("    public static final class ").append(t.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    // A key ending in [] marks an array; the suffix is stripped from the field
                    // name and put on the type instead.
                    boolean array = f.getKey().endsWith("[]");
                    java.append("        public static int").append(array ? "[] " : " ")
                        .append(array ? f.getKey().substring(0, f.getKey().length() - 2) : f.getKey())
                        .append(" = ").append(f.getValue()).append(";\n");
                }
                java.append("    }\n");
            }
            java.append("}\n");
            // The file goes to generated-sources/library-r under the package's folders and is
            // overwritten on every run.
            Path file = outDir.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java);
        }
    }

    static void fail(String message) {
        System.err.println("AndroidBuild: " + message);
        // Exiting with 1 makes the build step that ran this tool fail.
        System.exit(1);
    }
}
