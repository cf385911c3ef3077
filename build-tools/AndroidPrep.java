import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android resource step of a Maven-only build tested under Robolectric (binary resources).
 * Run from pom.xml by the JDK's source launcher: java build-tools/AndroidPrep.java --key value ...
 *
 *  1. unpacks the .aar files copied by maven-dependency-plugin: classes.jar + libs/*.jar contents go to
 *     target/classes (main AARs) or target/test-classes (test-only AARs), res/ goes to target/android/res-lib;
 *  2. patches library res/ for Debian's aapt v1 with the API 29 framework-res.apk (see patchFile);
 *  3. writes values/public.xml for the app from the checked-in R.java, so aapt assigns exactly its ids;
 *  4. runs aapt package once: target/android/resources.ap_ (read by Robolectric) and an R.java per
 *     library package (--extra-packages); only the library ones are kept (the app's R is checked in).
 */
public class AndroidPrep {
    static final Map<String, String> opt = new HashMap<>();
    static final List<String> report = new ArrayList<>();
    /** packages whose R class library bytecode uses ("pkg/R$type" in a constant pool) */
    static final Set<String> referencedR = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        long t0 = System.nanoTime();
        Path work = Paths.get(req("work"));
        String aapt = opt.getOrDefault("aapt", "aapt");
        Path framework = Paths.get(req("framework"));
        Path manifest = Paths.get(req("manifest"));
        Path appRes = Paths.get(req("res"));
        Path rJava = opt.containsKey("r-java") ? Paths.get(opt.get("r-java")) : null;
        Path genOut = Paths.get(req("gen"));
        if (!Files.isRegularFile(framework))
            die(framework + " not found: apt-get install -y aapt android-framework-res");
        deleteTree(work);
        deleteTree(genOut);
        Path resLib = work.resolve("res-lib");

        // 1. AARs
        List<Aar> aars = new ArrayList<>();
        for (Path f : listAars(Paths.get(req("main-aars")))) aars.add(unpackAar(f, Paths.get(req("classes")), resLib));
        int nTest = 0;
        for (Path f : listAars(Paths.get(req("test-aars")))) { unpackAar(f, Paths.get(req("test-classes")), null); nTest++; }
        long t1 = System.nanoTime();

        // 2. library resources
        Set<String> fw = frameworkPublicNames(aapt, framework); // "attr/lStar", "color/system_neutral1_600", ...
        Map<String, String> macros = new HashMap<>();
        Pattern macroDef = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
        for (Aar a : aars)
            for (Path f : xmlFiles(a.res))
                if (isValues(f)) {
                    Matcher m = macroDef.matcher(read(f));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
        Set<String> compatAttrs = new TreeSet<>(), libIds = new TreeSet<>();
        for (Aar a : aars)
            for (Path f : xmlFiles(a.res)) {
                patchFile(a.name + "/" + a.res.relativize(f), f, macros, fw, compatAttrs);
                Matcher m = ID_REF.matcher(read(f));
                while (m.find()) libIds.add(m.group(1));
            }
        // 3. app resources + values/public.xml from the checked-in R.java
        Path appResCopy = work.resolve("res-app");
        Files.createDirectories(appResCopy);
        if (Files.isDirectory(appRes)) copyTree(appRes, appResCopy);
        for (Path f : xmlFiles(appResCopy)) { // same aapt2 -> aapt v1 rewrites for the app's own res
            patchFile("app/" + appResCopy.relativize(f), f, macros, fw, compatAttrs);
            Matcher m = ID_REF.matcher(read(f));
            while (m.find()) libIds.add(m.group(1));
        }
        String appPackage = manifestPackage(read(manifest));
        if (appPackage == null) die(manifest + " needs package=\"...\" (aapt v1 reads the package from it)");
        if (rJava != null) {
            if (Files.exists(appResCopy.resolve("values/public.xml")))
                die("both res/values/public.xml and --r-java given: keep one source of fixed ids");
            List<Path> resDirs = new ArrayList<>(List.of(appResCopy));
            for (Aar a : aars) if (a.res != null) resDirs.add(a.res);
            write(appResCopy.resolve("values/public.xml"), publicXmlFromRJava(rJava, styleNames(appResCopy), definedNames(resDirs)));
        }
        Path compatRes = work.resolve("res-compat");
        StringBuilder compat = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String at : compatAttrs) // stand-ins for styleable entries naming framework attrs API 29 lacks
            compat.append("    <attr name=\"android_").append(at)
                  .append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n");
        for (String id : libIds) // aapt2 takes "@id/x" before the "@+id/x" that creates it; aapt v1 doesn't
            compat.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        write(compatRes.resolve("values/compat.xml"), compat.append("</resources>\n").toString());
        long t2 = System.nanoTime();

        // 4. aapt. R classes only for library packages whose R the library bytecode uses (24 of 76 AARs
        //    here; every aapt R.java lists all ~7000 resources), plus any named with --r-packages.
        Set<String> wanted = new TreeSet<>(referencedR);
        wanted.addAll(Arrays.asList(opt.getOrDefault("r-packages", "").split("[,:\\s]+")));
        boolean allR = "all".equals(opt.get("r-packages"));
        List<String> extra = new ArrayList<>();
        for (Aar a : aars)
            if (a.pkg != null && !a.pkg.equals(appPackage) && (allR || wanted.contains(a.pkg)) && !extra.contains(a.pkg))
                extra.add(a.pkg);
        Path gen = work.resolve("r-all");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", framework.toString(),
                "-S", appResCopy.toString(), "-S", compatRes.toString()));
        for (Aar a : aars) if (a.res != null) { cmd.add("-S"); cmd.add(a.res.toString()); }
        for (String dir : opt.getOrDefault("assets", "").split(",")) // one or more, comma-separated
            if (!dir.isEmpty() && Files.isDirectory(Paths.get(dir))) { cmd.add("-A"); cmd.add(dir); }
        Path apk = work.resolve("resources.ap_");
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        write(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd, work.resolve("aapt-output.txt"));
        long t3 = System.nanoTime();

        // 5. keep the library R.java files (without aapt's javadoc: 3/4 of the text), drop the app's
        String appR = appPackage.replace('.', '/') + "/R.java";
        int nR = 0;
        for (Path p : walkFiles(gen)) {
            String rel = gen.relativize(p).toString().replace(File.separatorChar, '/');
            if (rJava == null || !rel.equals(appR)) {
                write(genOut.resolve(rel), read(p).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("\\n\\s*\\n", "\n"));
                nR++;
            }
        }
        deleteTree(gen);
        write(work.resolve("patch-report.txt"), String.join("\n", report) + "\n");
        System.out.printf("[android-prep] %d+%d AARs unpacked (%.1fs), res patched (%.1fs), aapt (%.1fs) -> %s,"
                + " %d library R.java; patches listed in %s%n", aars.size(), nTest, (t1 - t0) / 1e9,
                (t2 - t1) / 1e9, (t3 - t2) / 1e9, apk, nR, work.resolve("patch-report.txt"));
    }

    // ------------------------------------------------------------------ AARs

    static class Aar {
        String name, pkg;
        Path res; // patched copy, null if the AAR has no resources
    }

    static List<Path> listAars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static Aar unpackAar(Path file, Path classesOut, Path resRoot) throws IOException {
        Aar a = new Aar();
        a.name = file.getFileName().toString().replaceFirst("\\.aar$", "");
        Path res = resRoot == null ? null : resRoot.resolve(a.name);
        try (ZipFile z = new ZipFile(file.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) { extractClasses(jar, classesOut); }
                } else if (n.equals("AndroidManifest.xml")) {
                    try (InputStream in = z.getInputStream(e)) {
                        a.pkg = manifestPackage(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } else if (res != null && n.startsWith("res/")) {
                    Path out = safe(res, n.substring(4));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, out); }
                    a.res = res;
                } else if (n.startsWith("assets/") || n.startsWith("jni/")) {
                    System.out.println("[android-prep] note: " + a.name + " has " + n + " (not packaged)");
                }
            }
        }
        return a;
    }

    static void extractClasses(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry je; (je = jar.getNextEntry()) != null; ) {
            String n = je.getName();
            if (je.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/versions/")) continue;
            Path o = safe(out, n);
            Files.createDirectories(o.getParent());
            byte[] bytes = jar.readAllBytes();
            if (n.endsWith(".class")) scanRReferences(bytes);
            Files.write(o, bytes);
        }
    }

    static void scanRReferences(byte[] b) {
        for (int i = 1; i + 2 < b.length; i++) {
            if (b[i] != '/' || b[i + 1] != 'R' || b[i + 2] != '$') continue;
            int st = i;
            while (st > 0 && (Character.isLetterOrDigit(b[st - 1]) || b[st - 1] == '_' || b[st - 1] == '/')) st--;
            if (st > 1 && st < i && b[st - 2] == 1 && b[st - 1] == 0) st++; // skip a CONSTANT_Utf8 length byte
            if (st < i) referencedR.add(new String(b, st, i - st, StandardCharsets.ISO_8859_1).replace('/', '.'));
        }
    }

    static String manifestPackage(String manifestXml) {
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(manifestXml);
        return m.find() ? m.group(1) : null;
    }

    // ------------------------------------------------------------------ framework

    static Set<String> frameworkPublicNames(String aapt, Path framework) throws Exception {
        Path out = Files.createTempFile("framework-dump", ".txt");
        try {
            run(List.of(aapt, "dump", "resources", framework.toString()), out);
            Set<String> names = new HashSet<>();
            Pattern p = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:([a-z-]+/[^:]+): flags=0x([0-9a-f]+)");
            for (String line : Files.readAllLines(out)) {
                Matcher m = p.matcher(line);
                if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) names.add(m.group(1)); // SPEC_PUBLIC
            }
            if (names.size() < 1000) die("could not read the public resources of " + framework);
            return names;
        } finally {
            Files.deleteIfExists(out);
        }
    }

    // ------------------------------------------------------------------ resource patches

    static final Pattern MACRO_DEF = Pattern.compile("[ \\t]*<macro\\b[^>]*?(/>|>.*?</macro>)[ \\t]*\\r?\\n?", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_]+)");
    static final Pattern ID_TAG_EMPTY = Pattern.compile("<id(\\s[^>]*?)/>");
    static final Pattern ID_TAG_FULL = Pattern.compile("<id(\\s[^>]*?)>(.*?)</id>", Pattern.DOTALL);
    static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen(\\s[^>]*)>\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern ANDROID_ATTR_DEF = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]+\"[^>]*>");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    static final Pattern STYLE_ITEM = Pattern.compile("[ \\t]*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)[ \\t]*\\r?\\n?", Pattern.DOTALL);
    static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*\"[^\"]*\"");
    static final Pattern FW_REF = Pattern.compile("@android:([a-z]+)/([A-Za-z0-9_.]+)");
    static final Pattern FW_ATTR_REF = Pattern.compile("\\?android:(?:attr/)?([A-Za-z0-9_]+)");

    /**
     * What aapt2 (which built these AARs) accepts and aapt v1 + API 29 framework-res doesn't:
     *  - &lt;macro&gt; (aapt2 only): inlined at every @macro/NAME and removed (material);
     *  - &lt;id name=".."/&gt;: becomes &lt;item type="id" name=".."/&gt; (activity, lifecycle, savedstate);
     *  - &lt;dimen&gt;30%&lt;/dimen&gt;: becomes &lt;item type="dimen" format="fraction"&gt; (material);
     *  - format= on &lt;attr name="android:.."&gt; (redefinition of a framework attr): dropped (constraintlayout);
     *  - framework attrs API 29 lacks (android:lStar, API 31): XML attributes android:X="..", and style items
     *    &lt;item name="android:X"&gt; are dropped; &lt;attr name="android:X"/&gt; in a declare-styleable
     *    becomes local attr android_X, so R.styleable.Foo_android_X still exists (androidx.core reads
     *    ColorStateListItem_android_lStar on API 31+) and simply never has a value (core, material);
     *  - references to framework resources API 29 lacks (@android:color/system_*, API 31/34): #ff808080
     *    (material color-v31, values-v31, values-v34: only Material You dynamic colors).
     * Not needed: &lt;aapt:attr&gt; inline resources (material's AVDs) - Debian's aapt (Android 10) handles them.
     */
    static void patchFile(String rel, Path f, Map<String, String> macros, Set<String> fw, Set<String> compatAttrs)
            throws Exception {
        String s = read(f), o = s;
        boolean values = isValues(f);
        Set<String> what = new LinkedHashSet<>();
        if (values && s.contains("<macro")) {
            s = MACRO_DEF.matcher(s).replaceAll("");
            what.add("removed <macro> definitions");
        }
        if (s.contains("@macro/")) {
            int[] n = {0};
            s = replace(MACRO_REF, s, m -> {
                String v = macros.get(m.group(1));
                if (v == null) die(rel + ": unknown macro " + m.group(1));
                n[0]++;
                return v;
            });
            what.add("inlined " + n[0] + " @macro refs");
        }
        if (values) {
            String s0 = s;
            s = ID_TAG_EMPTY.matcher(s).replaceAll("<item type=\"id\"$1/>");
            s = ID_TAG_FULL.matcher(s).replaceAll("<item type=\"id\"$1>$2</item>");
            if (!s.equals(s0)) what.add("<id> -> <item type=\"id\">");
            s0 = s;
            s = DIMEN_FRACTION.matcher(s).replaceAll("<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
            if (!s.equals(s0)) what.add("fraction <dimen> -> <item type=\"dimen\" format=\"fraction\">");
            s0 = s;
            s = replace(ANDROID_ATTR_DEF, s, m -> FORMAT.matcher(m.group()).replaceAll(""));
            if (!s.equals(s0)) what.add("dropped format= on <attr name=\"android:...\">");
            s = replace(STYLE_ITEM, s, m -> {
                if (fw.contains("attr/" + m.group(1))) return m.group();
                what.add("dropped style item android:" + m.group(1));
                return "";
            });
            s = replace(STYLEABLE_ATTR, s, m -> {
                if (fw.contains("attr/" + m.group(1))) return m.group();
                compatAttrs.add(m.group(1));
                what.add("declare-styleable attr android:" + m.group(1) + " -> local attr android_" + m.group(1));
                return "<attr name=\"android_" + m.group(1) + "\"/>";
            });
        } else if (s.contains("android:")) {
            s = replace(ANDROID_XML_ATTR, s, m -> {
                if (fw.contains("attr/" + m.group(1))) return m.group();
                what.add("dropped XML attribute android:" + m.group(1));
                return "";
            });
        }
        if (s.contains("android:")) {
            Set<String> unknown = new TreeSet<>();
            s = replace(FW_REF, s, m -> {
                String key = m.group(1) + "/" + m.group(2);
                if (fw.contains(key) || m.group(1).equals("id")) return m.group();
                if (!m.group(1).equals("color")) die(rel + ": @android:" + key + " is not in the API 29 framework");
                unknown.add(key);
                return "#ff808080";
            });
            if (!unknown.isEmpty())
                what.add(unknown.size() + " refs to newer framework colors (" + String.join(", ", unknown) + ") -> #ff808080");
            Matcher m = FW_ATTR_REF.matcher(s);
            while (m.find())
                if (!fw.contains("attr/" + m.group(1))) die(rel + ": ?android:attr/" + m.group(1) + " is not in the API 29 framework");
        }
        if (!s.equals(o)) write(f, s);
        if (!what.isEmpty()) report.add(rel + ": " + String.join("; ", what));
    }

    interface Repl { String apply(Matcher m); }

    static String replace(Pattern p, String s, Repl r) {
        Matcher m = p.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(r.apply(m)));
        return m.appendTail(b).toString();
    }

    // ------------------------------------------------------------------ public.xml from R.java

    /** R field name -> resource name of the app's styles ('.' in a style name is '_' in R) */
    static Map<String, String> styleNames(Path res) throws IOException {
        Map<String, String> m = new HashMap<>();
        Pattern p = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
        for (Path f : xmlFiles(res))
            if (isValues(f)) {
                Matcher x = p.matcher(read(f));
                while (x.find()) m.put(x.group(1).replace('.', '_'), x.group(1));
            }
        return m;
    }

    /** "type/name" (dots as '_') of every resource the given res/ folders define */
    static Set<String> definedNames(List<Path> resDirs) throws IOException {
        Set<String> out = new HashSet<>();
        Pattern tag = Pattern.compile("<([a-z-]+)\\b([^>]*?)\\bname=\"([^\":]+)\"([^>]*)>");
        Pattern typeAttr = Pattern.compile("\\btype=\"([a-z]+)\"");
        for (Path res : resDirs)
            for (Path f : walkFiles(res)) {
                String dir = res.relativize(f).getName(0).toString(), type = dir.split("-")[0];
                if (!type.equals("values")) {
                    out.add(type + "/" + f.getFileName().toString().replaceFirst("(\\.9)?\\.[^.]+$", ""));
                    continue;
                }
                Matcher m = tag.matcher(read(f));
                while (m.find()) {
                    String t = m.group(1), name = m.group(3).replace('.', '_');
                    if (t.equals("item")) {
                        Matcher ta = typeAttr.matcher(m.group(2) + m.group(4));
                        if (!ta.find()) continue;
                        t = ta.group(1);
                    } else if (t.endsWith("-array")) t = "array";
                    else if (t.equals("declare-styleable") || t.equals("public")) continue;
                    out.add(t + "/" + name);
                }
            }
        return out;
    }

    static String publicXmlFromRJava(Path rJava, Map<String, String> styleNames, Set<String> defined) throws IOException {
        String src = read(rJava).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "");
        Matcher c = Pattern.compile("\\bclass\\s+([a-z_]+)\\s*\\{").matcher(src);
        Pattern field = Pattern.compile("\\bint\\s+([A-Za-z0-9_]+)\\s*=\\s*(0x[0-9a-fA-F]{8}|\\d{10})\\s*;");
        List<String> types = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        while (c.find()) { types.add(c.group(1)); starts.add(c.end()); }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from "
                + rJava.getFileName() + " -->\n<resources>\n");
        int count = 0, undefined = 0;
        for (int i = 0; i < types.size(); i++) {
            String type = types.get(i);
            if (type.equals("styleable")) continue;
            Matcher m = field.matcher(src.substring(starts.get(i), i + 1 < types.size() ? starts.get(i + 1) : src.length()));
            while (m.find()) {
                String name = type.equals("style") ? styleNames.getOrDefault(m.group(1), m.group(1)) : m.group(1);
                if (!type.equals("id") && !defined.contains(type + "/" + m.group(1))) { undefined++; continue; }
                int value = (int) Long.decode(m.group(2)).longValue();
                // ids that only "@+id/x" in a layout creates are defined too late for <public>: declare them
                if (type.equals("id")) b.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
                b.append("    <public type=\"").append(type).append("\" name=\"").append(name)
                 .append("\" id=\"").append(String.format("0x%08x", value)).append("\"/>\n");
                count++;
            }
        }
        if (count == 0 && undefined == 0) die("no ids found in " + rJava);
        System.out.println("[android-prep] " + count + " R.java ids pinned; " + undefined
                + " R.java fields have no resource in res/ yet (left out of public.xml)");
        return b.append("</resources>\n").toString();
    }

    // ------------------------------------------------------------------ utils

    static String req(String k) {
        String v = opt.get(k);
        if (v == null) die("missing --" + k);
        return v;
    }

    static void die(String msg) {
        System.err.println("[android-prep] ERROR: " + msg);
        System.exit(1);
    }

    static void run(List<String> cmd, Path log) throws Exception {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        } catch (IOException e) {
            die("cannot run " + cmd.get(0) + " (apt-get install -y aapt android-framework-res): " + e.getMessage());
            return;
        }
        if (!p.waitFor(10, TimeUnit.MINUTES)) { p.destroyForcibly(); die("timeout: " + cmd.get(0)); }
        if (p.exitValue() != 0) {
            System.err.println(read(log));
            die(String.join(" ", cmd.subList(0, 2)) + " failed (exit " + p.exitValue() + "); command line in " + log.getParent());
        }
    }

    static boolean isValues(Path f) { return f.getParent().getFileName().toString().startsWith("values"); }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    static void write(Path p, String s) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }

    static Path safe(Path root, String name) throws IOException {
        Path p = root.resolve(name).normalize();
        if (!p.startsWith(root)) throw new IOException("zip entry outside target: " + name);
        return p;
    }

    static List<Path> walkFiles(Path dir) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        return walkFiles(dir).stream().filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    }

    static void copyTree(Path from, Path to) throws IOException {
        for (Path p : walkFiles(from)) {
            Path d = to.resolve(from.relativize(p).toString());
            Files.createDirectories(d.getParent());
            Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
