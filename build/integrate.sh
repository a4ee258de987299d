#!/usr/bin/env bash
# Finds which left-out files compile now: tries the build with every listed file brought in,
# drops the files the compilers name in errors, and tries again until the build passes.
# Prints the files that compiled (it changes no list):  build/integrate.sh NAME [ROUNDS]
set -uo pipefail
cd "$(dirname "$0")/.."
name="$1"; rounds="${2:-12}"
T="/tmp/integrate-$name"; rm -rf "$T/pending"; mkdir -p "$T/pending"
cat build/not-compiling.txt build/pending/*.txt | grep -v '^#' | sed '/^$/d' | sort -u > "$T/candidates.txt"
: > "$T/out.txt"
for i in $(seq 1 "$rounds"); do
  rm -rf "$T/target/classes" "$T/target/kotlin-classes"
  mvn -B -o -q compile -DbuildDir="$T/target" -Dexcludes="$T/out.txt" -Dpending="$T/pending" > "$T/log.txt" 2>&1 && { echo "round $i: BUILD OK"; break; }
  grep -oE "target/src-included/[^:]+\.(java|kt)" "$T/log.txt" | sed 's|target/src-included/||' | sort -u > "$T/bad.txt"
  if [ ! -s "$T/bad.txt" ]; then echo "round $i: failed with no file named"; tail -20 "$T/log.txt"; exit 1; fi
  cat "$T/out.txt" "$T/bad.txt" | sort -u > "$T/out2.txt"; mv "$T/out2.txt" "$T/out.txt"
  echo "round $i: $(wc -l < "$T/bad.txt") files dropped, $(comm -23 "$T/candidates.txt" "$T/out.txt" | wc -l) candidates left"
done
comm -23 "$T/candidates.txt" "$T/out.txt" > "$T/compiles.txt"
echo "compile now: $(wc -l < "$T/compiles.txt") files, listed in $T/compiles.txt"
