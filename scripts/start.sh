#!/usr/bin/env bash
# The start: builds, then runs the simulator on a Lua main file (examples/main.lua by default).
set -e
cd "$(dirname "$0")/.."
LUA=${1:-examples/main.lua}
parse-server/start.sh
examples/portal-seed.sh
mvn -B -q test-compile exec:exec -Dlua="$LUA" -Dsim="${SIM:-}"
