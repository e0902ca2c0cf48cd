// Build helper, run by Maven as `java AarPrep.java key=value...` (JDK only).
// Unpacks the AARs of one directory, puts their classes.jar and libs/*.jar contents into a classes
// directory and, when aapt= is given, links the app's and every AAR's resources with Debian's aapt:
// R classes for the app and each library package, the .ap_ file and Robolectric's test_config.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class AarPrep {
    // AAPT2's type order; aapt 10 gets each type's id pinned in this order (see pinTypes).
    static final List<String> ORDER = List.of("anim", "animator", "array", "attr", "bool", "color",
            "dimen", "drawable", "font", "fraction", "id", "integer", "interpolator", "layout", "menu",
            "mipmap", "navigation", "plurals", "raw", "string", "style", "transition", "xml");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([\\w.]+)");

    /**
     * Holds the key=value arguments and is filled by main before link reads it. aars, exploded and
     * classes are always read; the other keys are read only when aapt is given.
     */
    static Map<String, String> a = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // The split is at the first '=', so a value may itself contain '='. An argument without
        // '=' throws, and for a repeated key the last value wins.
        for (String s : args) a.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        Path aars = Path.of(a.get("aars")), exploded = Path.of(a.get("exploded")), classes = Path.of(a.get("classes"));
        List<Path> libs = new ArrayList<>();
        // A missing aars directory gives no AARs. link still runs when aapt is set, with only the
        // app's res.
        try (Stream<Path> s = Files.isDirectory(aars) ? Files.list(aars) : Stream.empty()) {
            // Sorting by path fixes the unzip order. A later jar's class replaces an earlier one
            // with the same entry name (REPLACE_EXISTING).
            for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                Path dir = exploded.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
                // An AAR is exploded only when its directory is absent, so an existing directory
                // is reused unchanged. For example, "core-1.0.aar" maps to "core-1.0".
                if (!Files.isDirectory(dir)) unzip(aar, dir);
                List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
                if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> l = Files.list(dir.resolve("libs"))) {
                    l.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
                // classes.jar goes first, then the libs jars in listing order. A jar that does not
                // exist, such as a resource-only AAR's classes.jar, is skipped.
                for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes);
                libs.add(dir);
            }
        }
        if (a.containsKey("aapt")) link(libs);
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path out = to.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // Files.copy reads only up to the end of the current entry, so the loop can
                // continue with the next one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void link(List<Path> libs) throws Exception {
        Path res = Path.of(a.get("res")), pins = Path.of(a.get("pins")), gen = Path.of(a.get("gen"));
        Path apk = Path.of(a.get("apk")), assets = Path.of(a.get("assets")), manifest = Path.of(a.get("manifest"));
        List<Path> resDirs = new ArrayList<>(List.of(res));
        List<String> packages = new ArrayList<>();
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) resDirs.add(lib.resolve("res"));
            Path rtxt = lib.resolve("R.txt");
            // Only libraries with a non-empty R.txt contribute a package. It is taken from the
            // first package="..." in their manifest, and a package already listed is not added
            // again.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        // public.xml must be written before aapt runs, because pins is passed to aapt as a
        // resource directory.
        pinTypes(res, resDirs, pins.resolve("values/public.xml"));

        List<String> cmd = new ArrayList<>(List.of(a.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", a.get("framework")));
        cmd.addAll(List.of("-S", res.toString(), "-S", pins.toString()));
        for (Path r : resDirs.subList(1, resDirs.size())) cmd.addAll(List.of("-S", r.toString()));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // For example, packages a.b and c.d give "a.b:c.d", and aapt generates an R class for
        // each.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        // gen is wiped so that R classes from libraries no longer present do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // stdout and stderr are merged and read to the end before waitFor, so aapt cannot stall on
        // a full output pipe.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            System.err.println(String.join(" ", cmd) + "\n" + out);
            throw new IllegalStateException("aapt failed with exit code " + p.exitValue());
        }

        // The test config holds three properties with absolute paths, so it resolves from any
        // working directory.
        Path cfg = Path.of(a.get("testConfig"));
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + apk.toAbsolutePath() + "\nandroid_merged_manifest="
                + manifest.toAbsolutePath() + "\nandroid_custom_package=" + a.get("package") + "\n");
    }

    // aapt 10 aborts ("First type is not attr!") when public.xml pins attrs at a type id other than 0x01,
    // unless slot 0x01 stays empty. So every type the app does not pin itself gets one of its existing
    // entries pinned, in AAPT2 order, to the free type ids from 0x02 up: anim=02, attr=03, ..., id=08, ...
    static void pinTypes(Path appRes, List<Path> resDirs, Path out) throws Exception {
        // Maps type to the type-id byte (bits 16-23); for example, id 0x7f040001 gives 4. Every
        // pinned byte is later tested with containsValue.
        Map<String, Integer> appPins = new HashMap<>();
        Path appPublic = appRes.resolve("values/public.xml");
        if (Files.exists(appPublic)) {
            NodeList pub = parse(appPublic).getElementsByTagName("public");
            for (int i = 0; i < pub.getLength(); i++) {
                Element e = (Element) pub.item(i);
                appPins.put(e.getAttribute("type"), Integer.decode(e.getAttribute("id")) >> 16 & 0xff);
            }
        }
        // Entries map type to names from all res dirs. Each TreeSet is sorted, so first() is the
        // alphabetically smallest name.
        TreeMap<String, TreeSet<String>> entries = new TreeMap<>();
        for (Path r : resDirs) {
            if (!Files.isDirectory(r)) continue;
            try (Stream<Path> dirs = Files.list(r)) {
                for (Path d : dirs.filter(Files::isDirectory).collect(Collectors.toList())) {
                    // Qualifiers are dropped: "drawable-hdpi" gives "drawable" and "values-zh"
                    // gives "values".
                    String type = d.getFileName().toString().split("-")[0];
                    try (Stream<Path> files = Files.list(d)) {
                        for (Path f : files.collect(Collectors.toList())) {
                            String name = f.getFileName().toString();
                            if (type.equals("values")) {
                                if (name.endsWith(".xml")) scanValues(parse(f).getDocumentElement(), entries);
                            } else entries.computeIfAbsent(type, k -> new TreeSet<>()).add(name.replaceAll("\\..*", ""));
                            // Every XML file, values files included, is also scanned for @+id
                            // declarations.
                            if (name.endsWith(".xml")) {
                                Matcher m = NEW_ID.matcher(Files.readString(f));
                                while (m.find()) entries.computeIfAbsent("id", k -> new TreeSet<>()).add(m.group(1));
                            }
                        }
                    }
                }
            }
        }
        List<String> types = new ArrayList<>(entries.keySet());
        // Types not in ORDER sort after the listed ones. The sort is stable, so among themselves
        // they keep the TreeMap's alphabetical order.
        types.sort(Comparator.comparingInt(t -> ORDER.contains(t) ? ORDER.indexOf(t) : ORDER.size()));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Starting at 2 keeps 0x01 free. For example, if the app pins only attr at 0x01 and the
        // entries are anim, attr and id, then anim gets 02, attr is skipped and id gets 03.
        int next = 2;
        for (String t : types) {
            if (appPins.containsKey(t)) continue;
            while (appPins.containsValue(next)) next++;
            // One existing name per type is enough to fix that type's id.
            xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", t, entries.get(t).first(), next++));
        }
        Files.createDirectories(out.getParent());
        Files.writeString(out, xml.append("</resources>\n"));
    }

    /**
     * item takes its type attribute, so an item with no type gives "" and is skipped. Any tag
     * ending in "array" counts as array. declare-styleable is recursed into so its attr children
     * are recorded, but it adds no entry itself. A name with a colon, such as android:textSize, is
     * skipped.
     */
    static void scanValues(Element root, Map<String, TreeSet<String>> entries) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            String tag = e.getTagName(), name = e.getAttribute("name");
            if (tag.equals("declare-styleable")) scanValues(e, entries);
            String type = tag.equals("item") ? e.getAttribute("type")
                    : tag.endsWith("array") ? "array"
                    : Set.of("public", "java-symbol", "skip", "eat-comment", "declare-styleable").contains(tag) ? "" : tag;
            if (!type.isEmpty() && !name.isEmpty() && !name.contains(":"))
                entries.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
        }
    }

    static Document parse(Path f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
    }

    /**
     * Reverse path order lists children before their parents, so each directory is empty when it
     * is deleted. A missing path is a no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
