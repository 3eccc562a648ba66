#!/usr/bin/env python3
"""Android side of the Maven build (run by exec-maven-plugin in generate-sources).

1. Copies src/main/java and src/test/java, less the files named in pom.xml's <excluded.sources>, into
   OUT/src/main/java and OUT/src/test/java (what kotlinc and javac compile).
2. Unpacks the AARs' classes.jar and libs/*.jar into OUT/classes (test-only AARs into OUT/test-classes).
3. Compiles and links the app's and the libraries' resources with aapt2 against framework-res.apk, writes R for
   the app and every library package and compiles them into OUT/classes.
4. Writes com/android/tools/test_config.properties and robolectric-deps.properties into OUT/test-classes.

Usage: android_res.py BASEDIR OUT AAR_MAIN_LIST AAR_ALL_LIST ANDROID_ALL_JAR JAVA_HOME MIN_SDK TARGET_SDK
       ANDROID_ALL_VERSION EXCLUDED_SOURCES
"""
import concurrent.futures, fnmatch, hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def log(msg):
    print("[android_res] " + msg, flush=True)


def read_list(path):
    if not os.path.isfile(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p] if text else []


def sync_sources(base, out, excluded):
    """src/main/java and src/test/java less the excluded files; entries starting with test/ name test files."""
    patterns = [p.strip() for p in excluded.split() if p.strip()]
    used, counts = set(), []
    for tree, prefix in (("src/main/java", ""), ("src/test/java", "test/")):
        src, dst = os.path.join(base, tree), os.path.join(out, tree)
        wanted = set()
        for root, _, files in os.walk(src):
            for f in files:
                rel = os.path.relpath(os.path.join(root, f), src).replace(os.sep, "/")
                hit = [p for p in patterns if fnmatch.fnmatchcase(prefix + rel, p)]
                used.update(hit)
                if not hit:
                    wanted.add(rel)
        for root, _, files in os.walk(dst):
            for f in files:
                full = os.path.join(root, f)
                if os.path.relpath(full, dst).replace(os.sep, "/") not in wanted:
                    os.remove(full)
        for rel in wanted:
            s, d = os.path.join(src, rel), os.path.join(dst, rel)
            if os.path.exists(d):
                a, b = os.stat(s), os.stat(d)
                if a.st_size == b.st_size and int(a.st_mtime) == int(b.st_mtime):
                    continue
            os.makedirs(os.path.dirname(d), exist_ok=True)
            shutil.copy2(s, d)
        counts.append(len(wanted))
    for p in patterns:
        if p not in used:
            log("warning: excluded source matches no file: " + p)
    log(f"sources: {counts[0]} main and {counts[1]} test files compiled, {len(patterns)} list entries")


def aar_name(path):
    return os.path.basename(path)[:-len(".aar")]


def unpack_classes(aars, dest, stamps):
    done = 0
    for aar in aars:
        st = os.stat(aar)
        key = f"{aar} {st.st_size} {int(st.st_mtime)} {dest}"
        stamp = os.path.join(stamps, aar_name(aar) + ".classes")
        if os.path.isfile(stamp) and open(stamp).read() == key:
            continue
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    jar = zipfile.ZipFile(__import__("io").BytesIO(z.read(n)))
                    for m in jar.infolist():
                        if m.is_dir() or m.filename == "META-INF/MANIFEST.MF":
                            continue
                        jar.extract(m, dest)
        open(stamp, "w").write(key)
        done += 1
    return done


def fix_library_res(res, macros):
    # aapt2 2.19 (API 29) fixes: drop -vNN (NN >= 30) dirs, expand @macro/, drop android:lStar attrs
    for d in list(os.listdir(res)):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            new = re.sub(r"[ \t]*<macro\s+name=\"[^\"]+\"\s*>.*?</macro>[ \t]*\n?", "", text, flags=re.S)
            for _ in range(3):
                new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), new)
            new = re.sub(r"[ \t]*<attr name=\"android:lStar\"\s*/>[ \t]*\n?", "", new)
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for d in os.listdir(res):
            if not d.startswith("values"):
                continue
            for f in os.listdir(os.path.join(res, d)):
                if f.endswith(".xml"):
                    text = open(os.path.join(res, d, f), encoding="utf-8").read()
                    for m in re.finditer(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", text, re.S):
                        macros[m.group(1)] = m.group(2).strip()
    return macros


def parse_rtxt(path):
    """Returns (symbols {(type,name): value}, styleables [(name, [child names])])."""
    syms, styleables, cur = {}, [], None
    if not os.path.isfile(path):
        return syms, styleables
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) < 3:
            continue
        if parts[0] == "int[]":
            cur = (parts[2], [])
            styleables.append(cur)
        elif parts[1] == "styleable":
            if cur is not None and parts[2].startswith(cur[0] + "_"):
                cur[1].append(parts[2][len(cur[0]) + 1:])
        else:
            cur = None
            syms[(parts[1], parts[2])] = parts[3].strip() if len(parts) > 3 else "0"
    return syms, styleables


def framework_attrs(android_all, java_home):
    out = subprocess.run([os.path.join(java_home, "bin/javap"), "-constants", "-cp", android_all, "android.R$attr"],
                         capture_output=True, text=True, check=True).stdout
    return {m.group(1): int(m.group(2)) for m in
            re.finditer(r"public static final int (\w+) = (-?\d+);", out)}


def library_r(pkg, rtxts, linked, fw, missing):
    syms, styleables = {}, {}
    for r in rtxts:
        s, st = parse_rtxt(r)
        syms.update(s)
        for name, children in st:
            styleables.setdefault(name, children)
    by_type = {}
    for (t, n) in sorted(syms):
        if t == "styleable":
            continue
        v = linked.get((t, n))
        if v is None:
            missing.append(f"{pkg} {t} {n}")
            v = "0"
        by_type.setdefault(t, []).append(f"    public static int {n} = {v};")
    lines = []
    for name, children in sorted(styleables.items()):
        ids = []
        for c in children:
            if c.startswith("android_"):
                v = fw.get(c[len("android_"):])
            else:
                lv = linked.get(("attr", c))
                v = int(lv, 16) if lv else None
            if v is None:
                missing.append(f"{pkg} styleable {name}_{c}")
                v = 0
            ids.append((v, c))
        ids.sort()
        lines.append(f"    public static int[] {name} = {{ {', '.join('0x%08x' % v for v, _ in ids)} }};")
        for i, (_, c) in enumerate(ids):
            lines.append(f"    public static int {name}_{c} = {i};")
    if lines:
        by_type["styleable"] = lines
    body = "".join(f"  public static final class {t} {{\n" + "\n".join(ls) + "\n  }\n" for t, ls in sorted(by_type.items()))
    return f"package {pkg};\n\npublic final class R {{\n{body}}}\n"


def stamp_of(base, aars, script, extra):
    h = hashlib.sha256()
    for a in aars:
        st = os.stat(a)
        h.update(f"{a} {st.st_size} {int(st.st_mtime)}\n".encode())
    for top in (os.path.join(base, "src/main/res"), os.path.join(base, "src/main/assets")):
        for root, dirs, files in os.walk(top):
            dirs.sort()
            for f in sorted(files):
                p = os.path.join(root, f)
                st = os.stat(p)
                h.update(f"{p} {st.st_size} {st.st_mtime_ns}\n".encode())
    for p in (os.path.join(base, "src/main/AndroidManifest.xml"), script):
        if os.path.isfile(p):
            h.update(open(p, "rb").read())
    h.update(extra.encode())
    return h.hexdigest()


def resources(base, out, aars, android_all, java_home, min_sdk, target_sdk):
    work = os.path.join(out, "android")
    classes = os.path.join(out, "classes")
    aar_dir = os.path.join(work, "aar")
    shutil.rmtree(aar_dir, ignore_errors=True)
    shutil.rmtree(os.path.join(work, "compiled"), ignore_errors=True)
    os.makedirs(os.path.join(work, "compiled"))
    libs = []  # (name, dir, package)
    for aar in aars:
        name = aar_name(aar)
        d = os.path.join(aar_dir, name)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.startswith(("res/", "assets/")) or n in ("AndroidManifest.xml", "R.txt"):
                    z.extract(n, d)
        pkg = None
        mf = os.path.join(d, "AndroidManifest.xml")
        if os.path.isfile(mf):
            m = re.search(r"package=\"([^\"]+)\"", open(mf, encoding="utf-8").read())
            pkg = m.group(1) if m else None
        libs.append((name, d, pkg))
    res_dirs = [os.path.join(d, "res") for _, d, _ in libs if os.path.isdir(os.path.join(d, "res"))]
    macros = collect_macros(res_dirs)
    for r in res_dirs:
        fix_library_res(r, macros)

    jobs = [(os.path.join(d, "res"), os.path.join(work, "compiled", name + ".zip"))
            for name, d, _ in libs if os.path.isdir(os.path.join(d, "res"))]
    app_zip = os.path.join(work, "compiled", "app.zip")
    app_res = os.path.join(base, "src/main/res")
    if os.path.isdir(app_res):
        jobs.append((app_res, app_zip))

    def compile_one(job):
        r = subprocess.run(["aapt2", "compile", "--dir", job[0], "-o", job[1]], capture_output=True, text=True)
        if r.returncode:
            raise SystemExit(f"aapt2 compile {job[0]} failed:\n{r.stdout}{r.stderr}")
    with concurrent.futures.ThreadPoolExecutor(4) as ex:
        list(ex.map(compile_one, jobs))
    log(f"aapt2 compile: {len(jobs) - (1 if os.path.isdir(app_res) else 0)} library res dirs + app ({len(macros)} macros expanded)")

    manifest = open(os.path.join(base, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    app_pkg = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
    if "<uses-sdk" not in manifest:
        manifest = re.sub(r"(<manifest\b[^>]*>)", r'\1\n    <uses-sdk android:minSdkVersion="%s" android:targetSdkVersion="%s"/>'
                          % (min_sdk, target_sdk), manifest, count=1)
    merged = os.path.join(work, "AndroidManifest.xml")
    open(merged, "w", encoding="utf-8").write(manifest)

    gen = os.path.join(out, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt2", "link", "-o", os.path.join(work, "resources.ap_"), "-I", FRAMEWORK, "--manifest", merged,
           "--min-sdk-version", str(min_sdk), "--target-sdk-version", str(target_sdk), "--auto-add-overlay",
           "--java", gen, "--output-text-symbols", os.path.join(work, "R.txt")]
    for _, d, _ in libs:
        if os.path.isdir(os.path.join(d, "assets")):
            cmd += ["-A", os.path.join(d, "assets")]
    if os.path.isdir(os.path.join(base, "src/main/assets")):
        cmd += ["-A", os.path.join(base, "src/main/assets")]
    for res, z in reversed(jobs[:-1] if os.path.isdir(app_res) else jobs):
        cmd += ["-R", z]
    if os.path.isdir(app_res):
        cmd += ["-R", app_zip]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        raise SystemExit(f"aapt2 link failed:\n{r.stdout}{r.stderr}")

    linked = {k: v for k, v in parse_rtxt(os.path.join(work, "R.txt"))[0].items()}
    fw = framework_attrs(android_all, java_home)
    by_pkg = {}
    for _, d, pkg in libs:
        rt = os.path.join(d, "R.txt")
        if pkg and pkg != app_pkg and os.path.isfile(rt) and os.path.getsize(rt) > 0:
            by_pkg.setdefault(pkg, []).append(rt)
    missing = []
    for pkg, rtxts in by_pkg.items():
        pdir = os.path.join(gen, *pkg.split("."))
        os.makedirs(pdir, exist_ok=True)
        open(os.path.join(pdir, "R.java"), "w").write(library_r(pkg, rtxts, linked, fw, missing))
    open(os.path.join(work, "missing-symbols.txt"), "w").write("\n".join(missing) + "\n")
    log(f"{len(missing)} library symbols absent from the linked table (set to 0), see {work}/missing-symbols.txt")
    srcs = [os.path.join(root, f) for root, _, fs in os.walk(gen) for f in fs if f.endswith(".java")]
    os.makedirs(classes, exist_ok=True)
    subprocess.run([os.path.join(java_home, "bin/javac"), "--release", "17", "-nowarn", "-encoding", "UTF-8",
                    "-d", classes] + srcs, check=True)
    log(f"aapt2 link -> {work}/resources.ap_; R classes for {app_pkg} + {len(by_pkg)} library packages")
    return app_pkg


def main():
    (base, out, main_list, all_list, android_all, java_home, min_sdk, target_sdk, aa_version,
     excluded) = sys.argv[1:11]
    base, out = os.path.abspath(base), os.path.abspath(out)
    sync_sources(base, out, excluded)

    work = os.path.join(out, "android")
    stamps = os.path.join(work, "stamps")
    os.makedirs(stamps, exist_ok=True)
    main_aars = read_list(main_list)
    test_aars = [a for a in read_list(all_list) if a not in set(main_aars)]
    classes, test_classes = os.path.join(out, "classes"), os.path.join(out, "test-classes")
    n = unpack_classes(main_aars, classes, stamps) + unpack_classes(test_aars, test_classes, stamps)
    if n:
        log(f"classes of {len(main_aars)} AARs -> {classes}, {len(test_aars)} test AARs -> {test_classes}")

    script = os.path.abspath(__file__)
    stamp = stamp_of(base, main_aars, script, f"{android_all} {min_sdk} {target_sdk}")
    stamp_file = os.path.join(work, "res.stamp")
    manifest = open(os.path.join(base, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    app_pkg = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
    r_class = os.path.join(classes, *app_pkg.split("."), "R.class")
    if not (os.path.isfile(stamp_file) and open(stamp_file).read() == stamp and os.path.isfile(r_class)):
        resources(base, out, main_aars, android_all, java_home, int(min_sdk), int(target_sdk))
        open(stamp_file, "w").write(stamp)

    cfg = os.path.join(test_classes, "com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    open(os.path.join(cfg, "test_config.properties"), "w").write(
        f"android_merged_manifest={work}/AndroidManifest.xml\n"
        f"android_resource_apk={work}/resources.ap_\n"
        f"android_custom_package={app_pkg}\n")
    open(os.path.join(test_classes, "robolectric-deps.properties"), "w").write(
        f"org.robolectric\\:android-all\\:{aa_version}={android_all}\n")


if __name__ == "__main__":
    main()
