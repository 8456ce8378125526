#!/bin/sh
# Starts the app under Robolectric (its host here) against the content server's replacement on
# 127.0.0.1: GaiaApp from the manifest, then MagazineActivity from its launcher intent. The optional
# steps file holds one step a line (README, Start): tap X Y | swipe X1 Y1 X2 Y2 | type TEXT | cmd URL | back | wait MS |
# grant | deny | location LAT LON | result OK|CANCELED [URI] | offline | online | restart | link URI |
# alarm | notification | push KEY=VALUE... | home | rotate land|port.
# It prints the app's log, each step with what the app started and showed; screens go to target/screens/.
# Usage: sh start.sh [steps-file]
cd "$(dirname "$0")"
STEPS=""
[ -n "$1" ] && STEPS="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
exec mvn -q test -Drobolectric.logging=stdout -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$STEPS" -DtrimStackTrace=false
