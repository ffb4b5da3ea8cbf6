#!/usr/bin/env bash
# Builds the native library stand-ins (stand_in.c) with the machine's gcc, for its own architecture.
# Usage: build.sh OUTPUT_DIR
set -eu
src=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
for lib in cpcapi2 cpccrashreportv7 cpcmarisav7 cpcphonenumberv7 cpcldapv7; do
  if [ ! "$out/lib$lib.so" -nt "$src/stand_in.c" ]; then
    gcc -shared -fPIC -O2 -DLIBNAME="\"$lib\"" -o "$out/lib$lib.so" "$src/stand_in.c"
  fi
done
