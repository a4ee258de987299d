#!/usr/bin/env bash
# Tries the build with some left-out files brought in, without touching the lists:
#   build/try.sh NAME [PATH...]   PATH relative to src/main/java; a folder brings in all below it
# Builds in /tmp/try-NAME (so that several tries run side by side) and prints the errors.
set -uo pipefail
cd "$(dirname "$0")/.."
name="$1"; shift
T="/tmp/try-$name"; mkdir -p "$T/pending"; rm -f "$T"/pending/*.txt
want="$T/want.txt"; : > "$want"
for p in "$@"; do
  if [ -d "src/main/java/$p" ]; then (cd src/main/java && find "$p" -type f) >> "$want"; else echo "$p" >> "$want"; fi
done
grep -vxF -f "$want" build/not-compiling.txt > "$T/not-compiling.txt" || true
for f in build/pending/*.txt; do grep -vxF -f "$want" "$f" > "$T/pending/$(basename "$f")" || true; done
# classes from an earlier try would hide what is missing now
rm -rf "$T/target/classes" "$T/target/kotlin-classes" "$T/target/test-classes"
mvn -B -o -q compile -DbuildDir="$T/target" -Dexcludes="$T/not-compiling.txt" -Dpending="$T/pending" > "$T/log.txt" 2>&1
rc=$?
grep -E '^\[ERROR\] /|^e: |error:' "$T/log.txt" | sed 's|/tmp/try-[^/]*/target/src-included/|src/main/java/|' > "$T/errors.txt"
if [ $rc -eq 0 ]; then echo "BUILD OK"; else echo "BUILD FAILED: $(wc -l < "$T/errors.txt") error lines in $T/errors.txt"; head -c 3000 "$T/errors.txt"; [ -s "$T/errors.txt" ] || tail -20 "$T/log.txt"; fi
exit $rc
