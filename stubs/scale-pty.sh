#!/usr/bin/env bash
# Stand-in for a ZOT scale on a serial line: makes a socat pty pair, PORT for the program under test
# and PORT-scale for the scale, and serves the scale end with the ZotScale stand-in.
# Usage: stubs/scale-pty.sh [TYPE (7)] [MASS in kg (1.234)] [PORT (/tmp/ttyZOT)]
# A number typed on stdin sets a new mass; Ctrl-D ends it.
set -e
cd "$(dirname "$0")/.."
type=${1:-7}
mass=${2:-1.234}
port=${3:-/tmp/ttyZOT}
mvn -q -B test-compile
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$port-scale" &
socat_pid=$!
trap 'kill $socat_pid 2>/dev/null' EXIT
while [ ! -e "$port-scale" ]; do sleep 0.1; done
echo "serial port for the program: $port 9600,8,N,1"
mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=pl.brilarel.stubs.ZotScale \
    -Dexec.args="$port-scale $type $mass"
