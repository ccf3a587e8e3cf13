#!/usr/bin/env bash
# Unzips each AAR in $1/files (and $1/test) into $1/<name>/, and merges the classes of the main
# ones into $1/classes.jar and those of the test ones into $1/test-classes.jar.
set -euo pipefail
dir=$1
merge() { # merge <out.jar> <aar>...
  local out=$1 tmp; shift
  tmp=$(mktemp -d)
  for aar in "$@"; do
    name=$(basename "$aar" .aar)
    rm -rf "$dir/$name" && mkdir -p "$dir/$name"
    (cd "$dir/$name" && unzip -qo "$aar")
    for jar in "$dir/$name/classes.jar" "$dir/$name"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$tmp" && unzip -qo "$jar")
    done
  done
  rm -rf "$tmp/META-INF" "$out" && (cd "$tmp" && zip -qr "$out" .)
  rm -rf "$tmp"
}
merge "$dir/classes.jar" "$dir"/files/*.aar
merge "$dir/test-classes.jar" "$dir"/test/*.aar
