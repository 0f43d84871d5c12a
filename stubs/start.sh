#!/usr/bin/env bash
# Installs what the build, the tests and the start need where it is missing (Debian's aapt, the
# Android framework resources, PostgreSQL; the backend's npm packages), makes the database and
# starts the local backend (server.js) in the background, waiting until it answers /parse/health.
set -euo pipefail
cd "$(dirname "$0")"

need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v pg_lsclusters >/dev/null && ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

health=http://127.0.0.1:1337/parse/health
if ! curl -sf "$health" >/dev/null; then
  [ -n "$(pg_lsclusters -h)" ] || pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -n 1)" main >/dev/null
  read -r version cluster port _ < <(pg_lsclusters -h | head -n 1)
  pg_ctlcluster "$version" "$cluster" start >/dev/null 2>&1 || true
  sql() { runuser -u postgres -- psql -p "$port" -tAc "$1"; }
  [ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'cricket'")" = 1 ] || sql "CREATE ROLE cricket LOGIN PASSWORD 'cricket'"
  [ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'cricket'")" = 1 ] || sql "CREATE DATABASE cricket OWNER cricket"
  PARSE_SERVER_LOGS_FOLDER=null DATABASE_URI="postgres://cricket:cricket@127.0.0.1:$port/cricket" nohup node server.js > server.log 2>&1 &
  for _ in $(seq 60); do curl -sf "$health" >/dev/null && break; sleep 1; done
fi
curl -sf "$health" && echo
