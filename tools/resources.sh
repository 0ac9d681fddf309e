#!/usr/bin/env bash
# Packages src/main/AndroidManifest.xml and src/main/res into OUTDIR/resources.ap_ (the resource
# package Robolectric loads) with Debian's aapt2 (package aapt), then checks that every id in the
# committed R.java files (agent and printer) equals the id aapt2 gave; the build fails otherwise.
# aapt2's own R.java files go to OUTDIR/generated-r for that check only and are never compiled.
# Usage: tools/resources.sh OUTDIR FRAMEWORK_APK
set -euo pipefail
out=$(realpath -m "${1:?usage: $0 OUTDIR FRAMEWORK_APK}")
framework=$(realpath "${2:?usage: $0 OUTDIR FRAMEWORK_APK}")
cd "$(dirname "$0")/.."

rm -rf "$out/generated-r" "$out/res-compiled.zip"
mkdir -p "$out/generated-r" "$out/assets"
aapt2 compile --dir src/main/res -o "$out/res-compiled.zip"
# --warn-manifest-validation: this aapt2 (Android 10) does not know <queries> (Android 11).
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --warn-manifest-validation \
    --extra-packages com.fenrilia.mps.printer --java "$out/generated-r" \
    -o "$out/resources.ap_" "$out/res-compiled.zip"

python3 - "$out/generated-r" <<'EOF'
import re, sys

def ids(path):
    found, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m:
            found[(cls, m.group(1))] = int(m.group(2), 0)
    return found

bad = []
for pkg in ("com/fenrilia/mps/agent", "com/fenrilia/mps/printer"):
    committed = f"src/main/java/{pkg}/R.java"
    given = ids(f"{sys.argv[1]}/{pkg}/R.java")
    for (cls, name), want in ids(committed).items():
        got = given.get((cls, name))
        if got != want:
            bad.append(f"  R.{cls}.{name}: {committed} has 0x{want:08x}, aapt2 gave "
                       + (f"0x{got:08x}" if got is not None else "none"))
if bad:
    sys.exit("resources.sh: resource ids differ from the committed R.java "
             "(pin them in src/main/res/values/public.xml):\n" + "\n".join(bad))
EOF
