#!/usr/bin/env python3
"""gen_lib_r.py GEN_DIR APP_R_JAVA UNPACKED_AARS_DIR [SRC_DIR]

aapt (v1) gives the ids of all merged resources in the app's R.java.  Library bytecode references
<lib package>.R fields, so give every AAR an R class holding just the fields of its R.txt, with the
app's ids (what AGP does).  Much smaller than aapt --extra-packages, which repeats every field in every R.
A package whose R.java already stands in SRC_DIR keeps that file, so none is written for it."""
import os, re, sys
gen, app_r, aars = sys.argv[1:4]
src = sys.argv[4] if len(sys.argv) > 4 else None

vals = {}   # (type, name) -> java initializer text
cls, arr = None, None
for line in open(app_r, encoding='utf-8'):
    s = line.strip()
    m = re.match(r'public static final class (\w+) \{', s)
    if m: cls = m.group(1); continue
    if arr is not None:
        arr[1].append(s)
        if s.endswith('};'):
            vals[(cls, arr[0])] = '{ ' + ' '.join(arr[1])[:-2].strip() + ' }'
            arr = None
        continue
    m = re.match(r'public static final int\[\] (\w+)\s*=\s*\{(.*)$', s)
    if m:
        rest = m.group(2).strip()
        if rest.endswith('};'): vals[(cls, m.group(1))] = '{ ' + rest[:-2] + ' }'
        else: arr = (m.group(1), [rest] if rest else [])
        continue
    m = re.match(r'public static final int (\w+)\s*=\s*([^;]+);', s)
    if m: vals[(cls, m.group(1))] = m.group(2).strip()

by_pkg = {}
for d in sorted(os.listdir(aars)):
    rtxt, man = os.path.join(aars, d, 'R.txt'), os.path.join(aars, d, 'AndroidManifest.xml')
    if not (os.path.isfile(rtxt) and os.path.isfile(man)): continue
    pkg = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read())
    if not pkg: continue
    fields = by_pkg.setdefault(pkg.group(1), set())
    for l in open(rtxt, encoding='utf-8'):
        p = l.split()
        if len(p) >= 3: fields.add((p[1], p[2]))

missing = 0
for pkg, fields in sorted(by_pkg.items()):
    if not fields: continue
    if src and os.path.isfile(os.path.join(src, *pkg.split('.'), 'R.java')): continue
    types = {}
    for t, n in fields:
        if (t, n) in vals: types.setdefault(t, []).append(n)
        else: missing += 1; print(f'gen_lib_r: {pkg}.R.{t}.{n} has no id in the app R (dropped)', file=sys.stderr)
    out = [f'package {pkg};', '', 'public final class R {', '    private R() {}']
    for t in sorted(types):
        out.append(f'    public static final class {t} {{')
        for n in sorted(types[t]):
            v = vals[(t, n)]
            kind = 'int[]' if v.startswith('{') else 'int'
            out.append(f'        public static final {kind} {n} = {v};')
        out.append('    }')
    out.append('}')
    d = os.path.join(gen, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')
print(f'gen_lib_r: R classes for {len(by_pkg)} library packages, {missing} R.txt entries without an id')
