#!/usr/bin/env bash
# Starts a part as its users run it: the content server stand-in (stubs/), then MicroEmulator's
# window opening the part's JAD, with the SMS, sound and sampled audio player stand-ins ahead on its class path.
# Usage: ./start.sh 001|002 (after mvn -B install -DskipTests; under xvfb-run where there is no display)
set -euo pipefail
cd "$(dirname "$0")"
part=${1:?001 or 002}
m2=~/.m2/repository/org/microemu
java -cp stubs/target/stubs.jar com.calrelin.stubs.ContentServer "$part" &
server=$!
trap 'kill $server' EXIT
run=()
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a)
"${run[@]}" java -cp "stubs/target/stubs.jar:$m2/microemulator/2.0.4/microemulator-2.0.4.jar:$m2/microemu-jsr-120/2.0.3/microemu-jsr-120-2.0.3.jar" \
    org.microemu.app.Main --rms memory --appclassloader relaxed "file:$PWD/${part}_calrelin/target/suite.jad"
