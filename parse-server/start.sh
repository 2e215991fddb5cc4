#!/usr/bin/env bash
# Starts the Parse server that plugin.sharedsongs.parse talks to: Debian's PostgreSQL (as the
# postgres user), its database, then parse-server on 127.0.0.1. The app id, client key and URL
# are the ones in src/main/res/values/parse.xml. Idempotent: a server already up is left as it is.
set -e
cd "$(dirname "$0")"
RES=../src/main/res/values/parse.xml
str() { sed -n "s:.*name=\"$1\">\(.*\)</string>.*:\1:p" $RES; }
APP_ID=$(str parse_app_id)
CLIENT_KEY=$(str parse_client_key)
URL=$(str parse_server_url)
PORT=$(echo "$URL" | sed 's|.*:\([0-9]*\)/.*|\1|')
MASTER_KEY=${PARSE_MASTER_KEY:-violin-master}
DB_URI=postgres://parse:parse@127.0.0.1:5432/parse
LOG=${TMPDIR:-/tmp}/violin-parse-server.log

up() { curl -sf "${URL}health" >/dev/null; }

exec 9>"${TMPDIR:-/tmp}/violin-parse-server.lock"
flock 9
if up; then echo "parse-server: already running at $URL"; exit 0; fi

SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
AS_PG="$SUDO runuser -u postgres --"
VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VER main" || $SUDO pg_createcluster "$VER" main
pg_lsclusters -h | grep -q "^$VER main .* online" || $AS_PG pg_ctlcluster "$VER" main start 9>&-
$AS_PG psql -qtAc "SELECT 1 FROM pg_roles WHERE rolname='parse'" | grep -q 1 \
    || $AS_PG psql -qc "CREATE ROLE parse LOGIN PASSWORD 'parse'"
$AS_PG psql -qtAc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 \
    || $AS_PG createdb -O parse parse

setsid nohup node_modules/.bin/parse-server --appId "$APP_ID" --clientKey "$CLIENT_KEY" \
    --masterKey "$MASTER_KEY" --databaseURI "$DB_URI" --host 127.0.0.1 --port "$PORT" \
    --serverURL "$URL" --allowClientClassCreation true --logsFolder "${LOG%.log}-logs" </dev/null >"$LOG" 2>&1 9>&- &
for i in $(seq 120); do
    if up; then echo "parse-server: started at $URL (log: $LOG)"; exit 0; fi
    sleep 0.5
done
echo "parse-server: did not start, see $LOG" >&2
tail -20 "$LOG" >&2
exit 1
