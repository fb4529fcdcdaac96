#!/usr/bin/env bash
# Stand-in for the launcher's download host: builds the world jars (from StandInClient.java) and their
# published SHA-256 files in a temporary folder, and serves them on
# 127.0.0.1:PORT until it is stopped. Usage: stubs/download-host.sh PORT
set -e
port=${1:?usage: download-host.sh PORT}
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
cd "$dir"

javac -d classes "$here/StandInClient.java"
for world in Thoros-World-1 Thoros-World-2; do
    printf 'Main-Class: StandInClient\nImplementation-Title: %s\n' "$world" > manifest.txt
    jar --create --file "$world.jar" --manifest manifest.txt -C classes .
    sha256sum "$world.jar" | cut -d' ' -f1 > "$world.txt"
done
rm -rf classes manifest.txt

echo "download host: serving $dir on http://127.0.0.1:$port/"
python3 -m http.server --bind 127.0.0.1 "$port"
