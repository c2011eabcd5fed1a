#!/usr/bin/env bash
# Starts the stand-in server from stubs/ and runs the app's start (MainActivity) under Robolectric
# against it. Prints what the screen shows and saves target/start-1.png (first frame after the
# splash) and target/start-2.png (after closing the first-start ad, on the tab named by TAB), and
# with OPEN (a team or channel name) target/start-3.png of its match page.
#   PORT=8765 DATA=stubs/data-update TAB=Channels OPEN="Sports One HD" bash stubs/start.sh
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${PORT:-8765}"
python3 stubs/server.py --port "$PORT" --data "${DATA:-stubs/data}" --admin-code "${ADMIN_CODE:-letmein}" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
sleep 1
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhelytv.api.url="http://127.0.0.1:$PORT/" -Dhelytv.giphy.url="http://127.0.0.1:$PORT/gifs" \
  -Dhelytv.start.tab="${TAB:-}" -Dhelytv.start.open="${OPEN:-}"
