#!/usr/bin/env bash
# Installs the system packages that the build, the tests and the start need.
set -e
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO apt-get update -q
$SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q \
    aapt android-framework-res unzip gcc libfluidsynth-dev timgm6mb-soundfont postgresql curl
command -v npm >/dev/null || $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q nodejs npm
# the Parse server (parse-server/start.sh) and its packages, as locked
(cd "$(dirname "$0")/../parse-server" && npm ci --no-audit --no-fund)
