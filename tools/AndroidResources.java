// Build-time tool, run by Maven (exec, generate-sources) as a single-file Java program:
// puts the classes of the AAR dependencies on the class paths, packages the app's and the AARs'
// resources with Debian's aapt (ids pinned by the hand-written R.java) into the resource APK that
// Robolectric reads, and writes the libraries' R classes. Arguments: --key value pairs (see the pom).
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /**
     * Parsed --key value arguments and the output root. Both are filled at the start of main, and
     * every helper that reads opt or resolves paths against out depends on that.
     */
    static Map<String, String> opt = new HashMap<>();
    static Path out;

    public static void main(String[] args) throws Exception {
        // Arguments are read in pairs with the leading -- removed, so --out build/android becomes
        // out -> build/android. A trailing key without a value is dropped, and a repeated key
        // keeps its last value.
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        out = Paths.get(opt.get("out"));
        Files.createDirectories(out);
        List<Path> mainAars = readList(opt.get("aars-main"));
        List<Path> allAars = readList(opt.get("aars-all"));
        // Test-only AARs are all AARs minus the main ones. Their classes go to the test class
        // path, and the main AARs' classes go to the main one.
        List<Path> testAars = new ArrayList<>(allAars);
        testAars.removeAll(mainAars);
        unpackClasses(mainAars, Paths.get(opt.get("classes")));
        unpackClasses(testAars, Paths.get(opt.get("test-classes")));
        // The extension APK must exist before packaging, because aapt gets it as a second -I next
        // to the framework.
        Path frameworkExt = frameworkExtension();
        // The ids from R.java become public.xml entries before aapt runs, so aapt assigns them.
        // They are checked against aapt's output afterwards.
        Map<String, Map<String, Integer>> pinned = parseRJava(Paths.get(opt.get("rjava")));
        Path appRes = Paths.get(opt.get("res"));
        writePublicXml(pinned, appRes);
        List<Path> libRes = new ArrayList<>();
        Map<Path, String> libPackage = new LinkedHashMap<>();
        int n = 0;
        for (Path aar : allAars) {
            // Each AAR's resources go into a directory prefixed with its one-based position, e.g.
            // the third AAR foo-1.0.aar goes into 03-foo-1.0. The second loop below uses that
            // prefix to match an R.txt back to its AAR.
            n++;
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = out.resolve("aar-res").resolve(String.format("%02d-%s", n, name));
            // The directory is cleared first, so files from an earlier extraction of a different
            // AAR at this position do not leak in.
            deleteTree(dir);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String en = e.getName();
                    if (e.isDirectory()) continue;
                    if (en.startsWith("res/") || en.equals("R.txt") || en.equals("AndroidManifest.xml")) {
                        Path target = dir.resolve(en);
                        Files.createDirectories(target.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        // In value files each <id name="x"/> is rewritten to <item type="id"
                        // name="x"/> before writing. All other files are copied byte for byte.
                        if (en.startsWith("res/values") && en.endsWith(".xml")) {
                            String s = new String(bytes, StandardCharsets.UTF_8);
                            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                            bytes = s.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(target, bytes);
                    }
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
            Path rtxt = dir.resolve("R.txt");
            // A library gets an R class only if its R.txt is non-empty and its manifest has a
            // package attribute. The map is keyed by the R.txt path and keeps AAR order.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) libPackage.put(rtxt, m.group(1));
            }
        }
        // manifest: copied as is, with uses-sdk added when it is missing
        String manifest = Files.readString(Paths.get(opt.get("manifest")));
        if (!manifest.contains("<uses-sdk")) {
            manifest = manifest.replaceFirst("(<manifest[^>]*>)", "$1\n    <uses-sdk android:minSdkVersion=\"" + opt.get("min-sdk")
                    + "\" android:targetSdkVersion=\"" + opt.get("target-sdk") + "\"/>");
        }
        Path manifestOut = out.resolve("AndroidManifest.xml");
        Files.writeString(manifestOut, manifest);
        // aapt gives earlier -S directories precedence, so the generated public.xml comes first,
        // then the app's resources, then the libraries in AAR order. --auto-add-overlay lets later
        // directories add resources the earlier ones lack. --output-text-symbols writes the R.txt
        // that is read back below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--min-sdk-version", opt.get("min-sdk"), "--target-sdk-version", opt.get("target-sdk"),
                "-M", manifestOut.toString(), "-I", opt.get("framework"), "-I", frameworkExt.toString(),
                "-F", out.resolve("resources.ap_").toString(), "-J", out.resolve("aapt-r").toString(),
                "--output-text-symbols", out.toString(), "-S", out.resolve("public-res").toString(), "-S", appRes.toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = Paths.get(opt.get("assets"));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Files.createDirectories(out.resolve("aapt-r"));
        // The command line is saved before running, so it is on disk to rerun by hand even when
        // aapt fails.
        Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd);
        // The packaged table gives the final id of every resource. If aapt moved any pinned id,
        // the build stops here.
        Map<String, Map<String, String>> table = readRTxt(out.resolve("R.txt"));
        checkPinned(pinned, table);
        Path genMain = Paths.get(opt.get("gen-main")), genTest = Paths.get(opt.get("gen-test"));
        // Both generated trees are cleared, so R classes of AARs that were dropped do not remain.
        deleteTree(genMain);
        deleteTree(genTest);
        Set<String> mainPackages = new HashSet<>();
        int i = 0;
        for (Path aar : allAars) {
            i++;
            for (Map.Entry<Path, String> e : libPackage.entrySet()) {
                // Only the R.txt whose directory carries this AAR's NN- prefix belongs to it.
                if (!e.getKey().getParent().getFileName().toString().startsWith(String.format("%02d-", i))) continue;
                boolean main = mainAars.contains(aar);
                // A test-only AAR is skipped when a main AAR earlier in the list has already
                // produced that package's R, so the class is not generated in both trees.
                // Duplicates within one tree write the same file, and the later one wins.
                if (!main && mainPackages.contains(e.getValue())) continue;
                if (main) mainPackages.add(e.getValue());
                writeLibraryR(e.getValue(), e.getKey(), table, main ? genMain : genTest);
            }
        }
    }

    static List<Path> readList(String file) throws IOException {
        // The list file holds paths joined by the platform path separator. A blank file yields an
        // empty list, and the returned list is mutable.
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return new ArrayList<>();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toCollection(ArrayList::new));
    }

    static void unpackClasses(List<Path> aars, Path dest) throws IOException {
        Path stamp = dest.resolve(".aar-classes.stamp");
        // The stamp stores the path list as text, so unpacking is skipped only when the same AARs
        // in the same order were unpacked before. The stamp is written last, so an interrupted run
        // unpacks again.
        String key = aars.toString();
        if (Files.exists(stamp) && Files.readString(stamp).equals(key)) return;
        Files.createDirectories(dest);
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String en = e.getName();
                    // Classes come from classes.jar and from any jar under libs/. They are copied
                    // entry by entry into one directory, and later AARs replace files with the
                    // same name.
                    if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                        try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                            ZipEntry je;
                            while ((je = jar.getNextEntry()) != null) {
                                String jn = je.getName();
                                // Directories, the jar manifest, the signature files under
                                // META-INF, and module-info.class anywhere are not copied. Because
                                // && binds tighter than ||, the META-INF test applies only to the
                                // four suffixes.
                                if (je.isDirectory() || jn.startsWith("META-INF/") && (jn.endsWith("MANIFEST.MF")
                                        || jn.endsWith(".SF") || jn.endsWith(".RSA") || jn.endsWith(".DSA"))
                                        || jn.endsWith("module-info.class")) continue;
                                Path t = dest.resolve(jn);
                                Files.createDirectories(t.getParent());
                                // Files.copy reads the ZipInputStream only up to the end of the
                                // current entry.
                                Files.copy(jar, t, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            }
        }
        Files.writeString(stamp, key);
    }

    /** Declares the public framework attrs of API 35 that Debian's framework-res.apk lacks, with their real ids. */
    static Path frameworkExtension() throws Exception {
        Path dir = out.resolve("framework-ext");
        Path apk = dir.resolve("framework-ext.apk");
        // The stamp is written only after the APK is built, so a run that failed before that point
        // starts over from an empty directory.
        if (Files.exists(dir.resolve("stamp"))) return apk;
        deleteTree(dir);
        Set<String> known = new HashSet<>();
        // Names of the attrs the given framework already defines are collected from aapt dump
        // lines of the form spec resource 0x... android:attr/name:.
        Process p = new ProcessBuilder("aapt", "dump", "resources", opt.get("framework")).redirectErrorStream(true).start();
        Matcher m;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\S+):");
            while ((line = r.readLine()) != null) if ((m = spec.matcher(line)).find()) known.add(m.group(1));
        }
        // A failed dump, or one with no attrs, stops the build instead of declaring every attr
        // again.
        if (p.waitFor() != 0 || known.isEmpty())
            throw new IllegalStateException("failed: aapt dump resources " + opt.get("framework"));
        StringBuilder attrs = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // The android-all jar is loaded with no parent class loader, so android.R$attr comes from
        // that jar and not from this tool's class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(opt.get("android-all")).toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, cl);
            for (Field f : attr.getFields()) {
                int id = f.getInt(null);
                // Resource ids follow the 0xPPTTEEEE layout, so keeping ids whose top 16 bits are
                // 0x0101 keeps framework attrs: 0x01010000 stays and 0x01020000 is skipped. Names
                // the framework already has are skipped as well.
                if ((id >>> 16) != 0x0101 || known.contains(f.getName())) continue;
                attrs.append("  <attr name=\"").append(f.getName()).append("\"/>\n");
                // Each missing attr is both declared and pinned in public.xml to its id from the
                // class, so the extension APK gives it that same id.
                pub.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n", f.getName(), id));
            }
        }
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/attrs.xml"), attrs + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        Files.writeString(dir.resolve("stamp"), "ok");
        return apk;
    }

    /** type -> field name -> id, from the nested classes of the hand-written R.java (styleable skipped). */
    static Map<String, Map<String, Integer>> parseRJava(Path rjava) throws IOException {
        Map<String, Map<String, Integer>> result = new LinkedHashMap<>();
        // Splitting on class puts each nested class's text in its own part, starting with its
        // name. Part 0 is whatever comes before the first class keyword.
        String[] parts = Files.readString(rjava).split("class\\s+");
        Pattern field = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        for (int i = 1; i < parts.length; i++) {
            // The name ends at the first space or brace, so string { gives string. The outer R and
            // the styleable arrays are not pinned.
            String type = parts[i].split("[\\s{]")[0];
            if (type.equals("R") || type.equals("styleable")) continue;
            Map<String, Integer> fields = new LinkedHashMap<>();
            Matcher m = field.matcher(parts[i]);
            while (m.find()) fields.put(m.group(1), (int) Long.decode(m.group(2)).longValue());
            result.put(type, fields);
        }
        return result;
    }

    static void writePublicXml(Map<String, Map<String, Integer>> pinned, Path res) throws IOException {
        Map<String, Set<String>> names = new HashMap<>();
        Pattern valueName = Pattern.compile("<(string-array|integer-array|string|color|style|dimen|integer|bool|array|plurals|item)\\b[^>]*\\bname=\"([^\"]+)\"");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The resource type is the directory name up to its first dash, so values-night
                // counts as values and drawable-hdpi as drawable.
                String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0];
                if (type.equals("values")) {
                    Matcher m = valueName.matcher(Files.readString(f));
                    while (m.find()) {
                        // Array variants are folded into array. item elements are skipped because
                        // their type is not in the tag.
                        String t = m.group(1).endsWith("-array") ? "array" : m.group(1);
                        if (t.equals("item")) continue;
                        names.computeIfAbsent(t, k -> new HashSet<>()).add(m.group(2));
                    }
                } else {
                    // A file resource is named by its file name up to the first dot, so
                    // ic_logo.9.png becomes ic_logo.
                    names.computeIfAbsent(type, k -> new HashSet<>()).add(f.getFileName().toString().replaceFirst("\\..*$", ""));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<String> errors = new ArrayList<>();
        pinned.forEach((type, fields) -> fields.forEach((field, id) -> {
            // A field matches a resource whose name, with dots turned into underscores, equals it,
            // as style Theme.App does for R.style.Theme_App. The first match is used.
            String name = names.getOrDefault(type, Set.of()).stream()
                    .filter(n -> n.replace('.', '_').equals(field)).findFirst().orElse(null);
            if (name == null) errors.add("R." + type + "." + field + " has no resource under " + res);
            else sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        }));
        // Every missing pinned resource is printed before the build stops, not just the first.
        if (!errors.isEmpty()) {
            errors.forEach(e -> System.err.println("[android] error: " + e));
            throw new IllegalStateException(errors.size() + " pinned resources are missing");
        }
        // This directory is the first -S of the aapt command in main.
        Path dir = out.resolve("public-res/values");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("public.xml"), sb + "</resources>\n");
    }

    /** type -> name -> value text ("0x7f0a0001" or "{ 0x.., 0x.. }"), from aapt's or a library's R.txt. */
    static Map<String, Map<String, String>> readRTxt(Path file) throws IOException {
        Map<String, Map<String, String>> t = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            // Lines look like int string app_name 0x7f0a0001 or int[] styleable X { 0x.., 0x.. }.
            // Limiting the split to four fields keeps a braced value whole; the first field is
            // ignored, and shorter lines are skipped.
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            t.computeIfAbsent(p[1], k -> new LinkedHashMap<>()).put(p[2], p[3]);
        }
        return t;
    }

    static void checkPinned(Map<String, Map<String, Integer>> pinned, Map<String, Map<String, String>> table) {
        List<String> errors = new ArrayList<>();
        pinned.forEach((type, fields) -> fields.forEach((field, id) -> {
            String got = table.getOrDefault(type, Map.of()).get(field);
            // aapt's hex ids decode to non-negative longs, so the pinned int is masked to its
            // unsigned value before comparing. A resource missing from the table is reported as
            // null.
            if (got == null || Long.decode(got) != (id & 0xffffffffL))
                errors.add(String.format("R.%s.%s is 0x%08x in R.java but %s in the packaged table", type, field, id, got));
        }));
        if (!errors.isEmpty()) {
            errors.forEach(e -> System.err.println("[android] error: " + e));
            throw new IllegalStateException("R.java and the packaged resources disagree");
        }
    }

    /**
     * The library's own R.txt decides which fields its R class has, but each value comes from the
     * packaged table, so the ids match the resource APK. Names missing from the table are left
     * out.
     */
    static void writeLibraryR(String pkg, Path rtxt, Map<String, Map<String, String>> table, Path gen) throws IOException {
        Map<String, Map<String, String>> lib = readRTxt(rtxt);
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // Types are written in sorted order and names in the order of the library's R.txt. A type
        // whose names are all missing still gets an empty class.
        for (String type : new TreeSet<>(lib.keySet())) {
            sb.append("  public static final class ").append(type).append(" {\n");
            for (String name : lib.get(type).keySet()) {
                String value = table.getOrDefault(type, Map.of()).get(name);
                if (value == null) continue;
                // A braced value becomes an int[] whose initializer is the value text unchanged.
                if (value.startsWith("{")) sb.append("    public static final int[] ").append(name).append(" = ").append(value).append(";\n");
                else sb.append("    public static final int ").append(name).append(" = ").append(value).append(";\n");
            }
            sb.append("  }\n");
        }
        // Package com.example.lib is written to com/example/lib/R.java under gen.
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb + "}\n");
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // stderr is merged into stdout, and all output is read before waitFor, so the process
        // cannot stall on a full pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        for (String line : output.split("\n")) {
            // Blank lines and the listed aapt messages are dropped. Every other line is printed
            // with an [aapt] prefix.
            if (line.isBlank() || line.contains("entry count inconsistent") || line.contains("entryCount") || line.contains("larger than entry count") || line.contains("Package not found for resource #01")) continue;
            System.out.println("[aapt] " + line);
        }
        // A nonzero exit fails the build, with the full command in the message.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every path before its parent directory, so each directory is
            // already empty when it is deleted. A missing path is a no-op.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
