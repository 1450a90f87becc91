#!/usr/bin/env python3
"""Dev-time tool: expands android-deps.txt the way Gradle would (highest version wins, Gradle
POM constraints, KMP roots skipped, AAR types kept) and writes the flat, non-transitive
dependency block between the BEGIN/END android-deps markers of pom.xml. POMs are fetched by Maven.
Usage: python3 tools/resolve_android_deps.py android-deps.txt pom.xml"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

REPO = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        m = re.match(r"(\d+)(.*)", p)
        if m:
            out.append((1, int(m.group(1)), m.group(2)))
        else:  # qualifiers (alpha, beta, rc) sort below a release
            out.append((0, 0, p))
    return out + [(0.5, 0, "")]

def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")

def fetch(gavs):
    todo = [x for x in set(gavs) if not os.path.exists(pom_path(*x))]
    def one(x):
        subprocess.run(["mvn", "-q", "dependency:get", f"-Dartifact={x[0]}:{x[1]}:{x[2]}:pom", "-Dtransitive=false"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    with ThreadPoolExecutor(8) as ex:
        list(ex.map(one, todo))

cache = {}
def load(g, a, v):
    key = (g, a, v)
    if key in cache:
        return cache[key]
    fetch([key])
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        cache[key] = None
        return None
    text = open(p, encoding="utf-8").read()
    root = ET.fromstring(text)
    def t(el, name):
        x = el.find(NS + name)
        return x.text.strip() if x is not None and x.text else None
    props, dm, parent = {}, [], None
    par = root.find(NS + "parent")
    if par is not None:
        parent = load(t(par, "groupId"), t(par, "artifactId"), t(par, "version"))
        if parent:
            props.update(parent["props"]); dm.extend(parent["dm"])
    props.update({"project.version": v, "project.groupId": g, "pom.version": v})
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()
    def sub(s):
        if s is None:
            return None
        for _ in range(5):
            s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    def deps(el):
        out = []
        if el is None:
            return out
        for d in el.findall(NS + "dependency"):
            out.append(dict(g=sub(t(d, "groupId")), a=sub(t(d, "artifactId")), v=sub(t(d, "version")),
                            scope=t(d, "scope") or "compile", type=t(d, "type") or "jar",
                            optional=(t(d, "optional") == "true"),
                            excl={(t(e, "groupId"), t(e, "artifactId")) for e in d.findall(f"{NS}exclusions/{NS}exclusion")}))
        return out
    own_dm = deps(root.find(f"{NS}dependencyManagement/{NS}dependencies"))
    for d in own_dm:
        if d["scope"] == "import" and d["type"] == "pom":
            bom = load(d["g"], d["a"], bound(d["v"]))
            if bom:
                dm.extend(bom["dm"])
        else:
            dm.append(d)
    info = dict(props=props, dm=dm, own_dm=[d for d in own_dm if d["scope"] != "import"],
                deps=deps(root.find(NS + "dependencies")), packaging=t(root, "packaging") or "jar",
                gradle="published with a richer model" in text or "do_not_remove: published-with-gradle-metadata" in text)
    cache[key] = info
    return info

def bound(v):
    if v and v[0] in "[(":
        inner = v.strip("[]()").split(",")
        return (inner[-1] or inner[0]).strip()
    return v

def resolve(roots):
    sel = {}      # (g,a) -> version
    for g, a, v, s in roots:
        if vkey(v) > vkey(sel.get((g, a), "0")):
            sel[(g, a)] = v
    while True:
        reach, types, order, kmp = {}, {}, [], set()
        changed = False
        stack = [(g, a, "main" if s != "test" else "test", frozenset()) for g, a, v, s in roots]
        seen = set()
        while stack:
            g, a, scope, excl = stack.pop(0)
            if (g, a, scope) in seen:
                continue
            seen.add((g, a, scope))
            if (g, a) not in reach or (scope == "main" and reach[(g, a)] == "test"):
                reach[(g, a)] = scope
            if (g, a) not in order:
                order.append((g, a))
            v = sel[(g, a)]
            info = load(g, a, v)
            if info is None:
                continue
            if info["packaging"] == "aar":
                types[(g, a)] = "aar"
            dmv = {(d["g"], d["a"]): d["v"] for d in info["dm"]}
            for d in info["deps"]:
                if d["optional"] or d["scope"] not in ("compile", "runtime"):
                    continue
                k = (d["g"], d["a"])
                if k in excl or (d["g"], "*") in excl:
                    continue
                dv = bound(d["v"] or dmv.get(k))
                if dv is None:
                    continue
                if d["g"] == g and d["a"] in (a + "-android", a + "-jvm") and dv == v:
                    kmp.add((g, a))
                if d["type"] == "aar":
                    types[k] = "aar"
                if k not in sel or vkey(dv) > vkey(sel[k]):
                    sel[k] = dv; changed = True
                stack.append((d["g"], d["a"], scope, excl | frozenset(d["excl"])))
            if info["gradle"]:
                for d in info["own_dm"]:
                    k = (d["g"], d["a"])
                    dv = bound(d["v"])
                    if k in sel and dv and vkey(dv) > vkey(sel[k]):
                        sel[k] = dv; changed = True
        if not changed:
            return [(g, a, sel[(g, a)], types.get((g, a), "jar"), reach[(g, a)]) for g, a in order
                    if (g, a) not in kmp and (load(g, a, sel[(g, a)]) or {}).get("packaging") != "pom"]

def main():
    roots = []
    for line in open(sys.argv[1]):
        line = line.split("#")[0].strip()
        if line:
            parts = line.split(":")
            roots.append((parts[0], parts[1], parts[2], parts[3] if len(parts) > 3 else "main"))
    res = resolve(roots)
    lines = []
    for g, a, v, typ, scope in res:
        # a Gradle module with a jar packaging but a missing .jar (pom-only) contributes nothing
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                     + (f"<type>{typ}</type>" if typ != "jar" else "")
                     + ("<scope>test</scope>" if scope == "test" else "")
                     + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    pom = open(sys.argv[2]).read()
    block = "<!-- BEGIN android-deps (generated by tools/resolve_android_deps.py) -->\n" + "\n".join(lines) + "\n    <!-- END android-deps -->"
    pom = re.sub(r"<!-- BEGIN android-deps.*?<!-- END android-deps -->", lambda m: block, pom, flags=re.S)
    open(sys.argv[2], "w").write(pom)
    print(f"{len(lines)} artifacts ({sum(1 for r in res if r[3] == 'aar')} aar)")

if __name__ == "__main__":
    main()
